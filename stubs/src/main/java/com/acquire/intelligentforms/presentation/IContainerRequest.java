/* Plain stand-in for the platform class IContainerRequest, written from this project's calls. */
package com.acquire.intelligentforms.presentation;

/** A request as the platform sees it, whatever container it came through. */
public interface IContainerRequest
{
	String getContextPath();
}
