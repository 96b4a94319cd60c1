// Plain stand-in for the platform class JSONDataSource, written from this project's calls.
package com.acquire.intelligentforms.entities.json;

import com.acquire.intelligentforms.ContextObject;
import com.acquire.intelligentforms.entities.DataSource;
import com.acquire.intelligentforms.entities.GenericAttributeNode;
import com.acquire.intelligentforms.entities.JSONEngineInterface;

/** A JSON service: its end point and the engine that maps data groups to and from JSON. */
public class JSONDataSource extends DataSource
{
	public static final String CLASSNAME = "JSONSource";

	static
	{
		GenericAttributeNode.addRequiredAttribute(CLASSNAME, "EndPointURL", "End Point URL", "The URL of the JSON service.",
				"com.acquire.intelligentforms.ide.dialogs.RichTextField|MULTI_RICH_VALUES", "", true, null, "Connection", false, null, "", -1, 7);
		GenericAttributeNode.addRequiredAttribute(CLASSNAME, "Engine", "Engine", "The engine that maps the data groups to and from JSON.",
				"javax.swing.JComboBox", "Swagger Engine|Custom", true, null, "Connection", true, null, "Swagger Engine", -1, 7);
		GenericAttributeNode.addRequiredAttribute(CLASSNAME, "CustomJSON", "Custom Engine Class", "The class of the custom JSON engine.",
				"javax.swing.JTextField", "", false, null, "Connection", false, null, "", -1, 7);
	}

	public static String getClassIdentifier()
	{
		return CLASSNAME;
	}

	public JSONDataSource(ContextObject p_context)
	{
		super(p_context);
	}

	/** The custom engine (a JSONEngineInterface class named by CustomJSON), or null. */
	public JSONEngineInterface getJSONEngine()
	{
		try
		{
			return (JSONEngineInterface) Class.forName((String) getAttribute("CustomJSON")).newInstance();
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
