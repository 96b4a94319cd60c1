// Plain stand-in for the platform class SwaggerImportWizard, written from this project's calls.
package com.acquire.intelligentforms.ide.mappingeditor.dialogs;

import com.acquire.intelligentforms.FormContext;
import com.acquire.intelligentforms.entities.GenericAttributeNode;
import com.acquire.intelligentforms.entities.RequiredAttributes;
import com.acquire.intelligentforms.entities.json.JSONDataSource;
import com.acquire.intelligentforms.entities.swagger.SwaggerImportRecord;
import com.acquire.intelligentforms.ide.dialoghandlers.GenericDialogHelper;
import com.acquire.intelligentforms.ide.dialogs.GenericDialogSpecWizard;
import com.acquire.intelligentforms.ide.mappingeditor.dialoghandlers.SwaggerImportWizardDialogHandler;
import com.acquire.intelligentforms.ide.mappingeditor.util.BaseConnectProject;
import com.acquire.intelligentforms.ide.mappingeditor.util.swagger.ImportFromSwagger;
import com.acquire.util.StringUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * The Swagger import wizard. Steps: Welcome; Swagger Document (a URL, or a file, relative to the project folder; read when leaving
 * the step); Import Details (what to generate); Integration (the data source, shown when
 * integration is generated). Finish imports into the open project through the importer and keeps
 * an import record (a second import of the same document updates the first). An attribute whose
 * usage is 16 is not shown.
 */
public abstract class SwaggerImportWizard extends GenericDialogSpecWizard
{
	private static final long serialVersionUID = 1L;
	public static final String CLASSNAME = "SwaggerImportWizard";
	private static final String DIALOG_HANDLER = SwaggerImportWizardDialogHandler.class.getName();
	private static final String CHECKBOX = "com.acquire.util.FocusCheckbox";
	private static final String NOTE = "com.acquire.util.ui.swing.JHTMLCopyableLabel";
	private static final String DS_TAB = "Integration Definitions.Connection";

	public static String getClassIdentifier()
	{
		return CLASSNAME;
	}

	static
	{
		setRequiredAttributesNames(CLASSNAME, new String[] { "WelcomeNote", "ConnectionInfo", "SourceType", "SwaggerDocument", "GenIntgr", "GenProcess", "ReuseModel",
				"GenerateForTags", "GenerateForPaths", "LowerCaseFirstLetter", "PublishAsComponent", "SwaggerSource", "DataSourceSubTab", "EndPointURL", "Engine" });
		setRequiredAttributesLabel(CLASSNAME, new String[] { "Swagger Import Wizard", "Choose the Swagger document from a file or a URL.", "Source Type", "Swagger Document",
				"Generate Integration", "Generate Process", "Reuse Model", "Generate for Tags", "Generate for Paths", "Lower Case First Letter", "Publish as Component",
				"Swagger Source", "Swagger Data Source Properties", "End Point URL", "Engine" });
		setRequiredAttributesHelpText(CLASSNAME, new String[] { "", "", "Where the Swagger document comes from", "The Swagger document's file or URL",
				"Generate the data source and an integration rule per operation", "Generate a page per operation, with tables for repeating groups",
				"One data group per model, shared by the operations", "One process per tag", "One process per path",
				"Data items and groups named with a lower case first letter", "Publish the generated process as a component",
				"An existing data source to update", "", "The URL of the service", "The engine that maps data groups to JSON" });
		setRequiredAttributesComponentType(CLASSNAME, new String[] { NOTE, NOTE, "ButtonGroup", "javax.swing.JFileChooser", CHECKBOX, CHECKBOX, CHECKBOX, CHECKBOX,
				CHECKBOX, CHECKBOX, CHECKBOX, "com.acquire.intelligentforms.ide.mappingeditor.DataMappingChooser", "Legend",
				"com.acquire.intelligentforms.ide.dialogs.RichTextField|MULTI_RICH_VALUES", "javax.swing.JComboBox" });
		setRequiredAttributesComponentValue(CLASSNAME, new Object[] { "", "", "File|URL", "Choose Swagger Document|FILES_ONLY|json,yaml|Swagger Document|Select", "", "", "",
				"", "", "", "", "Swagger Source Chooser|2|true|false|com.acquire.intelligentforms.entities.swagger.SwaggerDataSource", "", "", "Swagger Engine|Custom" });
		setRequiredAttributesManadatory(CLASSNAME, new boolean[] { false, false, true, true, false, false, false, false, false, false, false, false, false, false, true });
		setRequiredAttributesListener(CLASSNAME, new boolean[] { false, false, true, false, false, false, false, false, false, false, false, false, false, false, false });
		setRequiredGenericDialogHandler(CLASSNAME, new String[] { null, null, DIALOG_HANDLER, DIALOG_HANDLER, null, null, null, null, null, null, null, null, null, null, null });
		setRequiredAttributesTab(CLASSNAME, new String[] { "Welcome", "Connection", "Connection", "Connection", "Import Details", "Import Details", "Import Details",
				"Import Details", "Import Details", "Import Details", "Import Details", DS_TAB, DS_TAB, DS_TAB, DS_TAB });
		setRequiredAttributesDefaultValues(CLASSNAME, new String[] { "", "", "File", "", "Y", "Y", "N", "N", "N", "N", "N", "", "", "", "Swagger Engine" });
		addWizardSteps(CLASSNAME);
	}

	/** The steps of a Swagger import wizard registered under that class identifier. */
	protected static void addWizardSteps(String p_className)
	{
		setWizardAttributesStepNames(p_className, new String[] { "Welcome", "Swagger Document", "Import Details", "Integration" });
		setWizardAttributesStepDescriptions(p_className, new String[] { "Welcome", "Choose the Swagger document", "Choose what to generate", "The data source" });
		setWizardAttributesStepTabs(p_className, new String[][] { { "Welcome" }, { "Connection" }, { "Import Details" }, { "Integration Definitions" } });
	}

	private ImportFromSwagger m_importer;
	private SwaggerImportRecord m_importRecord;

	public SwaggerImportWizard(JFrame p_parentFrame, FormContext p_context)
	{
		this(p_parentFrame, p_context, true);
	}

	public SwaggerImportWizard(JFrame p_parentFrame, FormContext p_context, boolean p_modal)
	{
		super(p_parentFrame, p_context, p_modal);
	}

	protected String getImportWizardTitle()
	{
		return "Swagger Import Wizard";
	}

	protected String getImportUpdateWizardTitle()
	{
		return "Update Swagger Import Wizard";
	}

	/** Opens the wizard at its first step; true when the import was made. */
	@Override
	public boolean showDialog()
	{
		return showDialog(GenericAttributeNode.getDeclaredClassIdentifier(getClass()), 0, null, null, null, false);
	}

	@Override
	public void initialiseDialog()
	{
		setTitle(getImportWizardTitle());
		super.initialiseDialog();
		for (RequiredAttributes.Attribute attr : getRequiredAttributes().getAttributes())
			if (attr.m_usage == 16)
				GenericDialogHelper.showField(this, this, attr.m_name, false);
	}

	protected abstract ImportFromSwagger getNewImporter(String p_swaggerDoc);

	public ImportFromSwagger getImporter()
	{
		return m_importer;
	}

	/** Whether the document was imported before (its import record is updated). */
	public boolean isUpdateImport()
	{
		return m_importRecord != null;
	}

	@Override
	public boolean displayNextStep(String p_nextStepName)
	{
		return !"Integration".equals(p_nextStepName) || GenericDialogHelper.getBooleanFieldValue(this, "GenIntgr");
	}

	@Override
	protected boolean displayFinishButton()
	{
		return super.displayFinishButton() || "Import Details".equals(getCurrentStepName());
	}

	@Override
	public boolean goForwards(String p_currentStepName, boolean p_finishRequired)
	{
		if ("Swagger Document".equals(p_currentStepName))
			return readSwaggerDocument();
		if ("Import Details".equals(p_currentStepName))
			return goForwardsFromImportDetails();
		return true;
	}

	private boolean readSwaggerDocument()
	{
		String fieldValue = (String) GenericDialogHelper.getFieldValue(this, "SwaggerDocument");
		String document = fieldValue == null || fieldValue.contains("://") ? fieldValue : GenericDialogHelper.resolveDynamicFilePath(getContext(), fieldValue);
		if (StringUtils.isBlank(document))
			return showError("Please choose a Swagger document.");
		m_importer = getNewImporter(document);
		if (m_importer.getSwagger() == null)
			return showError("Cannot read the Swagger document " + document);
		m_importRecord = null;
		for (SwaggerImportRecord record : getContext().getProject().getChildrenOfType(SwaggerImportRecord.class))
			if (fieldValue.equals(record.getAttribute("SwaggerDocument")))
				m_importRecord = record;
		setTitle(isUpdateImport() ? getImportUpdateWizardTitle() : getImportWizardTitle());
		return true;
	}

	/** Fills an empty End Point URL from the document's host and base path. */
	protected boolean goForwardsFromImportDetails()
	{
		if (GenericDialogHelper.getBooleanFieldValue(this, "GenIntgr") && m_importer.getAPIHost(true) != null)
			GenericDialogHelper.setFieldValueIfEmpty(getContextObject(), this, "EndPointURL", m_importer.getAPIHost(true) + StringUtils.defaultIfEmpty(m_importer.getAPIBasePath(), ""));
		return true;
	}

	/** The data source's attributes from the wizard: its field, else the existing source's value. */
	protected Map<String, Object> getImportAttributesForDataSource(JSONDataSource p_existingSource)
	{
		Map<String, Object> attributes = new HashMap<String, Object>();
		attributes.put("EndPointURL", getImportAttributeValueForDataSource(p_existingSource, "EndPointURL"));
		attributes.put("Engine", getImportAttributeValueForDataSource(p_existingSource, "Engine"));
		return attributes;
	}

	protected Object getImportAttributeValueForDataSource(JSONDataSource p_existingSource, String p_attrName)
	{
		Object value = GenericDialogHelper.getFieldValue(this, p_attrName);
		return StringUtils.isNotEmpty(value) || p_existingSource == null ? value : p_existingSource.getAttribute(p_attrName);
	}

	protected SwaggerImportRecord getNewSwaggerImportRecord(FormContext p_context)
	{
		return new SwaggerImportRecord(p_context);
	}

	/** Imports into the open project and keeps the wizard's values in the import record. */
	@Override
	public boolean finish()
	{
		try
		{
			Map<String, Object> values = new LinkedHashMap<String, Object>();
			for (RequiredAttributes.Attribute attr : getRequiredAttributes().getAttributes())
				if (!(getDisplayComponent(attr.m_name) instanceof JLabel))
					values.put(attr.m_name, GenericDialogHelper.getFieldValue(this, attr.m_name));
			// the source chosen, else the one a former import of the API made
			String sourceName = (String) values.get("SwaggerSource");
			JSONDataSource existingSource = (JSONDataSource) getContext().getEntity(StringUtils.isEmpty(sourceName) ? m_importer.getAPIName() : sourceName, JSONDataSource.class);
			String apiName = existingSource != null ? existingSource.getName() : m_importer.getAPIName();
			FormContext context = (FormContext) getContext();
			m_importer.importIntoProject(new BaseConnectProject(context), new ImportFromSwagger.ImportOptions(values), apiName,
					getImportAttributesForDataSource(existingSource), null);
			if (m_importRecord == null)
			{
				m_importRecord = getNewSwaggerImportRecord(context);
				m_importRecord.setName(apiName);
				context.getProject().addChild(m_importRecord);
			}
			for (Map.Entry<String, Object> value : values.entrySet())
				m_importRecord.setAttribute(value.getKey(), value.getValue());
			return true;
		}
		catch (RuntimeException e)
		{
			return showError("The import failed: " + e);
		}
	}

	private boolean showError(String p_message)
	{
		JOptionPane.showMessageDialog(this, p_message, getTitle(), JOptionPane.ERROR_MESSAGE);
		return false;
	}
}
