// Plain stand-in for the platform class ProductsRoot, written from this project's calls.
package com.acquire.intelligentforms.entities;

import com.acquire.intelligentforms.ContextObject;

/** The root of the processes (products) with their phases. */
public class ProductsRoot extends RootNode
{
    public ProductsRoot()
    {
    }

    public ProductsRoot(ContextObject p_context)
    {
        super(p_context);
    }
}
