/* Plain stand-in for the platform class IPresentationConfigurable, written from this project's calls. */
package com.acquire.intelligentforms;

/** An entity whose look a presentation type configures through presentation objects. */
public interface IPresentationConfigurable
{
}
