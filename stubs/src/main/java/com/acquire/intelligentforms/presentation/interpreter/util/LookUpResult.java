/* Plain stand-in for the platform class LookUpResult, written from this project's calls. */
package com.acquire.intelligentforms.presentation.interpreter.util;

/** Where a substitution token was found; handed on unchanged by the token replacers. */
public class LookUpResult
{
}
