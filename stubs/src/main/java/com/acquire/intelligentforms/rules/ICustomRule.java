// Plain stand-in for the platform class ICustomRule, written from this project's calls.
package com.acquire.intelligentforms.rules;

/** Marks a rule as a project's own (custom) rule. */
public interface ICustomRule
{
}
