/*
 * Decides which attributes of an OData field the editor shows, in three levels. When ODataUsed is
 * false, every listed OData and T24 attribute is hidden. When IsT24Structured is false, the
 * structure and separator attributes are hidden. Otherwise the separator type chooses between the
 * character and size fields. verifyAttribute has an empty body, so this verifier adds no errors.
 */
package com.fendenor.connect.integration.iris.rules;

import com.acquire.intelligentforms.ContextObject;
import com.acquire.intelligentforms.entities.GenericAttributeNode;
import com.acquire.intelligentforms.entities.GenericNode;
import com.acquire.intelligentforms.entities.ICustomVerifier;

import java.util.List;
import java.util.Map;

public class ODataVerifier implements ICustomVerifier {

	@Override
	public void verifyAttribute(GenericAttributeNode p_entity, ContextObject p_context, String p_typeName, String p_attrName, Map<String, Object> p_attributes, List<String> p_errors, Map<Object, Object> p_verifyVariables) {
	}

	@Override
	public boolean isAttributeApplicable(GenericAttributeNode p_entity, String p_attrName, Map<String, Object> p_attrValues, GenericNode p_parentNode) {

		//Remove attributes based on selected values
		boolean isODataUsed = p_entity.getAttributeOrDefaultValueAsBoolean("ODataUsed");

		// Hide all OData attributes when OData is not used
		if ( !isODataUsed && ("ODataName".equals(p_attrName) ||
				"ODataType".equals(p_attrName) ||  
				"ODataNullable".equals(p_attrName) ||    
				"ODataCollectionKind".equals(p_attrName) ||
				"ODataKey".equals(p_attrName) ||
				"IsT24Structured".equals(p_attrName) ||   
				"T24Type".equals(p_attrName) ||
				"StructureODataName".equals(p_attrName) ||
				"StructureODataType".equals(p_attrName) ||
				"ValueSepType".equals(p_attrName) ||
				"ValueSepChar".equals(p_attrName) ||  
				"ValueSepSize".equals(p_attrName)
			) ) {
			return false;
		}

		// Hide the T24 structure attributes when the field is not T24 structured
		if (isODataUsed) {
			// This check runs only once ODataUsed is true, because the first block has already
			// hidden these names otherwise.
			boolean isT24StructuredField = p_entity.getAttributeOrDefaultValueAsBoolean("IsT24Structured");

			if (!isT24StructuredField && ("T24Type".equals(p_attrName) ||
					"StructureODataName".equals(p_attrName) ||
					"StructureODataType".equals(p_attrName) ||
					"ValueSepType".equals(p_attrName) ||
					"ValueSepChar".equals(p_attrName) ||  
					"ValueSepSize".equals(p_attrName)
)) {
				return false;
			}

			if (isT24StructuredField) {
				// The separator type is read as stored; a value other than NONE, CHAR or SIZE
				// matches neither test below, which leaves both separator fields shown.
				String mvSepType = (String) p_entity.getAttribute("ValueSepType");

				// Only show the separator attribute matching the selected separator type
				if ("ValueSepChar".equals(p_attrName) && ("NONE".equals(mvSepType) ||
						"SIZE".equals(mvSepType))) {
					// With "SIZE", ValueSepChar is hidden and ValueSepSize is shown; with "NONE",
					// both are hidden.
					return false;
				} else if ("ValueSepSize".equals(p_attrName) && ("NONE".equals(mvSepType) ||
						"CHAR".equals(mvSepType))) {
					return false;
				}
			}
		}

		// Attributes not named in any list, along with the listed ones whose conditions pass, are
		// shown.
		return true;
	}

}
