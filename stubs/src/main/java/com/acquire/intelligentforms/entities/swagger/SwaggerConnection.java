// Plain stand-in for the platform class SwaggerConnection, written from this project's calls.
package com.acquire.intelligentforms.entities.swagger;

import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.entities.GenericAttributeNode;
import com.acquire.intelligentforms.entities.JSONEngineInterface;
import com.acquire.intelligentforms.entities.Property;
import com.acquire.intelligentforms.entities.PropertyGroup;
import com.acquire.intelligentforms.entities.json.JSONConnection;
import com.acquire.intelligentforms.entities.json.JSONDataSource;
import com.acquire.intelligentforms.rules.JSONRule;
import com.acquire.intelligentforms.rules.RuleException;
import com.acquire.intelligentforms.rules.SwaggerIntegrationRule;
import com.acquire.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The call of a Swagger integration rule: the status goes into the project's "ErrorCode" data item;
 * a 2xx reply is read into Output; a code listed in AdditionalHTTPCodesToParse is read into its data
 * group by processError; any other status raises the rule's error.
 */
public class SwaggerConnection extends JSONConnection
{
	private static final long serialVersionUID = 1L;

	/** The data group that the reply of an additional HTTP code is read into. */
	public static class ResponseMappingDetail implements Serializable
	{
		private static final long serialVersionUID = 1L;
		private final String m_responseCode;
		private final String m_dataGroupToMapTo;

		public ResponseMappingDetail(String p_responseCode, String p_dataGroupToMapTo)
		{
			m_responseCode = p_responseCode;
			m_dataGroupToMapTo = p_dataGroupToMapTo;
		}

		public String getMappedResponseCode()
		{
			return m_responseCode;
		}

		public String getMappedDataGroup()
		{
			return m_dataGroupToMapTo;
		}
	}

	protected SwaggerIntegrationRule m_rule;

	public SwaggerConnection(FormSession p_formSession, SwaggerIntegrationRule p_rule)
	{
		super(p_formSession);
		m_rule = p_rule;
	}

	@Override
	protected void processResponse(JSONDataSource p_dataSource, JSONRule p_rule, JSONEngineInterface p_jsonEngine, JSONResponse p_jsonResponse) throws Exception
	{
		String code = Integer.toString(p_jsonResponse.getHttpStatusCode());
		Property errorCode = (Property) m_formSession.getFormContext().getEntity("ErrorCode", Property.class);
		if (errorCode != null)
			m_formSession.getSessionDictionary().setSecurePropertyValue(errorCode.getFullName(), code, null);
		Map<String, ResponseMappingDetail> mappings = p_jsonResponse.isSuccess() ? null : getAdditionalHTTPCodesToMap(m_formSession, m_rule);
		ResponseMappingDetail mapping = mappings != null ? mappings.get(code) : null;
		if (mapping == null)
		{
			super.processResponse(p_dataSource, p_rule, p_jsonEngine, p_jsonResponse);
			return;
		}
		String dataGroupName = mapping.getMappedDataGroup();
		PropertyGroup dataGroup = (PropertyGroup) m_formSession.getFormContext().getEntity(dataGroupName, PropertyGroup.class);
		processError(m_formSession, p_dataSource, p_rule, dataGroupName, dataGroup, p_jsonEngine, p_jsonResponse, mapping);
	}

	/** The additional HTTP codes, each with its data group (the Output data group when none are listed); null when none. */
	protected Map<String, ResponseMappingDetail> getAdditionalHTTPCodesToMap(FormSession p_formSession, SwaggerIntegrationRule p_rule)
	{
		List<String> codes = new ArrayList<String>();
		StringUtils.splitInto(GenericAttributeNode.checkForSubstitution((String) p_rule.getAttribute("AdditionalHTTPCodesToParse"), p_formSession, false), ",", true, codes);
		if (codes.isEmpty())
			return null;
		String dataGroups = GenericAttributeNode.checkForSubstitution((String) p_rule.getAttribute("AdditionalHTTPDataGroups"), p_formSession, false);
		List<String> dataGroupList = new ArrayList<String>();
		if (StringUtils.isNotEmpty(dataGroups) && !getHTTPDataGroupsToMap(p_formSession, p_rule, dataGroups, codes, dataGroupList))
			return null;
		String output = GenericAttributeNode.checkForSubstitution((String) p_rule.getAttribute("Output"), p_formSession, false);
		Map<String, ResponseMappingDetail> result = new HashMap<String, ResponseMappingDetail>();
		for (int i = 0; i < codes.size(); i++)
			result.put(codes.get(i), new ResponseMappingDetail(codes.get(i), dataGroupList.isEmpty() ? output : dataGroupList.get(i)));
		return result;
	}

	/** Splits the data group list; true when it has one group per HTTP code. */
	protected boolean getHTTPDataGroupsToMap(FormSession p_formSession, SwaggerIntegrationRule p_rule, String p_dataGroups, List<String> p_httpCodesList, List<String> p_dataGroupList)
	{
		StringUtils.splitInto(p_dataGroups, ",", true, p_dataGroupList);
		return compareListSizes(p_formSession, p_rule, "AdditionalHTTPCodesToParse", p_httpCodesList, "AdditionalHTTPDataGroups", p_dataGroupList);
	}

	/** True when both lists have the same size; otherwise logs the mismatch. */
	protected boolean compareListSizes(FormSession p_formSession, SwaggerIntegrationRule p_rule, String p_firstAttr, List<String> p_firstList, String p_secondAttr, List<String> p_secondList)
	{
		if (p_firstList.size() == p_secondList.size())
			return true;
		p_formSession.outputDebugMessage("Rule " + p_rule.getName() + ": " + p_secondAttr + " has " + p_secondList.size() + " entries but "
				+ p_firstAttr + " has " + p_firstList.size(), 1);
		return false;
	}

	/** Reads the reply of a mapped HTTP code into the mapped data group. */
	protected void processError(FormSession p_formSession, JSONDataSource p_dataSource, JSONRule p_rule, String p_outputDataGroupName, PropertyGroup p_outputDataGroup,
			JSONEngineInterface p_jsonEngine, JSONConnection.JSONResponse p_jsonResponse, ResponseMappingDetail p_responseMapping) throws RuleException
	{
		if (p_outputDataGroup == null || StringUtils.isEmpty(p_jsonResponse.getResponseText()))
			return;
		try
		{
			p_jsonEngine.readJSON(p_formSession, p_jsonResponse.getResponseText(), p_outputDataGroupName);
		}
		catch (Exception e)
		{
			throw new RuleException(p_rule, e, "Cannot read the HTTP " + p_jsonResponse.getHttpStatusCode() + " reply: " + e, Integer.toString(p_jsonResponse.getHttpStatusCode()));
		}
	}
}
