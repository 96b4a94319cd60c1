// Plain stand-in for the platform class ImportFromSwagger, written from this project's calls.
package com.acquire.intelligentforms.ide.mappingeditor.util.swagger;

import com.acquire.intelligentforms.entities.FormButton;
import com.acquire.intelligentforms.entities.FormTable;
import com.acquire.intelligentforms.entities.GenericEntity;
import com.acquire.intelligentforms.entities.GenericNode;
import com.acquire.intelligentforms.entities.Phase;
import com.acquire.intelligentforms.entities.Product;
import com.acquire.intelligentforms.entities.Property;
import com.acquire.intelligentforms.entities.PropertyGroup;
import com.acquire.intelligentforms.entities.RulesOnlyPhase;
import com.acquire.intelligentforms.entities.swagger.SwaggerDataSource;
import com.acquire.intelligentforms.ide.mappingeditor.util.BaseConnectProject;
import com.acquire.intelligentforms.rules.ResetDataRule;
import com.acquire.intelligentforms.rules.Rule;
import com.acquire.intelligentforms.rules.SwaggerIntegrationRule;
import com.acquire.intelligentforms.util.ChildLookupDefinition;

import io.swagger.models.ArrayModel;
import io.swagger.models.HttpMethod;
import io.swagger.models.Model;
import io.swagger.models.Operation;
import io.swagger.models.Path;
import io.swagger.models.RefModel;
import io.swagger.models.Response;
import io.swagger.models.Swagger;
import io.swagger.models.parameters.BodyParameter;
import io.swagger.models.parameters.Parameter;
import io.swagger.models.properties.ArrayProperty;
import io.swagger.models.properties.ObjectProperty;
import io.swagger.models.properties.RefProperty;
import io.swagger.parser.SwaggerParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Generates project parts from a Swagger 2 document (a file or URL, read with swagger-parser): a
 * data group per request/response model (its items and groups named by JSONName), the data source,
 * and per operation a process item holding a reset rule and an integration rule, plus (with
 * GenProcess) a table with a remove-row button for each repeating input group. Subclasses choose
 * the source and rule classes and add to each step through the protected hooks.
 */
public abstract class ImportFromSwagger
{
	/** Finds a generated child of a data group by its JSON name: values { "Y", jsonName }. */
	public static final ChildLookupDefinition JSON_NAME_CACHE = new ChildLookupDefinition("JSONName", new Class<?>[] { PropertyGroup.class, Property.class },
			new String[] { "SwaggerGenerated" }, new String[] { "Y" }, new String[] { "JSONName" }, null);

	/** The import's choices: the wizard's fields GenIntgr, GenProcess, ReuseModel, GenerateForTags, GenerateForPaths, LowerCaseFirstLetter. */
	public static class ImportOptions
	{
		private final Map<String, Object> m_values;

		public ImportOptions(Map<String, Object> p_values)
		{
			m_values = p_values;
		}

		boolean isOn(String p_name)
		{
			Object value = m_values.get(p_name);
			return Boolean.TRUE.equals(value) || "Y".equals(value);
		}

		public boolean generateProcess()
		{
			return isOn("GenProcess");
		}
	}

	/** The data groups of one operation's rule, each a comma separated list. */
	public static class RuleSettings
	{
		private final StringBuilder m_inputDataGroups = new StringBuilder();
		private final StringBuilder m_outputDataGroups = new StringBuilder();
		private final StringBuilder m_httpCodesList = new StringBuilder();
		private final StringBuilder m_httpOutputDataGroups = new StringBuilder();

		public StringBuilder getInputDataGroups()
		{
			return m_inputDataGroups;
		}

		public StringBuilder getOutputDataGroups()
		{
			return m_outputDataGroups;
		}

		/** The HTTP codes other than 2xx whose reply has a model. */
		public StringBuilder getHttpCodesList()
		{
			return m_httpCodesList;
		}

		/** The data group of each of those codes. */
		public StringBuilder getHttpOutputDataGroups()
		{
			return m_httpOutputDataGroups;
		}
	}

	/** What the import made: full names by name, and the names by kind. */
	public static class GeneratedEntities
	{
		private final Map<String, String> m_fullNames = new HashMap<String, String>();
		private final Map<String, List<String>> m_resources = new LinkedHashMap<String, List<String>>();

		public String getFullNameFromLookup(String p_name)
		{
			return m_fullNames.get(p_name);
		}

		void add(String p_kind, GenericEntity p_entity)
		{
			m_fullNames.put(p_entity.getName(), p_entity.getFullName());
			List<String> names = m_resources.computeIfAbsent(p_kind, k -> new ArrayList<String>());
			if (!names.contains(p_entity.getFullName()))
				names.add(p_entity.getFullName());
		}
	}

	private final Swagger m_swagger;
	private final Map<Operation, String[]> m_operationPaths = new IdentityHashMap<Operation, String[]>();
	private BaseConnectProject m_connectProject;
	private ImportOptions m_importOptions;
	private GeneratedEntities m_generatedEntities;
	private String m_apiName;
	private Map<String, Object> m_dataSourceAttributes;
	private SwaggerDataSource m_dataSource;

	/** p_swaggerDocument: the file or URL of the document; getSwagger() is null when it cannot be read. */
	public ImportFromSwagger(String p_swaggerDocument)
	{
		m_swagger = p_swaggerDocument == null || p_swaggerDocument.trim().isEmpty() ? null : new SwaggerParser().read(p_swaggerDocument.trim());
	}

	public Swagger getSwagger()
	{
		return m_swagger;
	}

	public String getInfoVersion()
	{
		return m_swagger.getInfo() == null ? null : m_swagger.getInfo().getVersion();
	}

	/** The document's host, with its first scheme (http when none) in front when asked. */
	public String getAPIHost(boolean p_withScheme)
	{
		String host = m_swagger.getHost();
		if (host == null || !p_withScheme)
			return host;
		String scheme = m_swagger.getSchemes() == null || m_swagger.getSchemes().isEmpty() ? "http" : m_swagger.getSchemes().get(0).toValue();
		return scheme + "://" + host;
	}

	public String getAPIBasePath()
	{
		return m_swagger.getBasePath();
	}

	/** The name the import gives its data source and process: the document's title without spaces. */
	public String getAPIName()
	{
		String title = m_swagger.getInfo() == null ? null : m_swagger.getInfo().getTitle();
		return title == null || title.replaceAll("\\W", "").isEmpty() ? "SwaggerAPI" : title.replaceAll("\\W", "");
	}

	public BaseConnectProject getConnectProject()
	{
		return m_connectProject;
	}

	public ImportOptions getImportOptions()
	{
		return m_importOptions;
	}

	public GeneratedEntities getGeneratedEntities()
	{
		return m_generatedEntities;
	}

	/**
	 * Generates into the project: the data source (named p_apiName, the existing one of that name is
	 * updated) gets the attributes given. p_itemsToGenerate: operation ids, or null for all.
	 */
	public Map<String, List<String>> importIntoProject(BaseConnectProject p_connectProject, ImportOptions p_importOptions, String p_apiName,
			Map<String, Object> p_dataSourceAttributes, List<String> p_itemsToGenerate)
	{
		m_connectProject = p_connectProject;
		m_importOptions = p_importOptions;
		m_apiName = p_apiName;
		m_dataSourceAttributes = p_dataSourceAttributes;
		m_generatedEntities = new GeneratedEntities();
		return generateProjectFromSwagger(p_itemsToGenerate);
	}

	protected Map<String, List<String>> generateProjectFromSwagger(List<String> p_itemsToGenerate)
	{
		boolean integration = m_importOptions.isOn("GenIntgr");
		if (integration)
		{
			m_dataSource = null;
			for (SwaggerDataSource source : getConnectProject().getProject().getChildrenOfType(SwaggerDataSource.class))
				if (m_apiName.equals(source.getName()))
					m_dataSource = source;
			if (m_dataSource == null)
			{
				m_dataSource = createNewDataSource();
				m_dataSource.setName(m_apiName);
				getConnectProject().getProject().addChild(m_dataSource);
			}
			for (Map.Entry<String, Object> attr : m_dataSourceAttributes.entrySet())
				if (attr.getValue() != null)
					m_dataSource.setAttribute(attr.getKey(), attr.getValue());
			m_generatedEntities.add("Data Sources", m_dataSource);
			m_generatedEntities.add("Data Items", getConnectProject().getOrCreateNode(getConnectProject().getProject().getDictionaryRoot(), "Name", "ErrorCode", false, Property.class));
		}
		for (Map.Entry<String, Path> path : m_swagger.getPaths().entrySet())
		{
			for (Map.Entry<HttpMethod, Operation> entry : path.getValue().getOperationMap().entrySet())
			{
				Operation operation = entry.getValue();
				String operationName = operation.getOperationId() != null ? operation.getOperationId() : entry.getKey().name().toLowerCase() + path.getKey().replaceAll("\\W", "");
				if (p_itemsToGenerate != null && !p_itemsToGenerate.contains(operationName))
					continue;
				m_operationPaths.put(operation, new String[] { entry.getKey().name(), path.getKey() });
				RuleSettings ruleSettings = addOperationDataGroups(operationName, operation);
				if (!integration)
					continue;
				String processName = m_importOptions.isOn("GenerateForTags") && operation.getTags() != null && !operation.getTags().isEmpty() ? operation.getTags().get(0)
						: m_importOptions.isOn("GenerateForPaths") ? path.getKey() : m_apiName;
				Product process = (Product) getConnectProject().getOrCreateNode(getConnectProject().getProject().getProducts(), "Name", processName, true, Product.class);
				GenericNode processItem = getConnectProject().getOrCreateNode(process, "Name", operationName, true, m_importOptions.generateProcess() ? Phase.class : RulesOnlyPhase.class);
				m_generatedEntities.add("Process Items", processItem);
				addResetRuleForOperation(processItem, ruleSettings);
				addSwaggerRuleForOperation(processItem, operationName, operation, null, ruleSettings, null);
				if (m_importOptions.generateProcess())
					for (String group : ruleSettings.getInputDataGroups().toString().split(","))
						addTables(processItem, (PropertyGroup) getConnectProject().getFormContext().getEntity(group, PropertyGroup.class));
			}
		}
		return m_generatedEntities.m_resources;
	}

	/** The data groups of the operation's body parameter, its 2xx reply and its other replies; path and query parameters go into "<operation>Parameters". */
	private RuleSettings addOperationDataGroups(String p_operationName, Operation p_operation)
	{
		RuleSettings ruleSettings = new RuleSettings();
		for (Parameter parameter : p_operation.getParameters())
		{
			if (parameter instanceof BodyParameter)
				addValueToList(ruleSettings.getInputDataGroups(), addModelDataGroup(((BodyParameter) parameter).getSchema(), p_operationName + "Request"));
			else if ("path".equals(parameter.getIn()) || "query".equals(parameter.getIn()))
			{
				PropertyGroup group = (PropertyGroup) getConnectProject().getOrCreateNode(getConnectProject().getProject().getDictionaryRoot(), "Name", dataName(p_operationName + "Parameters"), false, PropertyGroup.class);
				markGenerated(getConnectProject().getOrCreateNode(group, "Name", dataName(parameter.getName()), false, Property.class), parameter.getName());
				m_generatedEntities.add("Data Groups", group);
			}
		}
		for (Map.Entry<String, Response> response : p_operation.getResponses().entrySet())
		{
			Model schema = response.getValue().getResponseSchema();
			if (schema == null)
				continue;
			String group = addModelDataGroup(schema, p_operationName + "Response" + (response.getKey().startsWith("2") ? "" : response.getKey()));
			if (response.getKey().startsWith("2"))
			{
				if (ruleSettings.getOutputDataGroups().length() == 0)
					ruleSettings.getOutputDataGroups().append(group);
			}
			else if (!"default".equals(response.getKey()))
			{
				addValueToList(ruleSettings.getHttpCodesList(), response.getKey());
				addValueToList(ruleSettings.getHttpOutputDataGroups(), group);
			}
		}
		return ruleSettings;
	}

	/** A data group for the model: named after its definition when ReuseModel, else p_name. */
	private String addModelDataGroup(Model p_model, String p_name)
	{
		String name = dataName(m_importOptions.isOn("ReuseModel") && p_model instanceof RefModel ? ((RefModel) p_model).getSimpleRef() : p_name);
		PropertyGroup group = (PropertyGroup) getConnectProject().getOrCreateNode(getConnectProject().getProject().getDictionaryRoot(), "Name", name, false, PropertyGroup.class);
		addDataGroupChildren(group, getModelProperties(p_model), 0);
		m_generatedEntities.add("Data Groups", group);
		return group.getFullName();
	}

	private Map<String, io.swagger.models.properties.Property> getModelProperties(Model p_model)
	{
		if (p_model instanceof RefModel)
			return getModelProperties(m_swagger.getDefinitions().get(((RefModel) p_model).getSimpleRef()));
		return p_model == null || p_model instanceof ArrayModel || p_model.getProperties() == null ? new LinkedHashMap<String, io.swagger.models.properties.Property>() : p_model.getProperties();
	}

	/** An item per simple property, a group per object (repeating for an array: MaxInstances = maxItems, else 99). */
	private void addDataGroupChildren(PropertyGroup p_group, Map<String, io.swagger.models.properties.Property> p_properties, int p_depth)
	{
		for (Map.Entry<String, io.swagger.models.properties.Property> entry : p_properties.entrySet())
		{
			io.swagger.models.properties.Property property = entry.getValue();
			io.swagger.models.properties.Property inner = property instanceof ArrayProperty ? ((ArrayProperty) property).getItems() : property;
			Map<String, io.swagger.models.properties.Property> children = inner instanceof RefProperty ? getModelProperties(m_swagger.getDefinitions().get(((RefProperty) inner).getSimpleRef()))
					: inner instanceof ObjectProperty ? ((ObjectProperty) inner).getProperties() : null;
			if (children != null && p_depth < 10)
			{
				PropertyGroup group = (PropertyGroup) markGenerated(getConnectProject().getOrCreateNode(p_group, "Name", dataName(entry.getKey()), false, PropertyGroup.class), entry.getKey());
				if (property instanceof ArrayProperty)
					group.setAttribute(PropertyGroup.ATTR_MAX_INSTANCES, String.valueOf(((ArrayProperty) property).getMaxItems() != null ? ((ArrayProperty) property).getMaxItems() : 99));
				addDataGroupChildren(group, children == null ? new LinkedHashMap<String, io.swagger.models.properties.Property>() : children, p_depth + 1);
			}
			else
			{
				GenericNode item = markGenerated(getConnectProject().getOrCreateNode(p_group, "Name", dataName(entry.getKey()), false, Property.class), entry.getKey());
				// a string's format names its data type: date, date-time, or a custom one such as T24Date
				String format = "string".equals(inner.getType()) ? inner.getFormat() : null;
				if (format != null)
					item.setAttribute("DataType", "date".equals(format) ? "Date" : "date-time".equals(format) ? "DateTime" : format);
			}
		}
	}

	private static GenericNode markGenerated(GenericNode p_node, String p_jsonName)
	{
		p_node.setAttribute("JSONName", p_jsonName);
		p_node.setAttribute("SwaggerGenerated", "Y");
		return p_node;
	}

	/** A name with its first letter lower case (LowerCaseFirstLetter) or upper case. */
	private String dataName(String p_name)
	{
		String first = p_name.substring(0, 1);
		return (m_importOptions.isOn("LowerCaseFirstLetter") ? first.toLowerCase() : first.toUpperCase()) + p_name.substring(1);
	}

	/** A table (with a remove-row button) for each repeating group under the group. */
	private void addTables(GenericNode p_processItem, PropertyGroup p_group)
	{
		for (PropertyGroup child : p_group == null ? new ArrayList<PropertyGroup>() : p_group.getChildrenOfType(PropertyGroup.class))
		{
			if (child.hasMultipleInstances())
			{
				FormTable table = (FormTable) getConnectProject().getOrCreateNode(p_processItem, "TableTitle", child.getName(), false, FormTable.class);
				table.setAttribute("ControlDataGroupProperty", child.getFullName());
				configureRemoveRowButton(table, (FormButton) getConnectProject().getOrCreateNode(table, "Name", "Remove Row", false, FormButton.class));
			}
			addTables(p_processItem, child);
		}
	}

	protected abstract SwaggerDataSource createNewDataSource();

	protected abstract Class<? extends SwaggerIntegrationRule> getIntegrationRuleClass();

	/** A rule that clears the operation's reply groups before the call; null when it has none. */
	protected Rule addResetRuleForOperation(GenericNode p_parentNode, RuleSettings p_ruleSettings)
	{
		StringBuilder groups = new StringBuilder(p_ruleSettings.getOutputDataGroups());
		for (String group : p_ruleSettings.getHttpOutputDataGroups().toString().split(","))
			if (!group.isEmpty() && !("," + groups + ",").contains("," + group + ","))
				addValueToList(groups, group);
		if (groups.length() == 0)
			return null;
		Rule resetRule = (Rule) getConnectProject().getOrCreateNode(p_parentNode, "Name", "Reset Response Data", false, ResetDataRule.class);
		resetRule.setAttribute("ResetPropertyGroup", groups.toString());
		return resetRule;
	}

	/** The operation's integration rule: source, method, resource path (parameters substituted) and data groups. */
	protected Rule addSwaggerRuleForOperation(GenericNode p_parentNode, String p_operationName, Operation p_operation, String p_errorHandling, RuleSettings p_ruleSettings,
			RuleSettings p_existingRuleSettings)
	{
		SwaggerIntegrationRule rule = (SwaggerIntegrationRule) getConnectProject().getOrCreateNode(p_parentNode, "Name", p_operationName, false, getIntegrationRuleClass());
		String[] methodAndPath = m_operationPaths.get(p_operation);
		StringBuilder resourcePath = new StringBuilder(methodAndPath[1].startsWith("/") ? methodAndPath[1].substring(1) : methodAndPath[1]);
		String parameters = dataName(p_operationName + "Parameters");
		char separator = '?';
		for (Parameter parameter : p_operation.getParameters())
		{
			String value = "$$" + parameters + "." + dataName(parameter.getName()) + "$";
			int start = resourcePath.indexOf("{" + parameter.getName() + "}");
			if ("path".equals(parameter.getIn()) && start >= 0)
				resourcePath.replace(start, start + parameter.getName().length() + 2, value);
			else if ("query".equals(parameter.getIn()))
			{
				resourcePath.append(separator).append(parameter.getName()).append('=').append(value);
				separator = '&';
			}
		}
		rule.setAttribute("SourceName", m_dataSource.getName());
		rule.setAttribute("HttpMethod", methodAndPath[0]);
		rule.setAttribute("ResourcePath", resourcePath.toString());
		rule.setAttribute("Input", p_ruleSettings.getInputDataGroups().toString());
		rule.setAttribute("Output", p_ruleSettings.getOutputDataGroups().toString());
		configureSwaggerRuleExtendedResponseHandling(rule, p_ruleSettings, p_operation);
		m_generatedEntities.add("Rules", rule);
		return rule;
	}

	/** The replies other than 2xx that have a model are parsed into their data groups. */
	protected void configureSwaggerRuleExtendedResponseHandling(SwaggerIntegrationRule p_swaggerRule, RuleSettings p_ruleSettings, Operation p_operation)
	{
		p_swaggerRule.setAttribute("AdditionalHTTPCodesToParse", p_ruleSettings.getHttpCodesList().toString());
		p_swaggerRule.setAttribute("AdditionalHTTPDataGroups", p_ruleSettings.getHttpOutputDataGroups().toString());
	}

	protected void configureRemoveRowButton(FormTable p_table, FormButton p_removeButton)
	{
		p_removeButton.setAttribute("ButtonType", "Remove Row");
	}

	/** Whether the operation lists a reply for that code that is not a success. */
	protected boolean isNonStandardResponseCode(Operation p_operation, String p_code)
	{
		return !p_code.startsWith("2") && p_operation.getResponses() != null && p_operation.getResponses().containsKey(p_code);
	}

	/** Appends the value, after a comma when the list is not empty. */
	protected void addValueToList(StringBuilder p_list, String p_value)
	{
		if (p_list.length() > 0)
			p_list.append(',');
		p_list.append(p_value);
	}
}
