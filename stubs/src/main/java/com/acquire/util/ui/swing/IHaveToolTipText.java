// Plain stand-in for the platform class IHaveToolTipText, written from this project's calls.
package com.acquire.util.ui.swing;

/** An item that gives its own tool tip (for example in a combo box). */
public interface IHaveToolTipText
{
	String getToolTipText();
}
