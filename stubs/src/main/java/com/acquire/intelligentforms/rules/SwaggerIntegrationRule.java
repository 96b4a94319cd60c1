// Plain stand-in for the platform class SwaggerIntegrationRule, written from this project's calls.
package com.acquire.intelligentforms.rules;

import com.acquire.intelligentforms.ContextObject;
import com.acquire.intelligentforms.entities.GenericAttributeNode;
import com.acquire.intelligentforms.entities.IntegrationDefinition;

/** A JSON rule for an operation of a Swagger described service, with extra HTTP codes to parse. */
public abstract class SwaggerIntegrationRule extends JSONRule implements IRule, IIntegrationRule, IRecordToDataSet
{
	public static final String CLASSNAME = "SwaggerIntegrationRule";

	static
	{
		GenericAttributeNode.addRequiredAttribute(CLASSNAME, "ResourcePath", "Resource Path", "The path of the operation's resource.",
				"com.acquire.intelligentforms.ide.dialogs.RichTextField|MULTI_RICH_VALUES", "", true, null, "General", false, null, "", -1, 7);
		GenericAttributeNode.addRequiredAttribute(CLASSNAME, "AdditionalHTTPCodesToParse", "Additional HTTP Codes to Parse",
				"A comma separated list of HTTP codes, other than 2xx, whose response is parsed.", "javax.swing.JTextField", "", false, null,
				"Advanced Response", false, null, "", -1, 7);
		GenericAttributeNode.addRequiredAttribute(CLASSNAME, "AdditionalHTTPDataGroups", "Additional Data Groups to Map",
				"A comma separated list of data groups, one for each additional HTTP code; empty maps them to the output data group.",
				"javax.swing.JTextField", "", false, null, "Advanced Response", false, null, "", -1, 7);
	}

	public static String getClassIdentifier()
	{
		return CLASSNAME;
	}

	private IntegrationDefinition m_integrationDefinition;

	public SwaggerIntegrationRule(ContextObject p_context)
	{
		super(p_context);
	}

	public void setIntegrationDefinition(IntegrationDefinition p_integrationDefinition)
	{
		m_integrationDefinition = p_integrationDefinition;
	}

	/** Limits the SourceName chooser to sources of that class. */
	protected void modifyJSONSourceChooser(Class<?> p_sourceClass)
	{
		changeRequiredAttributesComponentValueForAttribute("SourceName", "Data Source Chooser|-1|true|false|" + p_sourceClass.getName());
	}
}
