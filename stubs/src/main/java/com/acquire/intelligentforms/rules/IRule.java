// Plain stand-in for the platform class IRule, written from this project's calls.
package com.acquire.intelligentforms.rules;

/** Marks a class as a rule. */
public interface IRule
{
}
