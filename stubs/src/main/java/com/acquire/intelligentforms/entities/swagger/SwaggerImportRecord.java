// Plain stand-in for the platform class SwaggerImportRecord, written from this project's calls.
package com.acquire.intelligentforms.entities.swagger;

import com.acquire.intelligentforms.entities.GenericNode;
import com.acquire.intelligentforms.FormContext;
import com.acquire.intelligentforms.entities.GenericAttributeNode;

/** The record of a Swagger import, kept in the project so the import can be updated by its wizard. */
public class SwaggerImportRecord extends GenericNode
{
	public static final String CLASSNAME = "SwaggerImportRecord";

	public static String getClassIdentifier()
	{
		return CLASSNAME;
	}

	public SwaggerImportRecord(FormContext p_formContext)
	{
		super(p_formContext);
	}
}
