// Plain stand-in for the platform class AcquireCalendar, written from this project's calls.
package com.acquire.intelligentforms.entities;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

/** The value of a date, date time or time data item; printed in ISO 8601 form. */
public class AcquireCalendar extends GregorianCalendar
{
	private static final long serialVersionUID = 1L;

	public String toString()
	{
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(getTime());
	}
}
