/* Plain stand-in for the platform class ICustomVerifier, written from this project's calls. */
package com.acquire.intelligentforms.entities;

import com.acquire.intelligentforms.ContextObject;

import java.util.List;
import java.util.Map;

/** Extra verification and attribute visibility for entities of a class, registered with RequiredAttributes. */
public interface ICustomVerifier
{
	void verifyAttribute(GenericAttributeNode p_entity, ContextObject p_context, String p_typeName, String p_attrName,
		Map<String, Object> p_attributes, List<String> p_errors, Map<Object, Object> p_verifyVariables);

	boolean isAttributeApplicable(GenericAttributeNode p_entity, String p_attrName, Map<String, Object> p_attrValues,
		GenericNode p_parentNode);
}
