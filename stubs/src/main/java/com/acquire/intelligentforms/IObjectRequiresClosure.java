/* Plain stand-in for the platform class IObjectRequiresClosure, written from this project's calls. */
package com.acquire.intelligentforms;

/** An object kept by a context or session that must be closed when it is let go. */
public interface IObjectRequiresClosure
{
	void close(ContextObject p_context);
}
