// Plain stand-in for the platform interface IIntegrationRule, written from this project's calls.
package com.acquire.intelligentforms.rules;

/** Marks a rule that talks to an outside system. */
public interface IIntegrationRule
{
}
