// Plain stand-in for the platform class SwaggerDataSource, written from this project's calls.
package com.acquire.intelligentforms.entities.swagger;

import com.acquire.intelligentforms.ContextObject;
import com.acquire.intelligentforms.entities.JSONEngineInterface;
import com.acquire.intelligentforms.entities.json.JSONDataSource;

/** A JSON source of a Swagger described service; its "Swagger Engine" is the SwaggerParsingEngine. */
public class SwaggerDataSource extends JSONDataSource
{
	public static final String CLASSNAME = "SwaggerSource";

	public static String getClassIdentifier()
	{
		return CLASSNAME;
	}

	public SwaggerDataSource(ContextObject p_context)
	{
		super(p_context);
	}

	@Override
	public JSONEngineInterface getJSONEngine()
	{
		return "Custom".equals(getAttributeOrDefaultValue("Engine")) ? super.getJSONEngine() : new SwaggerParsingEngine();
	}
}
