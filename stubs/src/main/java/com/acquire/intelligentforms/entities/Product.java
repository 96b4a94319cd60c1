// Plain stand-in for the platform class Product, written from this project's calls.
package com.acquire.intelligentforms.entities;

import com.acquire.intelligentforms.ContextObject;

/** A process: its children are its phases. */
public class Product extends GenericAttributeNode
{
    public Product()
    {
    }

    public Product(ContextObject p_context)
    {
        super(p_context);
    }
}
