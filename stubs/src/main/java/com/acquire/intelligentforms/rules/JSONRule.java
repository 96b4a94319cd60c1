// Plain stand-in for the platform class JSONRule, written from this project's calls.
package com.acquire.intelligentforms.rules;

import com.acquire.intelligentforms.ContextObject;
import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.entities.GenericAttributeNode;
import com.acquire.intelligentforms.entities.JSONEngineInterface;
import com.acquire.intelligentforms.entities.json.JSONConnection;
import com.acquire.intelligentforms.entities.json.JSONDataSource;

/**
 * A rule that calls a JSON service: the source gives the engine, the subclass the URL and the
 * connection; the connection sends the Input data group and reads the reply into Output.
 */
public abstract class JSONRule extends Rule implements IRule, IIntegrationRule
{
	public static final String CLASSNAME = "JSONRule";

	static
	{
		GenericAttributeNode.addRequiredAttribute(CLASSNAME, "SourceName", "Source", "The JSON data source to call.",
				"com.acquire.intelligentforms.ide.mappingeditor.DataMappingChooser", "", true, null, "General", false, null, "", -1, 7);
		GenericAttributeNode.addRequiredAttribute(CLASSNAME, "HttpMethod", "HTTP Method", "The HTTP method of the call.",
				"javax.swing.JComboBox", "GET|POST|PUT|PATCH|DELETE", true, null, "General", false, null, "GET", -1, 7);
		GenericAttributeNode.addRequiredAttribute(CLASSNAME, "Input", "Input Data Group", "The data group written as the request body.",
				"com.acquire.intelligentforms.ide.dictionaryeditor.PropertyChooser", "", false, null, "General", false, null, "", -1, 7);
		GenericAttributeNode.addRequiredAttribute(CLASSNAME, "Output", "Output Data Group", "The data group the reply is read into.",
				"com.acquire.intelligentforms.ide.dictionaryeditor.PropertyChooser", "", false, null, "General", false, null, "", -1, 7);
	}

	public static String getClassIdentifier()
	{
		return CLASSNAME;
	}

	public JSONRule(ContextObject p_context)
	{
		super(p_context);
	}

	/** Calls the service; returns 1, or raises the rule's error. */
	public int evaluate(FormSession p_formSession) throws RuleException
	{
		JSONDataSource source = getAndValidateJSONDataSource(p_formSession);
		String targetURL = getTargetURL(p_formSession, source, this);
		JSONEngineInterface engine = source.getJSONEngine();
		if (engine == null)
			throw new RuleException(this, "No JSON engine for source " + source.getName());
		engine.initialiseEngine(p_formSession, source, this, targetURL);
		try
		{
			getJSONConnection(p_formSession, source).invoke(source, this, engine, targetURL);
		}
		catch (RuleException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new RuleException(this, e, "Calling " + targetURL + " failed: " + e, null);
		}
		return 1;
	}

	protected abstract JSONDataSource getAndValidateJSONDataSource(FormSession p_formSession) throws RuleException;

	protected abstract JSONConnection getJSONConnection(FormSession p_formSession, JSONDataSource p_source) throws Exception;

	public abstract String getTargetURL(FormSession p_formSession, JSONDataSource p_source, JSONRule p_rule) throws RuleException;

	/** Raises the rule's error when the source was not found. */
	protected void checkJsonSourceAndThrowRuleException(JSONDataSource p_dataSource) throws RuleException
	{
		if (p_dataSource == null)
			throw new RuleException(this, "The JSON data source " + getAttribute("SourceName") + " was not found");
	}
}
