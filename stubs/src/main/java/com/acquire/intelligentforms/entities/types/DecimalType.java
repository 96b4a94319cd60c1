/* Plain stand-in for the platform class DecimalType, written from this project's calls. */
package com.acquire.intelligentforms.entities.types;

/** The base type of decimal data items. */
public class DecimalType extends BaseType
{
}
