/* Plain stand-in for the platform class AcquireDecimal, written from this project's calls. */
package com.acquire.intelligentforms.entities;

import java.math.BigDecimal;

/** A decimal data item value. */
public class AcquireDecimal extends BigDecimal
{
    private static final long serialVersionUID = 1L;

    public AcquireDecimal(double p_value)
    {
        super(BigDecimal.valueOf(p_value).stripTrailingZeros().toPlainString());
    }
}
