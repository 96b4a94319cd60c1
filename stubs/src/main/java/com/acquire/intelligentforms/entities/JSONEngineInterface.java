// Plain stand-in for the platform class JSONEngineInterface, written from this project's calls.
package com.acquire.intelligentforms.entities;

import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.data.SessionDictionary;
import com.acquire.intelligentforms.entities.json.JSONDataSource;
import com.acquire.intelligentforms.rules.JSONRule;

import java.util.Collection;

/** Writes a data group to JSON and reads JSON into a data group, matching children by JSON name. */
public interface JSONEngineInterface
{
	/** Called once per rule run, before any read or write. */
	void initialiseEngine(FormSession p_formSession, JSONDataSource p_jsonSource, JSONRule p_jsonRule, String p_targetURL);

	/** The JSON text of the data group named (a dictionary path). */
	String writeJSON(FormSession p_formSession, String p_dataGroupName) throws Exception;

	/** Reads the JSON text into the data group named (a dictionary path). */
	void readJSON(FormSession p_formSession, String p_jsonText, String p_dataGroupName) throws Exception;

	/** The direct child of the group of that class whose JSON name is p_jsonName, or null. */
	GenericLeafNode getChildWithJSONName(SessionDictionary p_sessionDictionary, PropertyGroup p_dataGroup, String p_jsonName, Class<?> p_class);

	/** The children of the group that take part in the JSON. */
	Collection<GenericLeafNode> getDataGroupChildren(SessionDictionary p_sessionDictionary, PropertyGroup p_dataGroup);

	/** The JSON name of a data item or group: its JSONName attribute, else its name. */
	String getJSONName(GenericLeafNode p_child);
}
