/* Plain stand-in for the platform class DataSetRule, written from this project's calls. */
package com.acquire.intelligentforms.rules;

import com.acquire.intelligentforms.ContextObject;
import com.acquire.intelligentforms.entities.GenericAttributeNode;
import com.acquire.intelligentforms.entities.RequiredAttributes;

import java.util.List;
import java.util.Map;

/** Base of the rules that record data (integration rules): error handling type and attribute verification. */
public class DataSetRule extends Rule
{
	public static final String ATTR_ERROR_HANDLING_TYPE = "ErrorHandlingType";

	public DataSetRule(ContextObject p_context)
	{
		super(p_context);
	}

	/** Whether the rule's errors carry a code (the subclass says). */
	public boolean supportsErrorCode()
	{
		return false;
	}

	/** How an error of the rule is handled, e.g. "Pass Up". */
	public void setErrorHandlingType(String p_errorHandlingType)
	{
		setAttribute(ATTR_ERROR_HANDLING_TYPE, p_errorHandlingType);
	}

	/** The start of an error message about one attribute of an entity. */
	public static String getBaseErrorMessage(GenericAttributeNode p_entity, String p_attrName)
	{
		return p_entity.getName() + ": " + p_entity.getLabelForAttribute(p_attrName);
	}

	/** Adds an error for each mandatory attribute without a value. */
	public void verifyAttributes(ContextObject p_context, List<String> p_errors, Map<Object, Object> p_verifyVariables)
	{
		for (RequiredAttributes.Attribute attr : getRequiredAttributes().getAttributes())
		{
			Object value = getAttributeOrDefaultValue(attr.m_name);
			if (attr.m_mandatory && (value == null || "".equals(value)) && isAttributeApplicable(attr.m_name, getAttributes(), getParent()))
			{
				p_errors.add(getBaseErrorMessage(this, attr.m_name) + " is required.");
			}
		}
	}
}
