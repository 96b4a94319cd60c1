/* Plain stand-in for the platform class INotSupportedInsideAsyncRule, written from this project's calls. */
package com.acquire.intelligentforms.rules;

/** Marks a rule that is not meant to run inside an async rule's threads. */
public interface INotSupportedInsideAsyncRule
{
}
