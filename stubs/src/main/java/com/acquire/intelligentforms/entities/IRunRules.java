/* Plain stand-in for the platform class IRunRules, written from this project's calls. */
package com.acquire.intelligentforms.entities;

/** An entity that runs rules when the user clicks it (a button). */
public interface IRunRules
{
}
