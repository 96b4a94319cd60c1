/* Plain stand-in for the platform class CustomDataType, written from this project's calls. */
package com.acquire.intelligentforms.entities;

import com.acquire.intelligentforms.ContextObject;

/** A data type of the project built on a base type (attribute DataType), e.g. EdmString on Text. */
public class CustomDataType extends GenericNode
{
	public CustomDataType(ContextObject p_context)
	{
		super(p_context);
	}

	public void setDataTypeName(String p_dataTypeName)
	{
		setAttribute("DataType", p_dataTypeName);
	}
}
