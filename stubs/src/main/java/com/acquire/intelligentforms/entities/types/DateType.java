/* Plain stand-in for the platform class DateType, written from this project's calls. */
package com.acquire.intelligentforms.entities.types;

/** The base type of date, date-time and time data items. */
public class DateType extends BaseType
{
}
