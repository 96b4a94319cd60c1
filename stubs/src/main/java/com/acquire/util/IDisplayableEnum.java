/* Plain stand-in for the platform class IDisplayableEnum, written from this project's calls. */
package com.acquire.util;

/** A value offered in a list: its stored name and the text shown for it. */
public interface IDisplayableEnum
{
	String name();

	String displayText();
}
