// Plain stand-in for the platform class IAjaxPageRefreshRule, written from this project's calls.
package com.acquire.intelligentforms.rules;

/** Marks a rule that refreshes the page when run through AJAX. */
public interface IAjaxPageRefreshRule
{
}
