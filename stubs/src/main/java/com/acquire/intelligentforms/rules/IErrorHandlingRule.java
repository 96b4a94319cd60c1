// Plain stand-in for the platform class IErrorHandlingRule, written from this project's calls.
package com.acquire.intelligentforms.rules;

/** Marks a rule whose errors are handled by the error-handling settings. */
public interface IErrorHandlingRule
{
}
