/*
 * Extends the Swagger import wizard so that it builds an IRIS API data source instead of a plain
 * Swagger one. When the class loads, it registers two extra attributes for picking a service from
 * a catalog, then the IRIS API attributes, then the wizard steps. Each constructor runs
 * modifyAttributes only when getModifiedAttributes is false. That method relabels, reorders and
 * re-defaults the inherited attributes by name. The factory overrides supply the IRIS importer and
 * import record, and two hooks replace the endpoint URL with a host and base path.
 */
package com.fendenor.connect.integration.irisapi.ide.dialogs;

import com.acquire.intelligentforms.FormContext;
import com.acquire.intelligentforms.entities.RequiredAttributes;
import com.acquire.intelligentforms.entities.json.JSONDataSource;
import com.acquire.intelligentforms.entities.swagger.SwaggerImportRecord;
import com.acquire.intelligentforms.ide.dialoghandlers.GenericDialogHelper;
import com.acquire.intelligentforms.ide.mappingeditor.dialogs.SwaggerImportWizard;
import com.acquire.intelligentforms.ide.mappingeditor.util.swagger.ImportFromSwagger;
import com.fendenor.connect.integration.irisapi.ide.dialoghandlers.IRISAPIWizardDialogHandler;
import com.fendenor.connect.integration.irisapi.ide.util.ImportFromIRISAPI;
import com.fendenor.connect.integration.irisapi.rules.IRISAPIDataSource;
import com.fendenor.connect.integration.irisapi.rules.IRISAPIImportRecord;

import java.util.Map;

import javax.swing.JFrame;

/**
 * The IRISAPIImportWizard provides a wizard to import a swagger document to generate an ACM data source based on the data source REST API.
 *
 */
public class IRISAPIImportWizard extends SwaggerImportWizard
{
    private static final long serialVersionUID = 1L;
    public static final String CLASSNAME = "IRISAPIImportWizard";
    /**
     * Attribute names that index the parallel arrays in addSwaggerSelectionAttrs and are the
     * anchors moved in modifyAttributes.
     */
    public static final String ATTR_SERVICE_CATALOG = "ServiceCatalog";
    public static final String ATTR_SWAGGER_LIST = "SwaggerList";
    /**
     * Appended as an extra option to the inherited SourceType list in modifyAttributes.
     */
    public static final String SOURCE_TYPE_SERVICE_CATALOG = "Use Service Catalog";  // where to get swagger url from
    public static final String TITLE = "IRIS API Import Wizard";
    public static final String UPDATE_TITLE = "Update IRIS API Import Wizard";

    public static String getClassIdentifier() {
        return(CLASSNAME);
    }

    /**
     * One handler class name is shared by the static registrations and the SourceType attribute,
     * so all of their events reach the same handler.
     */
    public static final String DIALOG_HANDLER = IRISAPIWizardDialogHandler.class.getName();

    // ---------------------------------------- Wizard Required Attributes ----------------------------------------

    private static final String CONNECTION_INFO_TXT = "<html><body style='width: 500px'><b>Swagger Document</b><br><br>" +
            "You can select the required <b>Swagger Document</b> from a simple file or URL.<br>" +
            "Alternatively if you have an overall <b>API Service Catalog</b> (e.g. http://localhost:9089/irf-test-web/api/v1.0.0/meta/apidocs) that lists a " +
            "set of possible swagger APIs you can use that to select the required service from the list." +
            "<br><br></body><html>";

    static {
        // import wizard attrs
        addSwaggerSelectionAttrs(CLASSNAME, "Connection", DIALOG_HANDLER);
        // The IRIS API attributes are registered after the catalog attributes; the wizard steps
        // are added last, once both sets exist.
        IRISAPIDataSource.addAPIAttrs(CLASSNAME, "Integration Definitions.Connection", DIALOG_HANDLER);
        addWizardSteps(CLASSNAME);
    }

    /**
     * Each setter takes a parallel array where index 0 is the service catalog and index 1 is the
     * service list, so every array must hold exactly two entries in that order.
     */
    static void addSwaggerSelectionAttrs(String p_className, String p_tabName, String p_dialogHandler) {
        setRequiredAttributesNames(p_className, new String[] {ATTR_SERVICE_CATALOG, ATTR_SWAGGER_LIST});
        setRequiredAttributesLabel(p_className, new String[] {"Service Catalog", "Service List"});
        setRequiredAttributesHelpText(p_className, new String[] {"Please select your API service catalog, this can be a file or a direct URL",
                "Please choose the service you would like to read from"});
        setRequiredAttributesComponentType(p_className, new String[] {"javax.swing.JFileChooser", "javax.swing.JComboBox"});
        // The file chooser gets a pipe-delimited configuration string, while the list starts with
        // an empty value.
        setRequiredAttributesComponentValue(p_className, new Object[] {"Choose API Service Catalog|FILES_ONLY|json|JSON File|Select|" +
                "Project dir", ""});
        // Only the catalog is mandatory, so the wizard can proceed with no service picked from the
        // list.
        setRequiredAttributesManadatory(p_className, new boolean[] {true, false});
        setRequiredAttributesEntityDependence(p_className, new Class[] {null, null});
        setRequiredAttributesListener(p_className, new boolean[] {true, true});
        setRequiredGenericDialogHandler(p_className, new String[] {p_dialogHandler, p_dialogHandler});
        setRequiredAttributesTab(p_className, new String[] {p_tabName, p_tabName});
        setRequiredAttributesDefaultValues(p_className, new String[] {"", ""});
    }

    // ---------------------------------------- End Wizard Required Attributes ----------------------------------------

    /** Create a new wizard for the given parent frame and context. */

    public IRISAPIImportWizard(final JFrame p_parentFrame, final FormContext p_context) {
        super(p_parentFrame, p_context);
        // Skips a second rewrite of attributes that have already been adjusted.
        if (!getModifiedAttributes())
            modifyAttributes();
    }

    /** Create a new wizard for the given parent frame and context. */
    public IRISAPIImportWizard(final JFrame p_parentFrame, final FormContext p_context, final boolean p_modal) {
        super(p_parentFrame, p_context, p_modal);
        if (!getModifiedAttributes())
            modifyAttributes();
    }

    @Override
    protected String getImportWizardTitle() {
        return (TITLE);
    }

    @Override
    protected String getImportUpdateWizardTitle() {
        return (UPDATE_TITLE);
    }

    @Override
    protected void modifyAttributes() {
        // The parent must register its attributes first, because every change below looks them up
        // by name.
        super.modifyAttributes();
        super.changeRequiredAttributesLabelForAttribute("DataSourceSubTab", "IRIS API Data Source Properties");
        super.changeRequiredAttributesUsageForAttribute("EndPointURL", 16);
        // Moving APIHost and then APIBasePath in front of Engine leaves the order APIHost,
        // APIBasePath, Engine.
        super.moveAttributeBefore("APIHost", "Engine");
        super.moveAttributeBefore("APIBasePath", "Engine");
        super.changeRequiredAttributesComponentValueForAttribute("Engine", IRISAPIDataSource.getModifiedEngineList(this));
        super.changeRequiredAttributesDefaultValueForAttribute("Engine", "IRIS API Engine");
        // TITLE fills both placeholders, once as the bold heading and once inside the sentence.
        super.changeRequiredAttributesLabelForAttribute("WelcomeNote", String.format("<html><body style='width: 400px'><b> %s </b><br><br><br>" +
                "The %s allows you to create Lists, Custom Data Types, Data Items, Data Groups, Processes, Phases, Questions and Integration mappings " +
                "based on the definition found within the swagger document.<br><br>" +
                "This wizard guides you through the steps to configure the project generation.<br></body><html>",
                TITLE, TITLE));
        super.changeRequiredAttributesLabelForAttribute("ConnectionInfo", CONNECTION_INFO_TXT);

        // The display name is read from the context, so the label and the chooser caption follow
        // whatever name IRISAPIDataSource has there.
        String classDisplayName = RequiredAttributes.getClassDisplayName(IRISAPIDataSource.class, getContext());
        super.changeRequiredAttributesLabelForAttribute("SwaggerSource", classDisplayName);
        super.changeRequiredAttributesComponentValueForAttribute("SwaggerSource", classDisplayName +
                " Chooser|2|true|false|" + IRISAPIDataSource.class.getName());
        super.changeRequiredAttributesEntityDependenceForAttribute("SwaggerSource", new Class[] {IRISAPIDataSource.class});
        // Reads the parent's pipe-separated SourceType options so the catalog choice is appended
        // to them rather than replacing them.
        int attrIndex = getAttributeIndex("SourceType");
        String sourceTypeValues = (String) super.getAttributeComponentValue(attrIndex);
        // For example, existing options "A|B" become "A|B|Use Service Catalog".
        super.changeRequiredAttributesComponentValueForAttribute("SourceType", sourceTypeValues + "|" + SOURCE_TYPE_SERVICE_CATALOG);
        super.changeRequiredAttributesGenericDialogHandlerForAttribute("SourceType", DIALOG_HANDLER);
        // The catalog is moved first and then the list, so both end up in front of SwaggerDocument
        // with the catalog above the list.
        super.moveAttributeBefore(ATTR_SERVICE_CATALOG, "SwaggerDocument");
        super.moveAttributeBefore(ATTR_SWAGGER_LIST, "SwaggerDocument");

        // New defaults are "Y" for publishing as a component, reusing the model and lowercasing
        // first letters, and "N" for process, tag and path generation.
        super.changeRequiredAttributesDefaultValueForAttribute("PublishAsComponent", "Y");

        super.changeRequiredAttributesDefaultValueForAttribute("GenProcess", "N");
        super.changeRequiredAttributesDefaultValueForAttribute("ReuseModel", "Y");
        super.changeRequiredAttributesDefaultValueForAttribute("GenerateForTags", "N");
        super.changeRequiredAttributesDefaultValueForAttribute("GenerateForPaths", "N");
        super.changeRequiredAttributesDefaultValueForAttribute("LowerCaseFirstLetter", "Y");
    }

    @Override
    protected ImportFromSwagger getNewImporter(String p_swaggerDoc) {
        // The parent calls this to build its importer, so the parsing used here is the IRIS
        // variant.
        return new ImportFromIRISAPI(p_swaggerDoc);
    }

    @Override
    protected boolean goForwardsFromImportDetails() {
        // The parent's validation decides whether to move forward; the code below only pre-fills
        // fields and returns that result unchanged.
        boolean goForwards = super.goForwardsFromImportDetails();
        boolean genIntegration = GenericDialogHelper.getBooleanFieldValue(this, "GenIntgr");
        // Runs only for a new import with integration generation enabled, so an update leaves the
        // stored host and base path alone.
        if (genIntegration && !this.isUpdateImport()) {
            // if integration then try to set the api host and base path from the swagger file where not already set
            ImportFromSwagger importer = getImporter();
            // The host and base path come from the importer that the parent has already built from
            // the Swagger document.
            GenericDialogHelper.setFieldValueIfEmpty(getContextObject(), this, "APIHost", importer.getAPIHost(true));
            GenericDialogHelper.setFieldValueIfEmpty(getContextObject(), this, "APIBasePath", importer.getAPIBasePath());
        }

        return goForwards;
    }

    @Override
    protected Map<String, Object> getImportAttributesForDataSource(JSONDataSource p_existingSource) {
        // The data source uses APIHost and APIBasePath in place of EndPointURL, so the parent's
        // endpoint entry is dropped and the two IRIS values are looked up for this source.
        Map<String, Object> importAttrs = super.getImportAttributesForDataSource(p_existingSource);
        // remove end point URL if present
        importAttrs.remove("EndPointURL");
        importAttrs.put("APIHost", getImportAttributeValueForDataSource(p_existingSource, "APIHost"));
        importAttrs.put("APIBasePath", getImportAttributeValueForDataSource(p_existingSource, "APIBasePath"));
        return importAttrs;
    }

    @Override
    protected SwaggerImportRecord getNewSwaggerImportRecord(FormContext p_context) {
        // Ensures the import is recorded with the IRIS record type rather than the parent's.
        return new IRISAPIImportRecord(p_context);
    }
}
