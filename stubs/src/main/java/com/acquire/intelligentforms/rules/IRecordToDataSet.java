// Plain stand-in for the platform class IRecordToDataSet, written from this project's calls.
package com.acquire.intelligentforms.rules;

/** Marks a rule whose records go into data groups. */
public interface IRecordToDataSet
{
}
