/* Plain stand-in for the platform class BaseType, written from this project's calls. */
package com.acquire.intelligentforms.entities.types;

/** The base type of a data item (text unless a subclass says). */
public class BaseType
{
}
