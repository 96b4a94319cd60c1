/* Plain stand-in for the platform class IComplexRule, written from this project's calls. */
package com.acquire.intelligentforms.rules;

/** Marks a rule that runs its child rules itself. */
public interface IComplexRule
{
}
