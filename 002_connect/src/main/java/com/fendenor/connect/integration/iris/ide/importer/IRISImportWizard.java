/*
 * Builds a multi-step Swing wizard that reads an EDMX entity model, from a local file or over
 * HTTP, lets the user choose entity sets with their actions plus generation options, and then
 * generates project items through ImportEDMX. The static block registers every field, tab and step
 * under CLASSNAME before any instance is built. goForwards validates the step being left and fills
 * the summary fields, displayNextStep skips steps that the chosen options make irrelevant, and
 * finish builds the import options and generates into the current project or into one library
 * project per entity set. The parsed model stays in the ImportEDMX instance between steps.
 */
package com.fendenor.connect.integration.iris.ide.importer;

import com.acquire.intelligentforms.ContextObject;
import com.acquire.intelligentforms.FormContext;
import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.entities.DataSource;
import com.acquire.intelligentforms.entities.DictionaryRoot;
import com.acquire.intelligentforms.entities.GenericAttributeNode;
import com.acquire.intelligentforms.entities.GenericEntity;
import com.acquire.intelligentforms.entities.GenericLeafNode;
import com.acquire.intelligentforms.entities.GenericNode;
import com.acquire.intelligentforms.entities.Project;
import com.acquire.intelligentforms.entities.Property;
import com.acquire.intelligentforms.entities.PropertyGroup;
import com.acquire.intelligentforms.entities.RootNode;
import com.acquire.intelligentforms.entities.TypeGroup;
import com.acquire.intelligentforms.entities.mapping.ImportRecordRoot;
import com.acquire.intelligentforms.ide.ConnectIDE;
import com.acquire.intelligentforms.ide.DataTypeValidator;
import com.acquire.intelligentforms.ide.IProjectBasedIDE;
import com.acquire.intelligentforms.ide.ProjectIDE;
import com.acquire.intelligentforms.ide.dialoghandlers.GenericDialogHelper;
import com.acquire.intelligentforms.ide.dialogs.GenericDialogSpecWizard;
import com.acquire.intelligentforms.ide.dialogs.OperationRequirementsDialog;
import com.acquire.intelligentforms.ide.enterprise.EnterpriseConnection;
import com.acquire.intelligentforms.ide.mappingeditor.util.WSDLImportData;
import com.acquire.intelligentforms.serialiser.xmlserialiser.XmlSerialiser;
import com.acquire.intelligentforms.util.HttpUtils;
import com.acquire.log.UxpLoggerFactory;
import com.acquire.util.ConvertUtility;
import com.acquire.util.FileUtility;
import com.acquire.util.GuiUtility;
import com.acquire.util.IndexList;
import com.acquire.util.StringUtils;
import com.fendenor.connect.integration.iris.rules.InvokeIRISRule;
import com.fendenor.connect.integration.iris.rules.ODataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.NameNotFoundException;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.text.JTextComponent;

import org.odata4j.edm.EdmDataServices;
import org.odata4j.edm.EdmEntitySet;
import org.odata4j.edm.EdmSchema;
import org.slf4j.Logger;

/**
 * Wizard dialog whose layout is declared statically through the inherited registration calls and
 * whose behaviour lives in the step callbacks further down. Two instance fields carry state across
 * steps: the EDMX importer, created when the EDMX step is left, and the existing OData source
 * chosen there, which is null when a new source is being created.
 */
public class IRISImportWizard extends GenericDialogSpecWizard
{
    /**
     * Receives the exceptions behind the generic error dialogs in goForwards and finish, plus
     * failures to find a data store parent during the enterprise checks and failures to read or
     * save library project files.
     */
    private static final Logger LOG = UxpLoggerFactory.getLogger(IRISImportWizard.class);

    /** The serialVersionUID. */
    private static final long serialVersionUID = 1L;

    /**
     * Key under which the whole dialog specification is registered; every registration call,
     * setGenericDialogHandler, setHelpFile and showDialog pass it, and getClassIdentifier returns
     * it.
     */
    public static final String CLASSNAME = "Import IRIS Wizard";

    /**
     * Step names are compared with the names passed into goForwards, displayNextStep and
     * nowDisplayingStep, so each must stay identical to its entry in setWizardAttributesStepNames
     * or the matching branch silently stops running.
     */
    public static final String STEP_WELCOME = "Welcome";

    public static final String STEP_EDMX = "EDMX Definition";

    public static final String STEP_ENTITY_SET = "Details of the Required Entities";

    public static final String STEP_GENERATION = "Generation Options";

    public static final String STEP_IMPORT_DETAILS = "Import Details";

    public static final String STEP_INTEGRATION = "Integration Definitions";

    public static final String STEP_DATA_STORE = "Data Store Definitions";

    public static final String STEP_TYPES = "Type Definitions";

    public static final String STEP_SUMMARY = "Wizard Summary";

    public static final String STEP_RULE_DEFINITIONS = "Rule Definition";

    /**
     * Tab names group the registered fields; each field's entry in a tab array must name one of
     * these, and setRequiredTabNames plus setWizardAttributesStepTabs tie the tabs to steps.
     */
    public static final String TAB_EDMX = "IRIS Model";

    public static final String TAB_ENTITY_SET = "Entity Set";

    public static final String TAB_OPTIONS = "Options";

    public static final String TAB_IMPORT_DETAILS = "Import Details";

    public static final String TAB_INTEGRATION = "Integration Definitions";

    public static final String TAB_DATA_STORE = "Data Store Definitions";

    public static final String TAB_TYPES = "Type Definitions";

    public static final String TAB_SUMMARY = "General";

    public static final String TAB_INTEGRATION_SUMMARY = "Integration";

    public static final String TAB_DATA_STORE_SUMMARY = "Data Store";

    public static final String TAB_TYPES_SUMMARY = "Types";

    public static final String TAB_RULE_DEFINITIONS = "Rule Definitions";

    /**
     * Attribute names are the keys GenericDialogHelper uses to read, write and show fields and
     * getDisplayComponent uses to fetch components, so a rename must be applied to the
     * registration arrays and to every lookup at once.
     */
    public static final String ATTR_EDMX_FILE_NAME = "EDMXFileName";

    public static final String ATTR_SOURCE_TYPE = "SourceType";

    public static final String ATTR_ODATA_SOURCE = "ODataSource";

    /**
     * Prefix for the credential fields on the EDMX tab, keeping them apart from the unprefixed
     * credential fields that the integration tab registers for a new source; goForwards reads the
     * prefixed values and copies them to the unprefixed fields when a new source is being created.
     */
    public static final String GEN_ODATA_AUTH_ATTR_PREFIX = "GEN_";

    /**
     * Field rendered by IRISServiceTable; goForwards and finish cast its display component to that
     * class to fill the table and read back the selected entity sets with their actions.
     */
    public static final String ATTR_REQUIRED_ENTITY_SETS = "RequiredEntitySets";

    public static final String ATTR_SEL_ALL_BUTTON = "SelectAllEntitySets";

    public static final String ATTR_UNSEL_ALL_BUTTON = "UnSelectAllEntitySets";

    /**
     * Warning label shown only when some entity set offers every IRISAction; goForwards hides it
     * before each scan of a freshly read model.
     */
    public static final String ATTR_ATYPICAL_ENTITY_SET = "AtypicalEntitySet";

    /**
     * Summary attributes mirror wizard inputs on the summary tabs; goForwards writes them and
     * toggles their visibility, but nothing in this class reads them back, so generation always
     * takes its values from the original fields.
     */
    public static final String ATTR_REQUIRED_ENTITY_SETS_SUMMARY = "RequiredEntitySetsSmry";

    public static final String ATTR_GENERATE_LISTS = "GenerateLists";

    public static final String ATTR_GENERATE_CUSTOM_TYPES = "GenerateCustomTypes";

    public static final String ATTR_GENERATE_STRUCTURES = "GenerateStructures";

    public static final String ATTR_GENERATE_DATA_STORE = "GenerateDataStore";

    public static final String ATTR_GENERATE_INTEGRATION = "GenerateIntegration";

    public static final String ATTR_GENERATE_PROCESS = "GenerateProcess";

    /**
     * When checked, finish writes one library project per selected entity set under the component
     * base location instead of generating into the open project.
     */
    public static final String ATTR_GENERATE_AS_COMPONENTS = "GenerateSeperateComponents";

    public static final String ATTR_GENERATE_PRESENTATION = "GeneratePresentation";

    public static final String ATTR_GENERATE_LISTS_SUMMARY = "GenerateListsSmry";

    public static final String ATTR_GENERATE_CUSTOM_TYPES_SUMMARY = "GenerateCustomTypesSmry";

    public static final String ATTR_GENERATE_STRUCTURES_SUMMARY = "GenerateStructuresSmry";

    public static final String ATTR_GENERATE_DATA_STORE_SUMMARY = "GenerateDataStoreSmry";

    public static final String ATTR_GENERATE_INTEGRATION_SUMMARY = "GenerateIntegrationSmry";

    public static final String ATTR_GENERATE_PROCESS_SUMMARY = "GenerateProcessSmry";

    public static final String ATTR_GENERATE_AS_COMPONENTS_SUMMARY = "GenerateSeperateComponentsSmry";

    /**
     * Filled in by goForwards from the first EDMX schema namespace when the generation step is
     * left, and checked for uniqueness against existing import records when the import details
     * step is left.
     */
    public static final String ATTR_IMPORT_NAME = "ImportName";

    public static final String ATTR_IMPORT_COMMENT = "ImportComment";

    public static final String ATTR_COMPONENT_BASE_LOCATION = "ComponentBaseLocation";  //Extra component based option - this is not passed to import object.

    public static final String ATTR_IMPORT_NAME_SUMMARY = "ImportNameSmry";

    public static final String ATTR_COMPONENT_BASE_LOCATION_SUMMARY = "ComponentBaseLocationSmry";

    public static final String ATTR_INTEGRATION_LABEL = "IntegrationDefLabel";

    public static final String ATTR_SOURCE_NAME = "SourceName";

    public static final String ATTR_SOURCE_NAME_SUMMARY = "SourceNameSmry";

    public static final String ATTR_INTERFACE_NAME_SUMMARY = "InterfaceNameSmry";

    public static final String ATTR_DATA_STORE_LABEL = "DataStoreDefLabel";

    /**
     * Name of the parent data group; an empty value means the dictionary root, and otherwise the
     * group and each of its ancestors must be single instance groups.
     */
    public static final String ATTR_DATA_STORE_PARENT = "DataStoreParent";

    public static final String ATTR_GENERATE_NEW_DATA_GROUP = "GenerateNewDataGroup";

    public static final String ATTR_DATA_GROUP_NAME = "DataGroupName";

    public static final String ATTR_DATA_STORE_PARENT_SUMMARY = "DataStoreParentSmry";

    public static final String ATTR_GENERATE_NEW_DATA_GROUP_SUMMARY = "GenNewDataGroupSmry";

    public static final String ATTR_DATA_GROUP_NAME_SUMMARY = "DataGroupNameSmry";

    public static final String ATTR_TYPES_LABEL = "TypesDefLabel";

    /**
     * Type and list parents are resolved to nodes through WSDLImportData.getTypeParent and
     * getListParent; when the resolved node is a RootNode, category names are also checked against
     * every TypeGroup in the context.
     */
    public static final String ATTR_TYPE_PARENT = "TypeParent";

    public static final String ATTR_USE_TYPE_CATEGORY = "UseTypeCategory";

    public static final String ATTR_TYPE_CATEGORY_NAME = "TypeCategoryName";

    public static final String ATTR_TYPE_PARENT_SUMMARY = "TypeParentSmry";

    public static final String ATTR_TYPE_CATEGORY_NAME_SUMMARY = "TypeCategoryNameSmry";

    public static final String ATTR_USE_TYPE_CATEGORY_SUMMARY = "UseTypeCategorySmry";

    public static final String ATTR_LIST_PARENT = "ListParent";

    public static final String ATTR_USE_LIST_CATEGORY = "UseCategoryName";

    public static final String ATTR_LIST_CATEGORY_NAME = "ListCategoryName";

    public static final String ATTR_LIST_PARENT_SUMMARY = "ListParentSmry";

    public static final String ATTR_USE_LIST_CATEGORY_SUMMARY = "UseListCategorySmry";

    public static final String ATTR_LIST_CATEGORY_NAME_SUMMARY = "ListCategoryNameSmry";

    /**
     * Option labels of the source-option ButtonGroup; goForwards compares the selected value with
     * SOURCE_TYPE_NEW only, so any other value, including an empty one, is handled as an existing
     * source.
     */
    public static final String SOURCE_TYPE_NEW = "Create New Source";

    public static final String SOURCE_TYPE_EXISTING = "Use Existing Source";

    /**
     * Only takes effect when data store generation is on; finish forces the flag to false
     * otherwise.
     */
    public static final String ATTR_USE_AUTO_T24TYPES = "UseAutoT24Types";

    public static final String ATTR_USE_AUTO_T24TYPES_SUMMARY = "UseAutoT24TypesSmry";

    /**
     * Field names whose values finish copies into the attribute map for a new ODataSource; values
     * are read by name, so each entry must match a field name in this dialog, and empty values are
     * left out of the map.
     */
    private static final String[] ODATA_SOURCE_ATTRS = new String[] {
            "ODataEngine",
            "ODataCustomEngineClass",
            "AuthUserName",
            "AuthPassword",
            "ServiceRootUri",
            "ConnectionTimeout",
            "ConnectionAttemtps",
            "SocketTimeout",
            "HttpHeaderNames",
            "HttpHeaderValues",
            "CharacterEncoding",
            "CustomEncoding"	,
            };

    /**
     * Fully qualified name of the dialog handler class, given both to setGenericDialogHandler in
     * the static block and to InvokeIRISRule.addResponseAttributes for the rule definitions tab.
     */
    private static final String DIALOG_HANDLER = "com.fendenor.connect.integration.iris.ide.importer.IRISImportWizardDialogHandler";

    /**
     * adds the sub attributes required for the welcome section of the wizard to the dialog specification
     */
    private static void addWelcomeAttrs()
    {
        // Welcome tab
        setRequiredAttributesNames(CLASSNAME, new String[] { "WelcomeNote" });
        // Each registration call takes a parallel array: entry i of the label, help, component
        // type, component value, mandatory, dependence, listener, tab and default arrays all
        // describe the attribute at entry i of the names array, so adding a field means adding one
        // entry to every array of its section.
        setRequiredAttributesLabel(CLASSNAME, new String[] { "<HTML><HEAD/><BODY>"
                + "<b>IRIS Import Wizard</b>"
                + "<br><br><br>"
                + "The IRIS Import Wizard allows you to create Lists,"
                + "<br>Custom Data Types, Data Items, Data Groups, Processes, Phases,"
                + "<br>Questions and Integration mappings based on the definition"
                + "<br>held in a Entity Data Model eXtension (EDMX) file."
                + "<br>The EDMX file describes the the Data Schema required to call the IRIS services."
                + "<br><br>This wizard guides you through the steps to configure the project"
                + "<br>generation."
                + "<br></BODY></HTML>" });
        setRequiredAttributesHelpText(CLASSNAME, new String[] { "" });

        // The welcome note is a display-only label, so it is not mandatory, has no entity
        // dependence, no listener and an empty default.
        setRequiredAttributesComponentType(CLASSNAME, new String[] { "javax.swing.JLabel" });
        setRequiredAttributesComponentValue(CLASSNAME, new Object[] { "" });
        setRequiredAttributesManadatory(CLASSNAME, new boolean[] { false });

        setRequiredAttributesEntityDependence(CLASSNAME, new Class[] { null });

        setRequiredAttributesListener(CLASSNAME, new boolean[] { false });
        // 'Welcome' is written as a literal here and in addWizardAttributes because no TAB_
        // constant exists for it; all these spellings must stay equal.
        setRequiredAttributesTab(CLASSNAME, new String[] { "Welcome" });
        setRequiredAttributesDefaultValues(CLASSNAME, new String[] { "" });
    }

    /**
     * adds the sub attributes required for the EDMX selection section of the wizard to the dialog specification
     */
    private static void addEDMXSelectionAttrs()
    {
        // EDMX File selection tab
        setRequiredAttributesNames(CLASSNAME, new String[] { ATTR_SOURCE_TYPE, ATTR_ODATA_SOURCE, ATTR_EDMX_FILE_NAME });
        // Three fields: the new-or-existing choice, a chooser of existing OData sources and the
        // EDMX file picker; goForwards reads either the picked file name or the chosen source's
        // EDMX file name depending on the choice.
        setRequiredAttributesLabel(CLASSNAME, new String[] {
                "Source Option",
                "OData Source",
                "EDMX File Name"
        });
        setRequiredAttributesHelpText(CLASSNAME, new String[] {
                "Do you have an existing OData source, or do you want to create one?",
                "Please select your existing OData Source",
                "Please select the EDMX file that you want to generate your project from" });

        setRequiredAttributesComponentType(CLASSNAME, new String[] {
                "javax.swing.ButtonGroup",
                "com.acquire.intelligentforms.ide.mappingeditor.DataMappingChooser",
                "javax.swing.JFileChooser" });
        // The ButtonGroup value lists its options separated by a vertical bar, existing before
        // new; the other two strings configure the source chooser, which names ODataSource as its
        // class, and the file chooser, whose value string names the edmx extension.
        setRequiredAttributesComponentValue(CLASSNAME, new Object[] {
                "" + SOURCE_TYPE_EXISTING + "|" + SOURCE_TYPE_NEW,
                "OData Source Chooser|2|true|false|com.fendenor.connect.integration.iris.rules.ODataSource",
                "Choose EDMX File|" + "FILES_ONLY|edmx|EDMX File|Select|Project dir" });
        setRequiredAttributesManadatory(CLASSNAME, new boolean[] { true, true, true });

        // Only the source chooser depends on an entity class, ODataSource, the same class named at
        // the end of its value string.
        setRequiredAttributesEntityDependence(CLASSNAME, new Class[] { null, ODataSource.class, null });

        setRequiredAttributesListener(CLASSNAME, new boolean[] { true, true, false });
        setRequiredAttributesTab(CLASSNAME, new String[] { TAB_EDMX, TAB_EDMX, TAB_EDMX });
        // Defaults to creating a new source, so an untouched first run goes through the file-name
        // branch of goForwards.
        setRequiredAttributesDefaultValues(CLASSNAME, new String[] {
                SOURCE_TYPE_NEW,
                "",
                "" });

        // Adds one explanatory label to the EDMX tab through the single-attribute registration
        // instead of the parallel arrays used elsewhere in this method.
        GenericAttributeNode
            .addRequiredAttribute(CLASSNAME,
                    "EdmxAuthLabel",
                    "<html>If you want to connect directly to an IRIS service over HTTP, for example<br><b>http://iris-service.example/TCMBCommon-iris/TcmbCommon.svc/$metadata</b><br>you may require authentication. Please supply this here.</html>",
                    null,
                    "com.acquire.util.ui.swing.JHTMLCopyableLabel",
                    null,
                    false,
                    null,
                    TAB_EDMX,
                    false,
                    null,
                    null);

        // Registers the credential fields with the GEN_ prefix on the EDMX tab; goForwards reads
        // GEN_AuthUserName and GEN_AuthPassword when the file name starts with http.
        ODataSource.addODataAuthenticationAttributes(CLASSNAME, GEN_ODATA_AUTH_ATTR_PREFIX, TAB_EDMX);
    }

    /**
     * adds the sub attributes required for the entity set selection section of the wizard to the dialog specification
     */
    private static void addEntitySetAttrs()
    {
        // Entity set selection tab
        setRequiredAttributesNames(CLASSNAME, new String[] {
                "RequiredOperationsNote",
                ATTR_REQUIRED_ENTITY_SETS,
                ATTR_SEL_ALL_BUTTON,
                ATTR_UNSEL_ALL_BUTTON,
                ATTR_ATYPICAL_ENTITY_SET });
        // The note, the selection table, two buttons and the atypical warning share the entity set
        // tab; of these only the table is mandatory.
        setRequiredAttributesLabel(CLASSNAME, new String[] {
                "<html>" + "Please select the required entity sets from the list of available ones found in the specified EDMX file."
                        + "</html>",
                "Required Entity Sets",
                "",
                "",
                "" });
        setRequiredAttributesHelpText(CLASSNAME, new String[] {
                "",
                "Select the operations that you wish to use",
                "Select all operations",
                "Unselect all operations",
                "Check the actions allowed for entity sets highlighted in red." });

        // The table class is named through its own class object, so a rename keeps this
        // registration and the casts in goForwards and finish in step.
        setRequiredAttributesComponentType(CLASSNAME, new String[] {
                "javax.swing.JLabel",
                IRISServiceTable.class.getName(),
                "javax.swing.JButton",
                "javax.swing.JButton",
                "javax.swing.JLabel"
        });

        // The last value is the atypical warning text; goForwards shows this label and attaches a
        // warning icon to it when an entity set offers every action.
        setRequiredAttributesComponentValue(CLASSNAME, new Object[] {
                "",
                "",
                "TEXT^Select All",
                "TEXT^UnSelect All",
                "<html>The entity sets highlighted in red above have an atypical structure and are allowed to use all existing actions.<br> Please ensure you select valid actions for their generation.</html>" });
        setRequiredAttributesManadatory(CLASSNAME, new boolean[] { false, true, false, false, false });

        setRequiredAttributesEntityDependence(CLASSNAME, new Class[] { null, null, null, null, null });

        // Only the Select All and UnSelect All buttons are flagged for listeners; nothing in this
        // class handles their clicks.
        setRequiredAttributesListener(CLASSNAME, new boolean[] { false, false, true, true, false });
        setRequiredAttributesTab(CLASSNAME, new String[] { TAB_ENTITY_SET, TAB_ENTITY_SET, TAB_ENTITY_SET, TAB_ENTITY_SET,
            TAB_ENTITY_SET });
        setRequiredAttributesDefaultValues(CLASSNAME, new String[] { "", "", "", "", "" });

        // One entry per attribute in the same order as the names array; the two buttons are the
        // only entries that are not -1.
        setRequiredAttributesDisplayOnNewLine(CLASSNAME, new int[] {
                -1,
                -1,
                2,
                1,
                -1 });
    }

    /**
     * adds the sub attributes required for the generation section of the wizard to the dialog specification
     */
    private static void addGenerationAttrs()
    {
        // Generation options
        setRequiredAttributesNames(CLASSNAME,
                new String[] {
                        "GenerationNote",
                        ATTR_GENERATE_LISTS,
                        ATTR_GENERATE_CUSTOM_TYPES,
                        ATTR_GENERATE_STRUCTURES,
                        ATTR_GENERATE_DATA_STORE,
                        ATTR_GENERATE_INTEGRATION,
                        ATTR_GENERATE_PROCESS,
                        ATTR_GENERATE_PRESENTATION,
                        ATTR_GENERATE_AS_COMPONENTS });
        // A note followed by eight checkboxes; their defaults are set at the end of this method
        // and their values are read through getGenerationOption.
        setRequiredAttributesLabel(
                CLASSNAME,
                new String[] {
                        "Please select the Fendenor UXP items to be generated:",
                        "Generate Lists",
                        "Generate Custom Data Types",
                        "Generate Data Structures",
                        "Generate Data Store Items",
                        "Generate Integration Items",
                        "Generate Process Items",
                        "Generate Presentation",
                        "Generate as separate Rules Only Components" });
        setRequiredAttributesHelpText(
                CLASSNAME,
                new String[] {
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        "Do want to generate a separate library file for each OData Entity Set? "
                         + "This will generate a separate component for each required action." });

        setRequiredAttributesComponentType(CLASSNAME,
                new String[] {
                        "javax.swing.JLabel",
                        "com.acquire.util.FocusCheckbox",
                        "com.acquire.util.FocusCheckbox",
                        "com.acquire.util.FocusCheckbox",
                        "com.acquire.util.FocusCheckbox",
                        "com.acquire.util.FocusCheckbox",
                        "com.acquire.util.FocusCheckbox",
                        "com.acquire.util.FocusCheckbox",
                        "com.acquire.util.FocusCheckbox" });
        setRequiredAttributesComponentValue(CLASSNAME,
                new Object[] {
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        "" });
        setRequiredAttributesManadatory(CLASSNAME,
                new boolean[] { false, false, false, false, false, false, false, false, false });

        setRequiredAttributesEntityDependence(CLASSNAME,
                new Class[] { null, null, null, null, null, null, null, null, null });

        // Listeners are flagged only for the data store, process and separate-components
        // checkboxes, the fifth, seventh and ninth entries.
        setRequiredAttributesListener(CLASSNAME,
                new boolean[] { false, false, false, false, true, false, true, false, true });
        setRequiredAttributesTab(CLASSNAME,
                new String[] {
                        TAB_OPTIONS,
                        TAB_OPTIONS,
                        TAB_OPTIONS,
                        TAB_OPTIONS,
                        TAB_OPTIONS,
                        TAB_OPTIONS,
                        TAB_OPTIONS,
                        TAB_OPTIONS,
                        TAB_OPTIONS });
        // Defaults: lists, custom types, structures and separate components off ('N'); data store,
        // integration, process and presentation on ('Y'). With these defaults the at-least-one
        // check on leaving the generation step passes without any change.
        setRequiredAttributesDefaultValues(CLASSNAME,
                new String[] {
                        "",
                        "N",
                        "N",
                        "N",
                        "Y",
                        "Y",
                        "Y",
                        "Y",
                        "N" });
    }

    /**
     * adds the subattributes required for the import details section of the wizard to the dialog specification
     */
    private static void addImportAttrs()
    {
        // Import record details
        setRequiredAttributesNames(CLASSNAME, new String[] { ATTR_IMPORT_NAME, ATTR_IMPORT_COMMENT, ATTR_COMPONENT_BASE_LOCATION });
        // Only the import name is mandatory; the base location is shown only when separate
        // components are chosen, as goForwards decides on leaving the generation step.
        setRequiredAttributesLabel(CLASSNAME, new String[] {
                "Import Name",
                "Comment",
                "Component Base Location"
        });
        setRequiredAttributesHelpText(CLASSNAME, new String[] {
                "The name for this import that will appear in the import record list",
                "",
                "The location to create/update the individual library component projects" });

        setRequiredAttributesComponentType(CLASSNAME, new String[] {
                "com.acquire.util.ui.swing.JTextFieldEx",
                "javax.swing.JTextArea",
                "javax.swing.JFileChooser"
        });
        // The base location picker's value string selects directories only; finish adds a trailing
        // slash to the chosen path and creates the directory before writing library projects.
        setRequiredAttributesComponentValue(CLASSNAME, new Object[] {
                "IDENTIFIER_CHARS",
                "",
                "Select a folder|DIRECTORIES_ONLY|*|Select|Choose Directory" });
        setRequiredAttributesManadatory(CLASSNAME, new boolean[] { true, false, false });

        setRequiredAttributesEntityDependence(CLASSNAME, new Class[] { null, null, null });

        setRequiredAttributesListener(CLASSNAME, new boolean[] { false, false, false });
        setRequiredAttributesTab(CLASSNAME, new String[] { TAB_IMPORT_DETAILS, TAB_IMPORT_DETAILS, TAB_IMPORT_DETAILS });
        setRequiredAttributesDefaultValues(CLASSNAME, new String[] { "", "", "" });
    }

    /**
     * adds the sub attributes required for the types section of the wizard to the dialog specification
     */
    private static void addTypesAttrs()
    {
        // Lists and custom types each get a parent chooser, a new-category checkbox and a category
        // name; goForwards hides the pieces for any kind that is not being generated and validates
        // the names when the types step is left.
        setRequiredAttributesNames(CLASSNAME, new String[] {
                ATTR_TYPES_LABEL,
                ATTR_LIST_PARENT,
                ATTR_USE_LIST_CATEGORY,
                ATTR_LIST_CATEGORY_NAME,
                ATTR_TYPE_PARENT,
                ATTR_USE_TYPE_CATEGORY,
                ATTR_TYPE_CATEGORY_NAME });
        setRequiredAttributesLabel(
                CLASSNAME,
                new String[] {
                        "<html>"
                                + "Types may be generated directly into the specified parent or into a new category that will be created in the parent."
                                + "<br>" + "Please specify the parents for types and the category name if you wish a new category to be created."
                                + "<br>" + "</html>",
                        "Parent for lists",
                        "Generate lists into a new category",
                        "New List category name",
                        "Parent for custom types",
                        "Generate types into a new category",
                        "New Custom type category name" });
        setRequiredAttributesHelpText(CLASSNAME,
                new String[] {
                        "",
                        "The parent for the generated lists or for the newly create category",
                        "<html>"
                                + "Indicates whether a new category should be created to hold the generated lists."
                                + "<br>" + "If not selected then lists are generated directly into the parent." + "</html>",
                        "The name for the new category into which the IRIS List types will be generated",
                        "The parent for the generated custom types or for the newly created category.",
                        "<html>"
                                + "Indicates whether a new category should be created to hold the generated types."
                                + "<br>" + "If not selected then custom types are generated directly into the parent." + "</html>",
                        "The name for the new category into which the IRIS Custom data types will be generated" });

        setRequiredAttributesComponentType(CLASSNAME,
                new String[] {
                        "javax.swing.JLabel",
                        "com.acquire.intelligentforms.ide.datatypeseditor.DataTypeChooser",
                        "com.acquire.util.FocusCheckbox",
                        "com.acquire.util.ui.swing.JTextFieldEx",
                        "com.acquire.intelligentforms.ide.datatypeseditor.DataTypeChooser",
                        "com.acquire.util.FocusCheckbox",
                        "com.acquire.util.ui.swing.JTextFieldEx"
                });
        // The parent choosers accept the lists root or the data types root respectively, or a
        // TypeGroup, as named in each value string.
        setRequiredAttributesComponentValue(
                CLASSNAME,
                new Object[] {
                        "",
                        "List Category Chooser|-1|false|false|com.acquire.intelligentforms.entities.root.ListsRoot,com.acquire.intelligentforms.entities.TypeGroup",
                        "",
                        "IDENTIFIER_CHARS",
                        "Custom Type Category Chooser|-1|false|false|com.acquire.intelligentforms.entities.root.DataTypesRoot,com.acquire.intelligentforms.entities.TypeGroup",
                        "",
                        "IDENTIFIER_CHARS" });
        // Both parents and both category names are mandatory; each category name is shown only
        // when its kind is generated and its checkbox ticked.
        setRequiredAttributesManadatory(CLASSNAME, new boolean[] { false, true, false, true, true, false, true });

        setRequiredAttributesEntityDependence(CLASSNAME, new Class[] { null, TypeGroup.class, null, null, TypeGroup.class, null, null });

        // Parent choosers and category checkboxes carry listeners; the label and the two name
        // fields do not.
        setRequiredAttributesListener(CLASSNAME, new boolean[] { false, true, true, false, true, true, false });
        setRequiredAttributesTab(CLASSNAME, new String[] { TAB_TYPES, TAB_TYPES, TAB_TYPES, TAB_TYPES, TAB_TYPES, TAB_TYPES, TAB_TYPES });
        setRequiredAttributesDefaultValues(CLASSNAME, new String[] { "", "", "", "", "", "", "" });

    }

    /**
     * adds the sub attributes required for the data store section of the wizard to the dialog specification
     */
    private static void addDataStoreAttrs()
    {
        // Data store fields: a parent group chooser, the new-group checkbox, the new group name
        // and the automatic type-processing checkbox; only the group name is mandatory, and it is
        // shown only for a new group.
        setRequiredAttributesNames(CLASSNAME, new String[] {
                ATTR_DATA_STORE_LABEL,
                ATTR_DATA_STORE_PARENT,
                ATTR_GENERATE_NEW_DATA_GROUP,
                ATTR_DATA_GROUP_NAME,
                ATTR_USE_AUTO_T24TYPES }); //Data Store section
        setRequiredAttributesLabel(
                CLASSNAME,
                new String[] {
                        "<html>"
                                + "Data store items are generated into a Data Group specific to the IRIS service.<br>"
                                + "<br>" + "Please specify the name for the generated Data Group and the parent"
                                + "<br>" + "Data Group into which you would like it to be generated."
                                + "<br>" + "</html>",
                        "Parent Data Group",
                        "Generate New Data Group",
                        "Generated Data Group Name",
                        "Automatically Process T24 Types" }); //Data Store section
        setRequiredAttributesHelpText(
                CLASSNAME,
                new String[] {
                        "",
                        "The parent data group in which the IRIS data group will be generated. Leave blank to generate in the data store root.",
                        "Do you want to generate a new top level data group?",
                        "The required name for the IRIS data group",
                        "Do you want to automatically process the T24 Multi Value and Sub Value Types. This will not generate the valuePosition/subValuePosition data items and instead automatically process them in the rule." });//Data Store section

        // The parent chooser is a PropertyChooser restricted to PropertyGroup, matching the entity
        // dependence declared below.
        setRequiredAttributesComponentType(
                CLASSNAME,
                new String[] {
                        "javax.swing.JLabel",
                        "com.acquire.intelligentforms.ide.dictionaryeditor.PropertyChooser",
                        "com.acquire.util.FocusCheckbox",
                        "com.acquire.util.ui.swing.JTextFieldEx",
                        "com.acquire.util.FocusCheckbox" });//Data Store section
        setRequiredAttributesComponentValue(
                CLASSNAME,
                new Object[] {
                        "",
                        "Data Group Chooser|-1|false|false|com.acquire.intelligentforms.entities.PropertyGroup",
                        "",
                        "IDENTIFIER_CHARS",
                        "" });//Data Store section
        setRequiredAttributesManadatory(CLASSNAME, new boolean[] { false, false, false, true, false });//Data Store section

        setRequiredAttributesEntityDependence(CLASSNAME, new Class[] { null, PropertyGroup.class, null, null, null });//Data Store section

        setRequiredAttributesListener(CLASSNAME, new boolean[] { false, false, true, false, false });//Data Store section
        setRequiredAttributesTab(CLASSNAME, new String[] { TAB_DATA_STORE, TAB_DATA_STORE, TAB_DATA_STORE, TAB_DATA_STORE,
            TAB_DATA_STORE }); //Data Store section
                    // The automatic type-processing option defaults to 'N'; the other fields start
                    // empty.
                    setRequiredAttributesDefaultValues(CLASSNAME, new String[] { "", "", "", "", "N" });//Data Store section
    }

    /**
     * adds the sub attributes required for the integration section of the wizard to the dialog specification
     */
    private static void addIntegrationAttrs()
    {
        // Integration tab: an explanatory label and the source name, followed by the OData source
        // property sub-tab registered below.
        setRequiredAttributesNames(CLASSNAME, new String[] { ATTR_INTEGRATION_LABEL, ATTR_SOURCE_NAME });//Integration Section
        setRequiredAttributesLabel(CLASSNAME, new String[] {
                "<html>" + "Please specify the name for the generated integration source.<br>" + "</html>",
                "Source Name" });//Integration Section
        setRequiredAttributesHelpText(CLASSNAME, new String[] { "", "The required name of the source" });//Integration Section

        setRequiredAttributesComponentType(CLASSNAME, new String[] {
                "javax.swing.JLabel",
                "com.acquire.util.ui.swing.JTextFieldEx" });//Integration Section
        setRequiredAttributesComponentValue(CLASSNAME, new Object[] { "", "" });//Integration Section
        setRequiredAttributesManadatory(CLASSNAME, new boolean[] { false, true });//Integration Section

        setRequiredAttributesEntityDependence(CLASSNAME, new Class[] { null, null });//Integration Section

        setRequiredAttributesListener(CLASSNAME, new boolean[] { false, false });//Integration Section
        setRequiredAttributesTab(CLASSNAME, new String[] { TAB_INTEGRATION, TAB_INTEGRATION });//Integration Section
        setRequiredAttributesDefaultValues(CLASSNAME, new String[] { "", "" });//Integration Section

        // Add the attributes for the ODataSource alone as a separate sub
        // tab to this tab
        GenericAttributeNode
            .addAttributeSubTab(
                    CLASSNAME,
                    "ODataSourceSubTab",
                    "OData Source Properties",
                    TAB_INTEGRATION,
                    "Connection|Http Headers|Advanced");

        // Sub-tab fields are placed by a tab path made of the parent tab name, a dot and a sub-tab
        // name, such as 'Integration Definitions.Connection', and the sub-tab names must match
        // those listed in the addAttributeSubTab call above.
        ODataSource.addODataEngineAttributes(CLASSNAME, TAB_INTEGRATION + ".Connection");
        // Unlike the EDMX tab, these credential fields have no prefix; they are the AuthUserName
        // and AuthPassword fields that goForwards pre-fills and finish copies into the new
        // source's attributes.
        ODataSource.addODataAuthenticationAttributes(CLASSNAME, null, TAB_INTEGRATION + ".Connection");
        ODataSource.addODataServiceAttributes(CLASSNAME, null, TAB_INTEGRATION + ".Connection");
        ODataSource.addEncodingAttributes(CLASSNAME, TAB_INTEGRATION + ".Connection");

        // Header fields go on their own sub-tab; ODATA_SOURCE_ATTRS lists HttpHeaderNames and
        // HttpHeaderValues, which finish reads by name.
        InvokeIRISRule.addHttpHeaderAttributes(CLASSNAME, TAB_INTEGRATION + ".Http Headers");
        ODataSource.addODataConnectionAttributes(CLASSNAME, TAB_INTEGRATION + ".Advanced");
    }

    /**
     * Delegates the whole rule definitions tab to InvokeIRISRule, which also receives the dialog
     * handler name. goForwards and finish refer to ResultsDataGroup, StoreCountValue,
     * ProcessMetadata, MapErrorsToDI and CountLocation by name, and none of these is registered
     * elsewhere in this class.
     */
    private static void addRuleDefinitionsAttrs()
    {
        InvokeIRISRule.addResponseAttributes(CLASSNAME, TAB_RULE_DEFINITIONS, DIALOG_HANDLER);
    }

    /**
     * adds the sub attributes required for the summary sections of the wizard to the dialog specification
     */
    private static void addSummaryAttrs()
    {
        // Four summary tabs are registered in the order general, types, data store, integration,
        // the same order as the tab list of the summary step.
        addMainSummaryAttrs();

        addTypeSummaryAttrs();

        addDataStoreSummaryAttrs();

        addIntegrationSummaryAttrs();
    }

    /**
     * adds the sub attributes required for the main summary section of the wizard to the dialog specification
     */
    private static void addMainSummaryAttrs()
    {
        // General summary: the import name label, the list of chosen entity sets and two
        // checkboxes reflecting process and separate-component generation.
        setRequiredAttributesNames(CLASSNAME, new String[] {
                "SummaryNote",
                ATTR_IMPORT_NAME_SUMMARY,
                ATTR_REQUIRED_ENTITY_SETS_SUMMARY,
                ATTR_GENERATE_PROCESS_SUMMARY,
                ATTR_GENERATE_AS_COMPONENTS_SUMMARY });//General Section
        setRequiredAttributesLabel(
                CLASSNAME,
                new String[] {
                        "Your project will be generated using the following options:",
                        "Import Name:",
                        "Chosen IRIS Services",
                        "Generate Process Items",
                        "Generate as separate Components" });//General Section
        setRequiredAttributesHelpText(
                CLASSNAME,
                new String[] {
                        "",
                        "",
                        "",
                        "",
                        "" }); //General Section

        // The entity set summary is a JList because goForwards casts its display component to
        // JList and installs a new model holding the selected entity set names.
        setRequiredAttributesComponentType(
                CLASSNAME,
                new String[] {
                        "javax.swing.JLabel",
                        "javax.swing.JLabel",
                        "javax.swing.JList",
                        "com.acquire.util.FocusCheckbox",
                        "com.acquire.util.FocusCheckbox" });//General Section
        setRequiredAttributesComponentValue(
                CLASSNAME,
                new Object[] {
                        "",
                        "_",
                        "EMPTY_LIST|5|TRUE|TRUE",
                        "",
                        "" });//General Section
        setRequiredAttributesManadatory(CLASSNAME, new boolean[] { false, false, false, false, false });//General Section

        setRequiredAttributesEntityDependence(CLASSNAME, new Class[] { null, null, null, null, null });//General Section

        setRequiredAttributesListener(CLASSNAME, new boolean[] { false, false, false, false, false });//General Section
        setRequiredAttributesTab(CLASSNAME, new String[] { TAB_SUMMARY, TAB_SUMMARY, TAB_SUMMARY, TAB_SUMMARY, TAB_SUMMARY });//General Section
        setRequiredAttributesDefaultValues(CLASSNAME, new String[] { "", "", "", "", "" });//General Section
    }

    /**
     * adds the sub attributes required for the types summary section of the wizard to the dialog specification
     */
    private static void addTypeSummaryAttrs()
    {
        // Nine summary fields for lists, custom types and structures; goForwards writes them when
        // the generation step and the types step are left.
        setRequiredAttributesNames(CLASSNAME, new String[] {
                ATTR_GENERATE_LISTS_SUMMARY,
                ATTR_LIST_PARENT_SUMMARY,
                ATTR_USE_LIST_CATEGORY_SUMMARY,
                ATTR_LIST_CATEGORY_NAME_SUMMARY,
                ATTR_GENERATE_CUSTOM_TYPES_SUMMARY,
                ATTR_TYPE_PARENT_SUMMARY,
                ATTR_USE_TYPE_CATEGORY_SUMMARY,
                ATTR_TYPE_CATEGORY_NAME_SUMMARY,
                ATTR_GENERATE_STRUCTURES_SUMMARY });
        setRequiredAttributesLabel(CLASSNAME,
                new String[] {
                        "Generate Lists",
                        "Lists Parent:",
                        "Generate Lists into a Category",
                        "New List Category Name:",
                        "Generate Custom Data Types",
                        "Custom Types Parent:",
                        "Generate Types into a Category",
                        "New Custom Type Category Name:",
                        "Generate Data Structures" });
        setRequiredAttributesHelpText(CLASSNAME, new String[] {
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "" }); //Types Section

        // Checkboxes reflect on/off options as 'Y' or 'N', while labels show parent and category
        // names.
        setRequiredAttributesComponentType(CLASSNAME, new String[] {
                "com.acquire.util.FocusCheckbox",
                "javax.swing.JLabel",
                "com.acquire.util.FocusCheckbox",
                "javax.swing.JLabel",
                "com.acquire.util.FocusCheckbox",
                "javax.swing.JLabel",
                "com.acquire.util.FocusCheckbox",
                "javax.swing.JLabel",
                "com.acquire.util.FocusCheckbox" });//Types Section
        setRequiredAttributesComponentValue(CLASSNAME,
                new Object[] {
                        "",
                        "_",
                        "",
                        "_",
                        "",
                        "_",
                        "",
                        "_",
                        "" });//Types Section
        setRequiredAttributesManadatory(CLASSNAME,
                new boolean[] { false, false, false, false, false, false, false, false, false });//Types Section

        setRequiredAttributesEntityDependence(CLASSNAME,
                new Class[] { null, null, null, null, null, null, null, null, null });//Types Section

        setRequiredAttributesListener(CLASSNAME,
                new boolean[] { false, false, false, false, false, false, false, false, false });//Types Section
        setRequiredAttributesTab(CLASSNAME,
                new String[] { TAB_TYPES_SUMMARY, TAB_TYPES_SUMMARY, TAB_TYPES_SUMMARY, TAB_TYPES_SUMMARY, TAB_TYPES_SUMMARY,
                    TAB_TYPES_SUMMARY, TAB_TYPES_SUMMARY, TAB_TYPES_SUMMARY, TAB_TYPES_SUMMARY });//Types Section
        setRequiredAttributesDefaultValues(CLASSNAME, new String[] { "", "", "", "", "", "", "", "", "" });//Types Section
    }

    /**
     * adds the sub attributes required for the data store summary section of the wizard to the dialog specification
     */
    private static void addDataStoreSummaryAttrs()
    {
        // Data store summary, filled when the generation step and the data store step are left.
        setRequiredAttributesNames(CLASSNAME, new String[] {
                ATTR_GENERATE_DATA_STORE_SUMMARY,
                ATTR_DATA_STORE_PARENT_SUMMARY,
                ATTR_GENERATE_NEW_DATA_GROUP_SUMMARY,
                ATTR_DATA_GROUP_NAME_SUMMARY,
                ATTR_USE_AUTO_T24TYPES_SUMMARY }); //Data Store Section
        setRequiredAttributesLabel(CLASSNAME, new String[] {
                "Generate Data Store Items",
                "Parent Data Group:",
                "Generate New Data Group",
                "Data Group Name:",
                "Automatically Process T24 Types" }); //Data Store Section
        setRequiredAttributesHelpText(CLASSNAME, new String[] {
                "",
                "",
                "",
                "",
                "" }); //Data Store Section

        setRequiredAttributesComponentType(CLASSNAME, new String[] {
                "com.acquire.util.FocusCheckbox",
                "javax.swing.JLabel",
                "com.acquire.util.FocusCheckbox",
                "javax.swing.JLabel",
                "com.acquire.util.FocusCheckbox" });//Data Store Section
        setRequiredAttributesComponentValue(CLASSNAME, new Object[] {
                "",
                "_",
                "",
                "_",
                "" });//Data Store Section
        setRequiredAttributesManadatory(CLASSNAME, new boolean[] { false, false, false, false, false });//Data Store Section

        setRequiredAttributesEntityDependence(CLASSNAME, new Class[] { null, null, null, null, null });//Data Store Section

        setRequiredAttributesListener(CLASSNAME, new boolean[] { false, false, false, false, false });//Data Store Section
        setRequiredAttributesTab(CLASSNAME, new String[] {
                TAB_DATA_STORE_SUMMARY,
                TAB_DATA_STORE_SUMMARY,
                TAB_DATA_STORE_SUMMARY,
                TAB_DATA_STORE_SUMMARY,
                TAB_DATA_STORE_SUMMARY });//Data Store Section
        setRequiredAttributesDefaultValues(CLASSNAME, new String[] { "", "", "", "", "" });//Data Store Section

    }

    /**
     * adds the sub attributes required for the integration summary section of the wizard to the dialog specification
     */
    private static void addIntegrationSummaryAttrs()
    {
        // Integration summary; the source name is filled only when a new source is being created.
        setRequiredAttributesNames(CLASSNAME, new String[] { ATTR_GENERATE_INTEGRATION_SUMMARY, ATTR_SOURCE_NAME_SUMMARY });//Integration Section
        setRequiredAttributesLabel(CLASSNAME, new String[] { "Generate Integration Items", "Source Name:", });//Integration Section
        setRequiredAttributesHelpText(CLASSNAME, new String[] { "", "" }); //Integration Section

        setRequiredAttributesComponentType(CLASSNAME, new String[] { "com.acquire.util.FocusCheckbox", "javax.swing.JLabel" });//Integration Section
        setRequiredAttributesComponentValue(CLASSNAME, new Object[] { "", "_" });//Integration Section
        setRequiredAttributesManadatory(CLASSNAME, new boolean[] { false, false });//Integration Section

        setRequiredAttributesEntityDependence(CLASSNAME, new Class[] { null, null });//Integration Section

        setRequiredAttributesListener(CLASSNAME, new boolean[] { false, false });//Integration Section
        setRequiredAttributesTab(CLASSNAME, new String[] { TAB_INTEGRATION_SUMMARY, TAB_INTEGRATION_SUMMARY });//Integration Section
        setRequiredAttributesDefaultValues(CLASSNAME, new String[] { "", "" });//Integration Section

    }

    /**
     * adds the required attribute names that have to be displayed in the dialog for the wizard to the dialog specification
     */
    private static void addWizardAttributes()
    {
        // All thirteen tab names, including the four summary tabs that share the final step.
        setRequiredTabNames(CLASSNAME, new String[] {
                "Welcome",
                TAB_EDMX,
                TAB_ENTITY_SET,
                TAB_OPTIONS,
                TAB_IMPORT_DETAILS,
                TAB_TYPES,
                TAB_DATA_STORE,
                TAB_INTEGRATION,
                TAB_RULE_DEFINITIONS,
                TAB_SUMMARY,
                TAB_TYPES_SUMMARY,
                TAB_DATA_STORE_SUMMARY,
                TAB_INTEGRATION_SUMMARY });
        // Ten steps in display order. Import details sits fifth, before types, data store,
        // integration and rule definitions, so the names it derives in goForwards pre-fill those
        // later steps, and displayFinishButton offers Finish from it onward.
        setWizardAttributesStepNames(CLASSNAME, new String[] {
                STEP_WELCOME,
                STEP_EDMX,
                STEP_ENTITY_SET,
                STEP_GENERATION,
                STEP_IMPORT_DETAILS,
                STEP_TYPES,
                STEP_DATA_STORE,
                STEP_INTEGRATION,
                STEP_RULE_DEFINITIONS,
                STEP_SUMMARY });
        setWizardAttributesStepDescriptions(CLASSNAME, new String[] { "", "", "", "", "", "", "", "", "", "" });
        // One tab array per step; the summary step holds four tabs, which nowDisplayingStep may
        // hide individually.
        setWizardAttributesStepTabs(CLASSNAME, new String[][] {
                { "Welcome" },
                { TAB_EDMX },
                { TAB_ENTITY_SET },
                { TAB_OPTIONS },
                { TAB_IMPORT_DETAILS },
                { TAB_TYPES },
                 { TAB_DATA_STORE },
                 { TAB_INTEGRATION },
                 { TAB_RULE_DEFINITIONS },
                 { TAB_SUMMARY, TAB_TYPES_SUMMARY, TAB_DATA_STORE_SUMMARY, TAB_INTEGRATION_SUMMARY } });
        // Only the welcome step has an image.
        setWizardAttributesStepImages(CLASSNAME, new String[] { "wizardpanel.jpg", "", "", "", "", "", "", "", "", "" });

    }

    /**
     * Runs once when the class is loaded, so the whole specification under CLASSNAME is registered
     * before any constructor or showDialog call can use it.
     */
    static
    {
        addWelcomeAttrs();
        addEDMXSelectionAttrs();
        addEntitySetAttrs();
        addGenerationAttrs();
        addTypesAttrs();
        addDataStoreAttrs();
        addIntegrationAttrs();
        addRuleDefinitionsAttrs();
        addImportAttrs();
        addSummaryAttrs();
        addWizardAttributes();

        // The handler and help page are registered after every field, tab and step exists.
        setGenericDialogHandler(CLASSNAME, DIALOG_HANDLER);
        setHelpFile(CLASSNAME, "16_integration/web/generate_web_service_interface.htm");
    }

    /**
     * Static accessor for the registration key, usable without an instance.
     */
    public static String getClassIdentifier()
    {
        return CLASSNAME;
    }

    /**
     * Created on the first exit from the EDMX step and reused for later reads; the generation step
     * reads its parsed model and generateODataProjectWithProgress runs performImport on it, so
     * both rely on the EDMX step having completed. closeDialog clears it.
     */
    private ImportEDMX m_edmxImporter = null;

    /**
     * Existing OData source chosen on the EDMX step, or null for a new source; null is what
     * enables integration generation, the integration step and the separate-components option.
     */
    private ODataSource m_source = null;

    /**
     * Both constructors only pass through to the superclass; the dialog layout comes from the
     * static block.
     */
    public IRISImportWizard(final JFrame p_frame, final FormContext p_formContext)
    {
        super(p_frame, p_formContext);
    }

    public IRISImportWizard(final JFrame p_parentFrame, final ContextObject p_context, final boolean p_modal)
    {
        super(p_parentFrame, p_context, p_modal);
    }

    /**
     * Opens the wizard registered under CLASSNAME, passing this instance; the remaining arguments
     * go through unchanged.
     */
    public boolean showDialog()
    {
        return super.showDialog(CLASSNAME, 3, null, this, null, true);
    }

    public boolean displayFinishButtonAlways()
    {
        return false;
    }

    @Override
    protected boolean displayFinishButton()
    {
        // Step indexes follow setWizardAttributesStepNames: welcome 0, EDMX 1, entity sets 2,
        // generation 3, import details 4. Finish is therefore offered on import details and every
        // later step, while earlier steps defer to the superclass.
        if (getCurrentStepIndex() >= getStepIndex(STEP_IMPORT_DETAILS))
        {
            return true;
        }

        return super.displayFinishButton();
    }

    /**
     * No undo is needed, since goForwards recomputes the values and visibility it sets each time a
     * step is left forwards.
     */
    public boolean goBack(final String p_currentStepName)
    {
        return true; // No dependent steps so no need to do anything
    }

    /**
     * Called with the name of the step being left; returning false keeps the user on it. The EDMX
     * block runs on its own, then at most one branch of the following chain runs. Each branch
     * validates its step and copies choices into summary fields and into the visibility of later
     * fields, so the summaries reflect the last forward pass.
     */
    public boolean goForwards(final String p_currentStepName, final boolean p_finishRequired)
    {
        // Leaving the EDMX step: resolve the file name, open it as a stream, parse it with
        // ImportEDMX and load the entity sets into the selection table.
        if (STEP_EDMX.equals(p_currentStepName))
        {
            // Fetch the EDMX file name
            String edmxFileName = null;

            // Get the required source type
            String sourceType = (String) GenericDialogHelper.getFieldValue(this, ATTR_SOURCE_TYPE);
            if (SOURCE_TYPE_NEW.equals(sourceType))
            {
                // Grab the selected file name
                edmxFileName = (String) GenericDialogHelper.getFieldValue(this, ATTR_EDMX_FILE_NAME);
                // Clearing the source matters when the user first chose an existing source, went
                // back and switched: later steps and finish test m_source to decide whether a new
                // source is created.
                m_source = null;
            }
            else
            {
                String sourceName = (String) GenericDialogHelper.getFieldValue(this, ATTR_ODATA_SOURCE);
                // The chosen field holds the source name; the entity is looked up as a DataSource
                // and cast, which relies on the named data source being an ODataSource.
                m_source = (ODataSource) ((FormContext) getContextObject()).getEntity(sourceName, DataSource.class);

                // If the lookup finds nothing, m_source stays null and the file name stays null.
                if (m_source != null)
                {
                    edmxFileName = m_source.getEDMXFileName();
                }
            }

            InputStream edmxInputStream = null;
            try
            {
                // A null name, as after a failed source lookup, throws here and is reported by the
                // catch below, which keeps the user on this step. Names starting with http, which
                // includes https, are fetched as URLs; anything else is opened as a file.
                if (edmxFileName.startsWith("http"))
                {
                    // The EDMX definition is supplied as a URL so read the file from the URL

                    // Setup the basic authentication header
                    String authUserName = (String) GenericDialogHelper.getFieldValue(this, GEN_ODATA_AUTH_ATTR_PREFIX
                        + "AuthUserName");
                    String authPassword = (String) GenericDialogHelper.getFieldValue(this, GEN_ODATA_AUTH_ATTR_PREFIX
                        + "AuthPassword");

                    // The GEN_ credential fields take priority; only when their user name is empty
                    // and an existing source was chosen are the source's stored credentials used,
                    // after substitution against the IDE's form session when the parent frame
                    // provides one and null otherwise.
                    if (StringUtils.isEmpty(authUserName) && m_source != null)
                    {
                        FormSession formSession = getParentFrame() instanceof IProjectBasedIDE
                                ? ((IProjectBasedIDE) getParentFrame()).getFormSession() : null;
                        authUserName = GenericAttributeNode.checkForSubstitution((String) m_source
                            .getAttribute("AuthUserName"), formSession, false);
                        authPassword = GenericAttributeNode.checkForSubstitution((String) m_source
                            .getAttribute("AuthPassword"), formSession,
                                false);
                    }

                    URL url = new URL(edmxFileName);
                    URLConnection urlConn = url.openConnection();

                    // With no user name, no Authorization header is set and the request goes out
                    // without authentication.
                    if (StringUtils.isNotEmpty(authUserName))
                    {
                        String authHeader = HttpUtils.configureAuthHeader(authUserName, authPassword);
                        urlConn.setRequestProperty("Authorization", authHeader);
                    }

                    // Reading starts here; an HTTP error status from the connection surfaces as an
                    // exception caught below.
                    edmxInputStream = urlConn.getInputStream();

                    // For a new source, the values read here pre-fill the integration step: the
                    // credentials are copied to the unprefixed fields and a service root is
                    // derived from the URL.
                    if (m_source == null)
                    {
                        // Remove the GEN_ prefix on the saved attribute name
                        GenericDialogHelper.setFieldValue(getContextObject(), this, "AuthUserName", authUserName);
                        GenericDialogHelper.setFieldValue(getContextObject(), this, "AuthPassword", authPassword);

                        // Generate a service root URI from the EDMX once the metadata component has been removed
                        String serviceRootURI = "";
                        int metaDataIndex = edmxFileName.indexOf("$metadata");

                        // The root is everything before '$metadata'; a name ending
                        // 'Service.svc/$metadata' gives a root ending 'Service.svc/'. If
                        // '$metadata' is absent, indexOf returns -1 and the root stays empty.
                        if (metaDataIndex > 0)
                        {
                            serviceRootURI = edmxFileName.substring(0, metaDataIndex);
                        }

                        GenericDialogHelper.setFieldValue(getContextObject(), this, "ServiceRootUri", serviceRootURI);
                    }

                }
                else
                {
                    // Just open a normal file
                    edmxInputStream = FileUtility.newFileInputStream(edmxFileName);
                }

            }
            catch (Exception ex)
            {
                // Any failure to resolve or open the URL or file shows the exception message and
                // blocks the step.
                JOptionPane.showMessageDialog(this, "An error occurred whilst processing the EDMX file:\n\n" + ex.getMessage() + "\n\n",
                        "Error", JOptionPane.ERROR_MESSAGE);
                return false; // Can not progress
            }

            // When importing from existing source we don't want to be able to generate integration or separate components
            GenericDialogHelper.showField(this, this, ATTR_GENERATE_INTEGRATION, (m_source == null));
            // Integration and separate-component generation are offered only for a new source; for
            // an existing source both checkboxes are hidden, and finish separately ignores the
            // integration checkbox when a source exists.
            GenericDialogHelper.showField(this, this, ATTR_GENERATE_AS_COMPONENTS, (m_source == null));

            IRISServiceTable table = (IRISServiceTable) getDisplayComponent(ATTR_REQUIRED_ENTITY_SETS);
            // Clearing the table first means that a parse failure or an empty model leaves no rows
            // from an earlier file.
            table.setEntitySetList(new ArrayList<>()); //Reset list in case changed

            // The importer is created once and reused for each later read on this step.
            if (m_edmxImporter == null)
            {
                m_edmxImporter = new ImportEDMX();
            }

            try
            {
                // Parsing runs through GuiUtility.invokeMethodWithProgress, which is given the
                // method name getEntityContainerDetails and the parameter types String and
                // InputStream; these must match ImportEDMX exactly. The result maps each entity
                // set to the actions available for it.
                Map<EdmEntitySet, List<InvokeIRISRule.IRISAction>> edmEntities =
                        (Map<EdmEntitySet, List<InvokeIRISRule.IRISAction>>) GuiUtility.invokeMethodWithProgress(this, m_edmxImporter,
                                "getEntityContainerDetails", new Class[] { String.class, InputStream.class }, new Object[] { edmxFileName, edmxInputStream },
                                "Reading EDMX file", "Reading Entities: ", 10, 1000);

                // A null or empty map blocks the step, since the entity set step needs at least
                // one set to select.
                if (edmEntities == null || edmEntities.isEmpty())
                {
                    JOptionPane.showMessageDialog(this, "No Entity Sets have been found in the EDMX file.", "Error", JOptionPane.ERROR_MESSAGE);
                    return false;//entity sets must be found
                }

                // One table row per entity set, carrying its list of available actions.
                List<IRISServiceTable.EntitySetRow> rows = new ArrayList<IRISServiceTable.EntitySetRow>();
                Iterator<Map.Entry<EdmEntitySet, List<InvokeIRISRule.IRISAction>>> edmIter = edmEntities.entrySet().iterator();
                while (edmIter.hasNext())
                {
                    Map.Entry<EdmEntitySet, List<InvokeIRISRule.IRISAction>> next = edmIter.next();
                    rows.add(new IRISServiceTable.EntitySetRow(next.getKey(), next.getValue()));
                }

                table.setEntitySetList(rows);
                // Hiding the warning before the scan stops a previously atypical model from
                // leaving it visible.
                GenericDialogHelper.showField(this, this, ATTR_ATYPICAL_ENTITY_SET, false);

                for (Map.Entry<EdmEntitySet, List<InvokeIRISRule.IRISAction>> entry : edmEntities.entrySet())
                {
                    // An entity set whose action list has as many entries as IRISAction has values
                    // counts as atypical; if the enum had four values, a set listing four actions
                    // would trigger the warning. One match is enough, hence the break.
                    if (entry.getValue().size() == InvokeIRISRule.IRISAction.values().length)
                    {
                        //If it has all the IRISActions show error icon for selection information
                        GenericDialogHelper.showField(this, this, ATTR_ATYPICAL_ENTITY_SET, true);
                        // The icon path is built from the IDE working directory each time the
                        // warning is shown.
                        String warningIcon = ConnectIDE.getIdeWorkingDir() + "/images/warninglarge.gif";
                        ImageIcon icon = new ImageIcon(warningIcon);
                        ((JLabel) getDisplayComponent(ATTR_ATYPICAL_ENTITY_SET)).setIcon(icon);
                        break;
                    }
                }

            }
            catch (Exception ex)
            {
                // Parse failures are logged in full while the dialog shows only a generic message.
                JOptionPane.showMessageDialog(this, "An error occurred whilst processing the EDMX file.\n\nPlease see logs for more details.",
                        "Error", JOptionPane.ERROR_MESSAGE);
                LOG.error(ex.getMessage(), ex);
                return false;
            }
            finally
            {
                // Close the file now that the EDMX file has been read.
                try
                {
                    // The finally block closes the stream whether parsing succeeded, found nothing
                    // or failed; a close failure is ignored because the model has been read or the
                    // step is already failing.
                    if (edmxInputStream != null)
                    {
                        edmxInputStream.close();
                    }
                }
                catch (IOException e)
                {
                    // Ignore this exception
                }
            }
        }

        // Leaving the entity set step requires at least one selected entity set in the table.
        if (STEP_ENTITY_SET.equals(p_currentStepName))
        {
            IRISServiceTable table = (IRISServiceTable) getDisplayComponent(ATTR_REQUIRED_ENTITY_SETS);
            // getEntitySetDetailForImport returns the chosen entity sets mapped to their chosen
            // actions.
            Map<EdmEntitySet, List<InvokeIRISRule.IRISAction>> selectedEntitySets = table.getEntitySetDetailForImport();

            if (selectedEntitySets == null || selectedEntitySets.isEmpty())
            {
                JOptionPane.showMessageDialog(this,
                        "Please selected one or more entity sets to import.\n\nPlease see logs for more details.", "Information",
                        JOptionPane.INFORMATION_MESSAGE);

                return false;
            }
        }
        else if (STEP_GENERATION.equals(p_currentStepName))
        {
            boolean genLists = getGenerationOption(ATTR_GENERATE_LISTS);
            boolean genCustomTypes = getGenerationOption(ATTR_GENERATE_CUSTOM_TYPES);
            boolean genStructures = getGenerationOption(ATTR_GENERATE_STRUCTURES);
            boolean genDataStore = getGenerationOption(ATTR_GENERATE_DATA_STORE);
            // Integration counts only for a new source, matching the hidden checkbox.
            boolean genIntegration = (m_source == null && getGenerationOption(ATTR_GENERATE_INTEGRATION));
            boolean genProcess = getGenerationOption(ATTR_GENERATE_PROCESS);
            boolean genAsComponents = getGenerationOption(ATTR_GENERATE_AS_COMPONENTS);

            // Separate components and presentation are not part of this check, so ticking only
            // those is rejected.
            if (!genLists && !genCustomTypes && !genStructures && !genDataStore && !genProcess && !genIntegration)
            {
                JOptionPane.showMessageDialog(this, "Please select at least one of the generation options.", "Error",
                        JOptionPane.ERROR_MESSAGE);

                return false;
            }

            IRISServiceTable table = (IRISServiceTable) getDisplayComponent(ATTR_REQUIRED_ENTITY_SETS);
            Map<EdmEntitySet, List<InvokeIRISRule.IRISAction>> selectedEntitySets = table.getEntitySetDetailForImport();

            //Calculate names of selected EntitySets
            JList<String> opList = (JList<String>) getDisplayComponent(ATTR_REQUIRED_ENTITY_SETS_SUMMARY);
            // A fresh model is installed on every pass, so leaving this step again lists each
            // selected set once.
            DefaultListModel<String> listModel = new DefaultListModel<String>();
            opList.setModel(listModel);

            listModel.removeAllElements();
            Iterator<Map.Entry<EdmEntitySet, List<InvokeIRISRule.IRISAction>>> iterator = selectedEntitySets.entrySet().iterator();
            while (iterator.hasNext())
            {
                Map.Entry<EdmEntitySet, List<InvokeIRISRule.IRISAction>> nextVal = iterator.next();
                // The summary shows entity set names only, not their chosen actions.
                listModel.addElement(nextVal.getKey().getName());
            }

            //Display Summarised settings
            GenericDialogHelper.setFieldValue(getContextObject(), this, ATTR_GENERATE_LISTS_SUMMARY, genLists ? "Y" : "N");
            // Each summary checkbox is set to 'Y' or 'N' and shown only when its option is on, so
            // switched-off options disappear from the summary instead of appearing unticked.
            GenericDialogHelper.showField(this, this, ATTR_GENERATE_LISTS_SUMMARY, genLists);

            GenericDialogHelper.setFieldValue(getContextObject(), this, ATTR_GENERATE_CUSTOM_TYPES_SUMMARY, genCustomTypes ? "Y" : "N");
            GenericDialogHelper.showField(this, this, ATTR_GENERATE_CUSTOM_TYPES_SUMMARY, genCustomTypes);

            GenericDialogHelper.setFieldValue(getContextObject(), this, ATTR_GENERATE_STRUCTURES_SUMMARY, genStructures ? "Y" : "N");
            GenericDialogHelper.showField(this, this, ATTR_GENERATE_STRUCTURES_SUMMARY, genStructures);

            GenericDialogHelper.setFieldValue(getContextObject(), this, ATTR_GENERATE_DATA_STORE_SUMMARY, genDataStore ? "Y" : "N");
            GenericDialogHelper.showField(this, this, ATTR_GENERATE_DATA_STORE_SUMMARY, genDataStore);

            GenericDialogHelper.setFieldValue(getContextObject(), this, ATTR_GENERATE_INTEGRATION_SUMMARY, genIntegration ? "Y" : "N");
            GenericDialogHelper.showField(this, this, ATTR_GENERATE_INTEGRATION_SUMMARY, genIntegration);

            GenericDialogHelper.setFieldValue(getContextObject(), this, ATTR_GENERATE_PROCESS_SUMMARY, genProcess ? "Y" : "N");
            GenericDialogHelper.showField(this, this, ATTR_GENERATE_PROCESS_SUMMARY, genProcess);

            GenericDialogHelper.setFieldValue(getContextObject(), this, ATTR_GENERATE_AS_COMPONENTS_SUMMARY, genAsComponents ? "Y" : "N");
            GenericDialogHelper.showField(this, this, ATTR_GENERATE_AS_COMPONENTS_SUMMARY, genAsComponents);

            // Uses the model parsed on the EDMX step; the default import name is the first
            // schema's namespace made safe by DataTypeValidator. It is written on every pass,
            // replacing a name typed on an earlier visit.
            EdmDataServices edmDataServices = m_edmxImporter.getEdmDataServices();
            EdmSchema edmSchema = edmDataServices.getSchemas().get(0);
            String safeServiceName = DataTypeValidator.convertToSafeName(edmSchema.getNamespace());

            GenericDialogHelper.setFieldValue(getContextObject(), this, ATTR_IMPORT_NAME, safeServiceName);

            // The base location field and its summary appear only for separate-component
            // generation.
            GenericDialogHelper.showField(this, this, ATTR_COMPONENT_BASE_LOCATION, (genAsComponents == true));
            GenericDialogHelper.showField(this, this, ATTR_COMPONENT_BASE_LOCATION_SUMMARY, (genAsComponents == true));

            if (genAsComponents)
            {
                //Try to add the suggested location
                String baseLocation = (String) GenericDialogHelper.getFieldValue(this, ATTR_COMPONENT_BASE_LOCATION);

                // An existing location is kept; only an empty one is filled from the IDE state's
                // ComponentsLocation directory, and it stays empty when that lookup returns null.
                if (StringUtils.isEmpty(baseLocation))
                {
                    File defaultDirectoryLocation = GenericDialogHelper.getDirectoryLocation(getContextObject(), ConnectIDE.getIDEState(),
                            "ComponentsLocation");

                    if (defaultDirectoryLocation != null)
                    {
                        GenericDialogHelper.setFieldValue(getContextObject(), this, ATTR_COMPONENT_BASE_LOCATION,
                                defaultDirectoryLocation.getAbsolutePath());
                    }
                }
            }

            // A source name is asked for only when a new source is created with integration on.
            GenericDialogHelper.showField(this, this, ATTR_SOURCE_NAME, (m_source == null && genIntegration));
            GenericDialogHelper.showField(this, this, ATTR_SOURCE_NAME_SUMMARY, (m_source == null && genIntegration));

            // The new group name is shown only when data store generation is on and the new-group
            // box is ticked; the parent chooser follows the data store flag alone.
            boolean newDataGroup = (genDataStore && GenericDialogHelper.getBooleanFieldValue(this, ATTR_GENERATE_NEW_DATA_GROUP));
            GenericDialogHelper.showField(this, this, ATTR_DATA_STORE_PARENT, genDataStore);
            GenericDialogHelper.showField(this, this, ATTR_DATA_GROUP_NAME, newDataGroup);

            GenericDialogHelper.showField(this, this, ATTR_DATA_STORE_PARENT_SUMMARY, genDataStore);
            GenericDialogHelper.showField(this, this, ATTR_DATA_GROUP_NAME_SUMMARY, newDataGroup);

            GenericDialogHelper.showField(this, this, ATTR_USE_AUTO_T24TYPES_SUMMARY, genDataStore);

            GenericDialogHelper.showField(this, this, ATTR_USE_LIST_CATEGORY, genLists);
            GenericDialogHelper.showField(this, this, ATTR_USE_LIST_CATEGORY_SUMMARY, genLists);

            GenericDialogHelper.showField(this, this, ATTR_LIST_PARENT, genLists);
            GenericDialogHelper.showField(this, this, ATTR_LIST_PARENT_SUMMARY, genLists);

            // A category name appears only when its kind is generated and its checkbox is ticked
            // at this moment.
            boolean useListCategory = GenericDialogHelper.getBooleanFieldValue(this, ATTR_USE_LIST_CATEGORY);
            GenericDialogHelper.showField(this, this, ATTR_LIST_CATEGORY_NAME, genLists && useListCategory);
            GenericDialogHelper.showField(this, this, ATTR_LIST_CATEGORY_NAME_SUMMARY, genLists && useListCategory);

            GenericDialogHelper.showField(this, this, ATTR_USE_TYPE_CATEGORY, genCustomTypes);
            GenericDialogHelper.showField(this, this, ATTR_USE_TYPE_CATEGORY_SUMMARY, genCustomTypes);

            GenericDialogHelper.showField(this, this, ATTR_TYPE_PARENT, genCustomTypes);
            GenericDialogHelper.showField(this, this, ATTR_TYPE_PARENT_SUMMARY, genCustomTypes);

            boolean useTypeCategory = GenericDialogHelper.getBooleanFieldValue(this, ATTR_USE_TYPE_CATEGORY);
            GenericDialogHelper.showField(this, this, ATTR_TYPE_CATEGORY_NAME, genCustomTypes && useTypeCategory);
            GenericDialogHelper.showField(this, this, ATTR_TYPE_CATEGORY_NAME_SUMMARY, genCustomTypes && useTypeCategory);
        }
        else if (p_currentStepName.equals(STEP_TYPES))
        {
            // Leaving the types step: copy the parents and checkbox states into the summary,
            // validate each requested category name in turn, lists first and custom types second,
            // and finally make sure two root-level categories differ.
            String listParentName = (String) GenericDialogHelper.getFieldValue(this, ATTR_LIST_PARENT);

            // Update the summary
            GenericDialogHelper.setFieldValue(getContextObject(), this, ATTR_LIST_PARENT_SUMMARY, listParentName);

            boolean useListCategory = ConvertUtility.convertToBoolean(GenericDialogHelper.getFieldValue(this, ATTR_USE_LIST_CATEGORY));
            GenericDialogHelper.setFieldValue(getContextObject(), this, ATTR_USE_LIST_CATEGORY_SUMMARY, ConvertUtility
                .convertToStringYN(useListCategory));
            GenericDialogHelper.showField(this, this, ATTR_LIST_CATEGORY_NAME_SUMMARY, useListCategory);

            if (useListCategory)
            {
                // Perform name validation
                JTextComponent nameField = (JTextComponent) getDisplayComponent(ATTR_LIST_CATEGORY_NAME);
                String listCategoryName = (String) GenericDialogHelper.getFieldValue(this, ATTR_LIST_CATEGORY_NAME);
                // Name validation receives the text component as well; on failure the step is
                // blocked with no further message here.
                if (!DataTypeValidator.validateName(listCategoryName, nameField))
                {
                    return false;
                }

                // Resolves the chosen list parent name to its node before checking that node's
                // children.
                GenericNode parent = WSDLImportData.getListParent((FormContext) getContextObject(), listParentName);

                // Check that the list category does not conflict with an existing child of the parent
                GenericLeafNode existingChild = GenericEntity.isNewProcessedNameForChildValidInParent(parent, null, listCategoryName);
                // A non-null result is an existing child with the same name, which blocks the step
                // and moves focus to the name field.
                if (existingChild != null)
                {
                    JOptionPane.showMessageDialog(
                            this,
                            "There is already a category with name '" + listCategoryName + "' in the Lists parent.",
                            "Error",
                            JOptionPane.ERROR_MESSAGE);

                    // Focus on the field
                    GuiUtility.focusOnComponent(nameField);
                    return false;
                }

                // When the parent is a root node, the name must also be unused by any TypeGroup in
                // the whole context, not only among the parent's children.
                if (parent instanceof RootNode)
                {
                    FormContext formContext = (FormContext) getContextObject();
                    Object dataType = formContext.getEntity(listCategoryName, TypeGroup.class);

                    if (dataType != null)
                    {
                        JOptionPane.showMessageDialog(this, "There is already a category with name '" +
                                listCategoryName + "' in the Data Types parent.", "Error", JOptionPane.ERROR_MESSAGE);
                        GuiUtility.focusOnComponent(nameField);
                        return false;
                    }
                }

                // Update the summary
                GenericDialogHelper.setFieldValue(getContextObject(), this, ATTR_LIST_CATEGORY_NAME_SUMMARY, listCategoryName);
            }

            String typesParentName = (String) GenericDialogHelper.getFieldValue(this, ATTR_TYPE_PARENT);

            // Update the summary
            GenericDialogHelper.setFieldValue(getContextObject(), this, ATTR_TYPE_PARENT_SUMMARY, typesParentName);

            // Same three checks as for the list category: a valid name, no clash among the
            // parent's children, and no TypeGroup of that name anywhere when the parent is a root.
            boolean useTypeCategory = GenericDialogHelper.getBooleanFieldValue(this, ATTR_USE_TYPE_CATEGORY);
            GenericDialogHelper.setFieldValue(getContextObject(), this, ATTR_USE_TYPE_CATEGORY_SUMMARY, ConvertUtility
                .convertToStringYN(useTypeCategory));
            GenericDialogHelper.showField(this, this, ATTR_TYPE_CATEGORY_NAME_SUMMARY, useTypeCategory);

            if (useTypeCategory)
            {
                // Perform name validation
                JTextComponent nameField = (JTextComponent) getDisplayComponent(ATTR_TYPE_CATEGORY_NAME);
                String typeCategoryName = (String) GenericDialogHelper.getFieldValue(this, ATTR_TYPE_CATEGORY_NAME);
                if (!DataTypeValidator.validateName(typeCategoryName, nameField))
                {
                    return false;
                }

                GenericNode parent = WSDLImportData.getTypeParent((FormContext) getContextObject(), typesParentName);

                // Check that the type category does not conflict with an existing child of the parent
                GenericLeafNode existingChild = GenericEntity.isNewProcessedNameForChildValidInParent(parent, null, typeCategoryName);
                if (existingChild != null)
                {
                    JOptionPane.showMessageDialog(
                            this,
                            "There is already a category with name '" + typeCategoryName + "' in the Custom types parent.",
                            "Error",
                            JOptionPane.ERROR_MESSAGE);

                    // Focus on the field
                    GuiUtility.focusOnComponent(nameField);
                    return false;
                }

                if (parent instanceof RootNode)
                {
                    FormContext formContext = (FormContext) getContextObject();
                    Object dataType = formContext.getEntity(typeCategoryName, TypeGroup.class);

                    if (dataType != null)
                    {
                        JOptionPane.showMessageDialog(this, "There is already a category with name '" +
                                typeCategoryName + "' in the Lists parent.", "Error", JOptionPane.ERROR_MESSAGE);
                        GuiUtility.focusOnComponent(nameField);
                        return false;
                    }
                }

                // Update the summary
                GenericDialogHelper.setFieldValue(getContextObject(), this, ATTR_TYPE_CATEGORY_NAME_SUMMARY, typeCategoryName);
            }

            // Check that the two categories have different names if both are within roots
            if (useListCategory && useTypeCategory)
            {
                GenericNode eventParent = WSDLImportData.getListParent((FormContext) getContextObject(), listParentName);
                GenericNode productParent = WSDLImportData.getTypeParent((FormContext) getContextObject(), typesParentName);
                // Both parents are resolved again; only when both are root nodes must the two
                // names differ, so 'Orders' for lists and 'Orders' for types is rejected there,
                // while under a non-root parent the per-parent checks above are the only ones.
                if (eventParent instanceof RootNode && productParent instanceof RootNode)
                {
                    // Both categories live in roots, so they can't have the same name
                    String listCategoryName = (String) GenericDialogHelper.getFieldValue(this, ATTR_LIST_CATEGORY_NAME);
                    String typeCategoryName = (String) GenericDialogHelper.getFieldValue(this, ATTR_TYPE_CATEGORY_NAME);

                    // The comparison is exact and case-sensitive.
                    if (listCategoryName.equals(typeCategoryName))
                    {
                        JOptionPane.showMessageDialog(this, "Category names can not be the same if both are within roots.", "Error",
                                JOptionPane.ERROR_MESSAGE);
                        return false;
                    }
                }
            }
        }
        else if (p_currentStepName.equals(STEP_DATA_STORE))
        {
            // Leaving the data store step: resolve and check the parent group, fill the summary,
            // then validate a new group name against the parent's children.
            Project project = ((FormContext) getContextObject()).getProject();
            String parentDataGroupName = (String) GenericDialogHelper.getFieldValue(this, ATTR_DATA_STORE_PARENT);

            GenericNode dictionaryRoot;
            // An empty parent means the project's dictionary root.
            if (StringUtils.isEmpty(parentDataGroupName))
            {
                dictionaryRoot = project.getDictionary().getDictionaryRoot();
            }
            else
            {
                // The parent group must be a single instance group and it must exist
                PropertyGroup group = (PropertyGroup) ((FormContext) getContextObject()).getEntity(parentDataGroupName,
                        PropertyGroup.class);
                // A named parent that cannot be found blocks the step.
                if (group == null)
                {
                    JOptionPane.showMessageDialog(this,
                            "The Parent data group does not exist.",
                            "Error",
                            JOptionPane.ERROR_MESSAGE);
                    return false;
                }

                dictionaryRoot = group;

                // Walks from the chosen group up through its parents until a DictionaryRoot is
                // reached, blocking the step at the first group with multiple instances; a
                // single-instance group under a repeating group is therefore rejected. Each parent
                // is cast to PropertyGroup on the way up.
                while (!(group instanceof DictionaryRoot))
                {
                    if (group.hasMultipleInstances())
                    {
                        JOptionPane.showMessageDialog(this,
                                "The Parent Data Group (and all its ancestors)" +
                                        " must be single instance groups.",
                                "Error",
                                JOptionPane.ERROR_MESSAGE);
                        return false;
                    }

                    group = (PropertyGroup) group.getParent();
                }
            }

            // Summary values are written before the name is validated, so they update even when
            // validation then blocks the step.
            boolean genNewDataGroup = ConvertUtility.convertToBoolean(GenericDialogHelper.getFieldValue(
                    this,
                    ATTR_GENERATE_NEW_DATA_GROUP));
            GenericDialogHelper.setFieldValue(getContextObject(),
                    this,
                    ATTR_GENERATE_NEW_DATA_GROUP_SUMMARY,
                    ConvertUtility.convertToStringYN(genNewDataGroup));
            GenericDialogHelper.showField(this,
                    this,
                    ATTR_DATA_GROUP_NAME_SUMMARY,
                    genNewDataGroup);


            boolean genT24Types = ConvertUtility.convertToBoolean(GenericDialogHelper.getFieldValue(
                    this,
                    ATTR_USE_AUTO_T24TYPES));
            GenericDialogHelper.setFieldValue(getContextObject(),
                    this,
                    ATTR_USE_AUTO_T24TYPES_SUMMARY,
                    ConvertUtility.convertToStringYN(genT24Types));

            if (genNewDataGroup)
            {
                // Perform name validation
                JTextComponent nameField = (JTextComponent) getDisplayComponent(ATTR_DATA_GROUP_NAME);
                String dataGroupName = (String) GenericDialogHelper.getFieldValue(this, ATTR_DATA_GROUP_NAME);
                // Spaces are stripped before validation and the stripped name is written back, so
                // the field and summary show the name that will actually be used.
                dataGroupName = StringUtils.removeSpaces(dataGroupName);

                if (!DataTypeValidator.validateName(dataGroupName, nameField))
                {
                    return false;
                }

                // Check that the data group name does not conflict with an existing data item/group
                GenericLeafNode existingChild = GenericEntity.isNewProcessedNameForChildValidInParent(dictionaryRoot, null, dataGroupName);
                // A conflict is reported as a data item when the existing child is a Property,
                // otherwise as a data group.
                if (existingChild != null)
                {
                    String childType = (existingChild instanceof Property) ? "data item" : "data group";

                    JOptionPane.showMessageDialog(this, "The name of this data group conflicts with an existing " + childType + ".",
                            "Error", JOptionPane.ERROR_MESSAGE);
                    GuiUtility.focusOnComponent(nameField);
                    return false;
                }

                GenericDialogHelper.setFieldValue(getContextObject(), this, ATTR_DATA_GROUP_NAME, dataGroupName);

                // Update the parent name in the summary
                if (StringUtils.isEmpty(parentDataGroupName))
                {
                    // The placeholder is applied only when a new group is generated; otherwise an
                    // empty parent name reaches the summary unchanged.
                    parentDataGroupName = "<Data Store Root>";
                }

                // Update the summary
                GenericDialogHelper.setFieldValue(getContextObject(), this, ATTR_DATA_GROUP_NAME_SUMMARY, dataGroupName);

            }

            // Update the summary
            GenericDialogHelper.setFieldValue(getContextObject(), this, ATTR_DATA_STORE_PARENT_SUMMARY, parentDataGroupName);

            // Hide the custom encoding if its not being chosen
            boolean isCustomEncodingOData = "Custom Encoding".equals(GenericDialogHelper.getFieldValue(this, "CharacterEncoding"));
            // CustomEncoding is shown only when CharacterEncoding holds the 'Custom Encoding'
            // choice; both fields sit on the integration tab's Connection sub-tab.
            GenericDialogHelper.showField(this, this, "CustomEncoding", isCustomEncodingOData);

        }
        else if (p_currentStepName.equals(STEP_INTEGRATION))
        {
            // Leaving the integration step: only a new source needs a name check, and that name
            // must not match an existing ODataSource.
            if (m_source == null)
            {
                String sourceName = (String) GenericDialogHelper.getFieldValue(this, ATTR_SOURCE_NAME);

                if (((FormContext) getContextObject()).getEntity(sourceName, ODataSource.class) != null)
                {
                    JOptionPane.showMessageDialog(this, "An OData source already exists with this name.", "Error", JOptionPane.ERROR_MESSAGE);
                    return false;
                }

                // Update the summary
                GenericDialogHelper.setFieldValue(getContextObject(), this, ATTR_SOURCE_NAME_SUMMARY, GenericDialogHelper.getFieldValue(this,
                        ATTR_SOURCE_NAME));

            }

            //Remove data group selection for results
            GenericDialogHelper.showField(this, this, "ResultsDataGroup", false);
            // Adjusts fields of the rule definitions step that follows: the results data group
            // choice is hidden and the store-count option is shown.
            GenericDialogHelper.showField(this, this, "StoreCountValue", true);
        }
        else if (STEP_RULE_DEFINITIONS.equals(p_currentStepName))
        {
            // Nothing to validate for the rule definitions
        }
        else if (STEP_IMPORT_DETAILS.equals(p_currentStepName))
        {
            //Validate import name is unique in import records
            String importName = (String) GenericDialogHelper.getFieldValue(this, ATTR_IMPORT_NAME);
            // Leaving import details: the name must be unused among the project's import records.
            // Then names derived from it are written for each generated kind.
            String safeImportName = StringUtils.removeSpaces(importName);
            ImportRecordRoot importRecords = ((FormContext) getContextObject()).getProject().getImportRecords();
            // The uniqueness lookup uses the name as typed, not the space-stripped form.
            if (importRecords.getImportRecordWithName(importName) != null)
            {
                JOptionPane.showMessageDialog(this, "An import already exists with name '" + importName + "'.", "Error",
                        JOptionPane.ERROR_MESSAGE);
                return false;
            }

            //Update summary
            GenericDialogHelper.setFieldValue(getContextObject(), this, ATTR_IMPORT_NAME_SUMMARY, importName);

            //Use import name with suffix appended for group names
            boolean genLists = getGenerationOption(ATTR_GENERATE_LISTS);
            boolean genCustomTypes = getGenerationOption(ATTR_GENERATE_CUSTOM_TYPES);
            boolean genDataStore = getGenerationOption(ATTR_GENERATE_DATA_STORE);
            boolean genIntegration = getGenerationOption(ATTR_GENERATE_INTEGRATION);

            // With a stripped name 'Orders' this writes 'Orders Lists', 'Orders Types' and data
            // group 'Orders'. Because this step precedes types, data store and integration, these
            // writes pre-fill those steps, and going back here and forward again overwrites edits
            // made on them.
            if (genLists)
            {
                GenericDialogHelper.setFieldValue(getContextObject(), this, ATTR_LIST_CATEGORY_NAME, safeImportName + " Lists");
            }
            if (genCustomTypes)
            {
                GenericDialogHelper.setFieldValue(getContextObject(), this, ATTR_TYPE_CATEGORY_NAME, safeImportName + " Types");
            }
            if (genDataStore)
            {
                GenericDialogHelper.setFieldValue(getContextObject(), this, ATTR_DATA_GROUP_NAME, safeImportName);
            }
            // The source name keeps the name as typed, spaces included, unlike the derived
            // category and group names.
            if (genIntegration)
            {
                GenericDialogHelper.setFieldValue(getContextObject(), this, ATTR_SOURCE_NAME, importName);
            }
        }

        // Steps without a branch, and branches whose checks all pass, let the wizard advance.
        return true; //Move to next step
    }

    /**
     * Gets the checked value of the given generation option.
     *
     * @param p_attrName the name of the attribute for the generation option
     *
     * @return the checked value of the given generation option
     *
     */
    private boolean getGenerationOption(final String p_attrName)
    {
        // Converts the named field's value to a boolean with false as the fallback; finish also
        // uses it for the rule definition flags.
        return ConvertUtility.convertToBoolean(GenericDialogHelper.getFieldValue(this, p_attrName), false);
    }

    /**
     * Collects every option from the dialog, runs the enterprise checks against the open project,
     * then generates either into that project or into one library project per selected entity set.
     * Returns false after a failed check or an exception.
     */
    public boolean finish()
    {
        List<String> selectedOperations = new ArrayList<String>();

        //Store selected list of options
        Object[] selectedOps = ((IRISServiceTable) getDisplayComponent(ATTR_REQUIRED_ENTITY_SETS)).getEntitySetDetailForImport().keySet().
                toArray();
        // Builds one 'EntitySetName.ACTION' entry per selected action, so a set with two actions
        // adds two entries; the list only decides whether anything will be generated.
        for (int i = 0; i < selectedOps.length; i++)
        {
            List<InvokeIRISRule.IRISAction> currentList = ((IRISServiceTable) getDisplayComponent(ATTR_REQUIRED_ENTITY_SETS))
                    .getEntitySetDetailForImport().get(selectedOps[i]);
            String currentEntitySet = ((EdmEntitySet) selectedOps[i]).getName();

            for (int j = 0; j < currentList.size(); j++)
            {
                selectedOperations.add(currentEntitySet + "." + currentList.get(j).name());
            }

        }

        // With no selected action at all, nothing is generated and finish returns true.
        if (!selectedOperations.isEmpty())
        {
            String listCategory = null;
            // Category names are taken only when their checkbox is ticked, otherwise they stay
            // null.
            if (GenericDialogHelper.getBooleanFieldValue(this, ATTR_USE_LIST_CATEGORY))
            {
                listCategory = (String) GenericDialogHelper.getFieldValue(this, ATTR_LIST_CATEGORY_NAME);
            }

            String typeCategory = null;
            if (GenericDialogHelper.getBooleanFieldValue(this, ATTR_USE_TYPE_CATEGORY))
            {
                typeCategory = (String) GenericDialogHelper.getFieldValue(this, ATTR_TYPE_CATEGORY_NAME);
            }

            try
            {
                IRISServiceTable table = (IRISServiceTable) getDisplayComponent(ATTR_REQUIRED_ENTITY_SETS);
                Map<EdmEntitySet, List<InvokeIRISRule.IRISAction>> selectedEntitySets = table.getEntitySetDetailForImport();

                boolean genLists = getGenerationOption(ATTR_GENERATE_LISTS);
                // Each dependent flag and value is gated by its parent option: with lists off the
                // list category flag is false and the list parent null, so values in hidden fields
                // are not passed on.
                boolean useListCategory = genLists && getGenerationOption(ATTR_USE_LIST_CATEGORY);
                String listParent = genLists ? (String) GenericDialogHelper.getFieldValue(this, ATTR_LIST_PARENT) : null;

                boolean genCustomTypes = getGenerationOption(ATTR_GENERATE_CUSTOM_TYPES);
                boolean useTypeCategory = genCustomTypes && getGenerationOption(ATTR_USE_TYPE_CATEGORY);
                String typeParent = genCustomTypes ? (String) GenericDialogHelper.getFieldValue(this, ATTR_TYPE_PARENT) : null;

                boolean genStructures = getGenerationOption(ATTR_GENERATE_STRUCTURES);

                boolean genDataStore = getGenerationOption(ATTR_GENERATE_DATA_STORE);
                String dataStoreParent = genDataStore ? (String) GenericDialogHelper.getFieldValue(this, ATTR_DATA_STORE_PARENT) : null;
                boolean newDataGroup = genDataStore && getGenerationOption(ATTR_GENERATE_NEW_DATA_GROUP);
                String newDataGroupName = newDataGroup ? (String) GenericDialogHelper.getFieldValue(this, ATTR_DATA_GROUP_NAME) : null;
                // Automatic type processing is forced off unless the data store is generated.
                boolean autoT24Types = (genDataStore && getGenerationOption(ATTR_USE_AUTO_T24TYPES));

                // Integration applies only to a new source, as on the generation step.
                boolean genIntegration = (m_source == null && getGenerationOption(ATTR_GENERATE_INTEGRATION));

                boolean genProcess = getGenerationOption(ATTR_GENERATE_PROCESS);
                boolean genAsComponents = getGenerationOption(ATTR_GENERATE_AS_COMPONENTS);
                boolean genPresentation = getGenerationOption(ATTR_GENERATE_PRESENTATION);

                // Rule options are read by name from the rule definitions fields; the count
                // location is passed as typed.
                boolean ruleProcessMetadata = getGenerationOption("ProcessMetadata");
                boolean ruleMapErrorsToDI = getGenerationOption("MapErrorsToDI");
                boolean ruleStoreCount = getGenerationOption("StoreCountValue");
                String ruleCountLocation = (String) GenericDialogHelper.getFieldValue(this, "CountLocation");

                // Source name priority: the existing source's name, else the typed source name
                // when integration is generated, else null.
                String oDataSourceName = (m_source != null
                        ? m_source.getName() : (genIntegration
                        ? (String) GenericDialogHelper.getFieldValue(this, ATTR_SOURCE_NAME) : null));
                // Build a map of attributes that we will use to set up a new ODataSource for this project
                // (only needed when the "genIntegration" flag is true)

                Map<String, String> oDataSourceAttrs = (genIntegration ? new HashMap<>() : null);
                // The attribute map exists only for integration; empty values are skipped, so the
                // new source gets no entry for them.
                if (genIntegration)
                {
                    for (String attrName : ODATA_SOURCE_ATTRS)
                    {
                        String attrValue = (String) GenericDialogHelper.getFieldValue(this, attrName);
                        if (StringUtils.isNotEmpty(attrValue))
                        {
                            oDataSourceAttrs.put(attrName, attrValue);
                        }
                    }
                }

                Boolean success = null;
                // This import data object is built only to drive enterpriseChecks; each generation
                // builds its own through generateODataProjectWithProgress.
                IRISImportData importDataCopy = new IRISImportData(genLists,
                        listParent,
                        useListCategory,
                        listCategory,
                        genCustomTypes,
                        typeParent,
                        useTypeCategory,
                        typeCategory,
                        genStructures,
                        genDataStore,
                        dataStoreParent,
                        newDataGroup,
                        newDataGroupName,
                        autoT24Types,
                        genIntegration,
                        oDataSourceName,
                        oDataSourceAttrs,
                        genProcess,
                        genAsComponents,
                        false,
                        false,
                        genPresentation,
                        null,
                        selectedEntitySets,
                        ruleProcessMetadata,
                        ruleMapErrorsToDI,
                        ruleStoreCount,
                        ruleCountLocation);

                // Enterprise Checks
                if ((enterpriseChecks(importDataCopy)))
                {
                    // Separate-component mode: each entity set goes into its own library project
                    // under the base location, and a failure on one set does not stop the others.
                    if (genAsComponents == true)
                    {
                        // Import each entity set into it's own libarary project

                        List<String> successProjects = new ArrayList<String>();
                        List<String> failedProjects = new ArrayList<String>();

                        // Serialiser used to read and write the component project files
                        XmlSerialiser projectFileSerialiser = new XmlSerialiser();

                        // Import the separate components in the given location
                        String baseLocation = (String) GenericDialogHelper.getFieldValue(this, ATTR_COMPONENT_BASE_LOCATION);
                        // Ensures the base ends with a slash, so base 'libs' and entity set
                        // 'Orders' give 'libs/Orders/Orders.ifp'.
                        baseLocation = FileUtility.addEndSlash(baseLocation);

                        //Create the base library directory
                        FileUtility.mkdirs(baseLocation, null);

                        Iterator<Map.Entry<EdmEntitySet, List<InvokeIRISRule.IRISAction>>> iterator = selectedEntitySets.entrySet().iterator();

                        while (iterator.hasNext())
                        {
                            // A fresh FormContext per entity set keeps each library project apart
                            // from the open project and from the others.
                            FormContext compContext = new FormContext();

                            Map.Entry<EdmEntitySet, List<InvokeIRISRule.IRISAction>> next = iterator.next();

                            //Calculate filename
                            EdmEntitySet entitySet = next.getKey();
                            String entitySetName = entitySet.getName();
                            String localProjectFileName = entitySetName + ".ifp";
                            String fileName = baseLocation + entitySetName + "/" + localProjectFileName;

                            File projectFile = FileUtility.newFile(fileName);
                            // An existing project file is read and extended; a read failure
                            // records the file as failed and moves on to the next set.
                            if (FileUtility.exists(projectFile))
                            {
                                // Import into existing project file
                                try
                                {
                                    readProjectFile(compContext, fileName, projectFileSerialiser);
                                }
                                catch (IllegalStateException ex)
                                {
                                    failedProjects.add(fileName);
                                    continue;
                                }
                            }
                            else
                            {
                                // Creating a new project file, we must set the project directory before resetting the project
                                String dir = FileUtility.getDirectory(fileName);
                                compContext.setProjectDir(dir);

                                // After the reset, defaults are set up for the types, data mapping
                                // and notes roots, and the project is marked as a library through
                                // ProjectType 'Y' before it is attached to the context.
                                Project newProject = new Project(compContext);
                                newProject.resetProject(compContext, true);

                                // The above method will remove root nodes that need "setupDefaults()" defined
                                // so just add any missing ones
                                newProject.addMissingRootNodes(compContext);

                                newProject.getTypesRoot().setupDefaults();
                                newProject.getDataMapping().setupDefaults();
                                newProject.getEVANotesRoot().setupDefaults();

                                // Set the project to the model
                                newProject.setAttribute("ProjectType", "Y"); //Indicate this was created as library project
                                compContext.setProject(newProject);
                            }

                            //Create map of fetched components
                            Map<EdmEntitySet, List<InvokeIRISRule.IRISAction>> entitySetsToGenerate =
                                    new HashMap<EdmEntitySet, List<InvokeIRISRule.IRISAction>>();
                            // Each generation receives a single-entry map with just this entity
                            // set and its actions. A data group name of 'USE_ENTITY_SET_NAME' is
                            // replaced by the entity set name; in this mode rules-only components
                            // is true and presentation is false.
                            entitySetsToGenerate.put(entitySet, next.getValue());

                            //Regenerate options, with appropriate names (projects are created from entity names!)
                            success =
                                    generateODataProjectWithProgress(
                                            compContext,
                                            genLists,
                                            listParent,
                                            useListCategory,
                                            listCategory,
                                            genCustomTypes,
                                            typeParent,
                                            useTypeCategory,
                                            typeCategory,
                                            genStructures,
                                            genDataStore,
                                            dataStoreParent,
                                            newDataGroup,
                                            ("USE_ENTITY_SET_NAME".equals(newDataGroupName) ? entitySetName : newDataGroupName),
                                            autoT24Types,
                                            genProcess,
                                            false,
                                            genIntegration,
                                            oDataSourceName,
                                            oDataSourceAttrs,
                                            true, //Xtra library separate components setting
                                            false,
                                            false,
                                            ruleProcessMetadata,
                                            ruleMapErrorsToDI,
                                            ruleStoreCount,
                                            ruleCountLocation,
                                            entitySetsToGenerate,
                                            "Generating project " + localProjectFileName + "...");

                            //Save project files
                            if (success)
                            {
                                // Only generated projects are saved; the save casts the parent
                                // frame to ProjectIDE and writes through a temporary file.
                                if (saveProjectFile((ProjectIDE) getParentFrame(), compContext, fileName, projectFileSerialiser) == true)
                                {
                                    successProjects.add(fileName);
                                }
                                else
                                {
                                    failedProjects.add(fileName);
                                }
                            }
                            else
                            {
                                failedProjects.add(fileName);
                            }
                        }

                        // The dialogs report the number of projects saved and list any that failed.
                        // The method returns true whatever each project's outcome, so the wizard
                        // closes after the loop.
                        if (!failedProjects.isEmpty())
                        {
                            JOptionPane.showMessageDialog(this, "The generation of the following library projects failed:\n\n"
                                    + String.join("\n", failedProjects), "Error", JOptionPane.ERROR_MESSAGE);
                        }
                        JOptionPane.showMessageDialog(this, "The generation of " + successProjects.size()
                                + " library projects has been successful!", "Information", JOptionPane.INFORMATION_MESSAGE);
                        return true;
                    }
                    else
                    {
                        // Import into the current project
                        success =
                            generateODataProjectWithProgress(
                                    (FormContext) getContextObject(),
                                    genLists,
                                    listParent,
                                    useListCategory,
                                    listCategory,
                                    genCustomTypes,
                                    typeParent,
                                    useTypeCategory,
                                    typeCategory,
                                    genStructures,
                                    genDataStore,
                                    dataStoreParent,
                                    newDataGroup,
                                    newDataGroupName,
                                    autoT24Types,
                                    genProcess,
                                    false,
                                    genIntegration,
                                    oDataSourceName,
                                    oDataSourceAttrs,
                                    false,
                                    false,
                                    genPresentation,
                                    ruleProcessMetadata,
                                    ruleMapErrorsToDI,
                                    ruleStoreCount,
                                    ruleCountLocation,
                                    selectedEntitySets,
                                    "Generating project...");

                        // The open project is generated in place; the success message appears only
                        // on success, while the method returns true either way.
                        if (success)
                        {
                            JOptionPane.showMessageDialog(this, "The generation of project items has been successful!", "Information",
                                    JOptionPane.INFORMATION_MESSAGE);
                        }
                        return true;
                    }
                }
                else
                {
                    // A failed or cancelled enterprise check returns false without generating
                    // anything.
                    return false;
                }
            }
            catch (Exception ex)
            {
                // Any exception during option collection or generation is logged and reported with
                // a generic message.
                JOptionPane.showMessageDialog(this, "An error occurred whilst importing the EDMX file.\n\nPlease see logs for more details.",
                        "Error", JOptionPane.ERROR_MESSAGE);
                LOG.error(ex.getMessage(), ex);
                return false;
            }
        }
        return true;
    }

    /**
     * Runs the enterprise checks on the project, verifying that the items affected by the generation are checked out.
     *
     * @param p_importData the import data
     *
     * @return true if the generation may go ahead, false otherwise
     */
    private boolean enterpriseChecks(final IRISImportData p_importData)
    {
        // Only version-controlled projects are checked; for any other project generation may
        // proceed at once.
        Project currentProject = ((FormContext) getContextObject()).getProject();

        if (currentProject.getVersionControlled())
        {
            // Collects every node the generation would touch that is not checked out: the project
            // itself, the list and type parents, the structures root, the data store parent, the
            // data mapping root and, for process generation, the products node and each
            // presentation type.
            IndexList notCheckedOutItems = new IndexList();

            // Check the project
            if (currentProject.isCheckedOut() == false)
            {
                notCheckedOutItems.add(currentProject, null);
            }

            // Check Lists root
            if (p_importData.generateLists())
            {
                // Parents are resolved the same way as in goForwards, from the names held in the
                // import data.
                GenericNode nodeToCheck = WSDLImportData.getListParent((FormContext) getContextObject(), p_importData.getListsParentName());
                if (nodeToCheck.isCheckedOut() == false)
                {
                    notCheckedOutItems.add(nodeToCheck, null);
                }
            }

            // Check Custom Types root
            if (p_importData.generateCustomTypes())
            {
                GenericNode nodeToCheck = WSDLImportData.getTypeParent((FormContext) getContextObject(), p_importData.getCustomTypesParentName());

                if (nodeToCheck.isCheckedOut() == false)
                {
                    notCheckedOutItems.add(nodeToCheck, null);
                }
            }

            // Check data structure root
            if (p_importData.generateDataStructures())
            {
                GenericNode nodeToCheck = currentProject.getTypesRoot().getStructures();
                if (nodeToCheck.isCheckedOut() == false)
                {
                    notCheckedOutItems.add(nodeToCheck, null);
                }
            }

            // Check Data Store parent
            if (p_importData.generateDataStore())
            {
                GenericNode nodeToCheck;
                String parentDataGroupName = p_importData.getDataStoreParentName();

                // An empty parent name means the dictionary root; a named group that cannot be
                // found is logged and blocks generation without a dialog.
                if (StringUtils.isEmpty(parentDataGroupName))
                {
                    nodeToCheck = currentProject.getDictionary().getDictionaryRoot();
                }
                else
                {
                    try
                    {
                        nodeToCheck = currentProject.getDictionary().getPropertyGroup(parentDataGroupName);
                    }
                    catch (NameNotFoundException e)
                    {
                        LOG.error(e.getMessage(), e);
                        return false;
                    }
                }
                if (nodeToCheck.isCheckedOut() == false)
                {
                    notCheckedOutItems.add(nodeToCheck, null);
                }
            }

            // Check data Mapping root
            if (p_importData.generateIntegration())
            {
                GenericNode nodeToCheck = currentProject.getDataMapping();

                if (nodeToCheck.isCheckedOut() == false)
                {
                    notCheckedOutItems.add(nodeToCheck, null);
                }
            }

            // Check products folder
            if (p_importData.generateProcess())
            {
                GenericNode nodeToCheck = currentProject.getProducts();
                if (nodeToCheck.isCheckedOut() == false)
                {
                    notCheckedOutItems.add(nodeToCheck, null);
                }

                // Check presentation
                nodeToCheck = currentProject.getPresentationTypes();
                // For process generation each child of the presentation types node is checked one
                // by one.
                List<?> presTypes = nodeToCheck.getChildrenList();
                for (int i = 0; i < presTypes.size(); i++)
                {
                    nodeToCheck = (GenericNode) presTypes.get(i);

                    if (nodeToCheck.isCheckedOut() == false)
                    {
                        notCheckedOutItems.add(nodeToCheck, null);
                    }
                }
            }

            if (!notCheckedOutItems.isEmpty())
            {
                // The operation requirements dialog lists the items, centred on the parent frame;
                // button 1 cancels, otherwise the dialog's own success indicator decides.
                OperationRequirementsDialog operationDialog = new OperationRequirementsDialog(getParentFrame());
                GuiUtility.showInTheMiddle(operationDialog, getParentFrame());
                operationDialog.show(notCheckedOutItems, "Generate Project from Web Service", false, false);

                if (operationDialog.getButtonClicked() == 1)
                {
                    return false;
                }

                return operationDialog.getSuccessIndicator();
            }
        }

        return true;
    }

    /**
     * Generates the odata project in the given form context based on the results of this wizard. This call will have a
     * progress bar while reading in the entity types and properties.
     *
     * @param p_contextToGenerateInto the context into which the OData project will be generated
     * @param p_genLists generate Lists
     * @param p_listParent the parent for categories
     * @param p_useListCategory use category
     * @param p_newListCategoryName the new category name
     * @param p_genCustomTypes generate Custom Types
     * @param p_typeParent the parent for custom types
     * @param p_useTypeCategory use category
     * @param p_newTypeCategoryName the new category name
     * @param p_genStructures generate Structures
     * @param p_genDataStore generate Data Store
     * @param p_dataStoreParent data store parent
     * @param p_genNewDataGroup generate new data group
     * @param p_newDataGroupName new data group name
     * @param p_autoT24Types automatically process T24 Types
     * @param p_genProcess generate Process
     * @param p_genDIRules generate data import rules
     * @param p_genIntegration generate Integration
     * @param p_oDataSourceName the name of the ODataSource to be used
     * @param p_oDataSourceAttrs the list of attributes to be given to the ODataSource on the new project, can be null if the "p_genIntegration" flag is false
     * @param p_generateRulesOnlyComponents whether or not to generate as seperate components
     * @param p_generateCleanProject whether to merge or reset when extending current project
     * @param p_generatePresentation whether to generate presentation
     * @param p_ruleMapErrorsToDI map errors
     * @param p_ruleCountLocation the location of the count
     * @param p_entitySetsToGenerate the map of EdmEntitySets to import including the given generation options
     * @param p_startProgressText the initial progress text
     *
     * @return true if the generation and import was successful, false otherwise
     *
     * @exception Exception if an exception occurs whilst generating the odata project
     */
    private Boolean generateODataProjectWithProgress(
         final FormContext p_contextToGenerateInto,
         final boolean p_genLists,
         final String p_listParent,
         final boolean p_useListCategory,
         final String p_newListCategoryName,
         final boolean p_genCustomTypes,
         final String p_typeParent,
         final boolean p_useTypeCategory,
         final String p_newTypeCategoryName,
         final boolean p_genStructures,
         final boolean p_genDataStore,
         final String p_dataStoreParent,
         final boolean p_genNewDataGroup,
         final String p_newDataGroupName,
         final boolean p_autoT24Types,
         final boolean p_genProcess,
         final boolean p_genDIRules,
         final boolean p_genIntegration,
         final String p_oDataSourceName,
         final Map<String, String> p_oDataSourceAttrs,
         final boolean p_generateRulesOnlyComponents,
         final boolean p_generateCleanProject,
         final boolean p_generatePresentation,
         final boolean p_ruleProcessMetadata,
         final boolean p_ruleMapErrorsToDI,
         final boolean p_ruleStoreCount,
         final String p_ruleCountLocation,
         final Map<EdmEntitySet, List<InvokeIRISRule.IRISAction>> p_entitySetsToGenerate,
         final String p_startProgressText) throws Exception
    {

            // Builds the import options, nulling each value whose flag is off, so a list parent
            // passed with lists off becomes null; the string 'Errors' is passed as given.
            IRISImportData importOptions = new IRISImportData(p_genLists,
                    (p_genLists ? p_listParent : null),
                    p_useListCategory,
                    (p_useListCategory ? p_newListCategoryName : null),
                    p_genCustomTypes,
                    (p_genCustomTypes ? p_typeParent : null),
                    p_useTypeCategory,
                    (p_useTypeCategory ? p_newTypeCategoryName : null),
                    p_genStructures,
                    p_genDataStore,
                    (p_genDataStore ? p_dataStoreParent : null),
                    p_genNewDataGroup,
                    (p_genNewDataGroup ? p_newDataGroupName : null),
                    p_autoT24Types,
                    p_genIntegration,
                    p_oDataSourceName,
                    p_oDataSourceAttrs,
                    p_genProcess,
                    p_generateRulesOnlyComponents,
                    false,
                    true,
                    p_generatePresentation,
                    "Errors",
                    p_entitySetsToGenerate,
                    p_ruleProcessMetadata,
                    p_ruleMapErrorsToDI,
                    p_ruleStoreCount,
                    p_ruleCountLocation);

            // Runs ImportEDMX.performImport through the progress helper, given by name with
            // FormContext and IRISImportData as parameter types, which must match that method; it
            // relies on the importer created by the EDMX step.
            return ((Boolean) GuiUtility.invokeMethodWithProgress(this, m_edmxImporter,
                                "performImport",
                                new Class[] { FormContext.class, IRISImportData.class },
                                new Object[] { p_contextToGenerateInto, importOptions },
                                p_startProgressText,
                                "Reading Entities: ",
                                10,
                                1000));
    }

    /**
     * Reads in the current project file into the given form context.
     * Used to pick up where we left off when creating library components.
     *
     * @param p_formContext THe form context that contains the project
     * @param p_fileName the project file name to read from
     * @param p_projectFileSerialiser the file serialiser
     */
    public void readProjectFile(final FormContext p_formContext,
                                final String p_fileName,
                                final XmlSerialiser p_projectFileSerialiser)
    {
        try
        {
            // The context is reset before reading. Read failures are logged and rethrown as an
            // IllegalStateException, so the caller does not generate into the reset context.
            p_formContext.resetContext(true, true);

            // Reads with the current version control connection from EnterpriseConnection.
            p_projectFileSerialiser.readProject(p_formContext,
                                                p_fileName,
                                                EnterpriseConnection.getVCConnection(),
                                                null,
                                                false);
        }
        catch (Exception ex)
        {
            LOG.error(ex.getMessage(), ex);
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Save the current project file.
     *
     * @param p_ide the Project IDE
     * @param p_formContext THe form context that contains the project
     * @param p_fileName the project file name to save too
     * @param p_projectFileSerialiser the file serialiser
     *
     * @return true if the file was saved successfully, false otherwise
     */
    public boolean saveProjectFile(final ProjectIDE p_ide,
                                   final FormContext p_formContext,
                                   final String p_fileName,
                                   final XmlSerialiser p_projectFileSerialiser)
    {
        try
        {
            // The project is written to '<name>.tmp' first and renamed over the target only after
            // the write returns, so a failed write leaves any existing file untouched; the rename
            // is given the IDE state's backup count.
            String ifpFileName = p_fileName + ".tmp";

            p_projectFileSerialiser.writeProject(p_formContext,
                                                 ifpFileName,
                                                 EnterpriseConnection.getVCConnection(),
                                                 (p_ide != null ? p_ide.getXMLTransformerOutputProperties() : null),
                                                 null);
            FileUtility.backupAndRenameFile(ifpFileName, p_fileName, ConnectIDE.getIDEState().getNumberOfBackups(), 0);
            return true;
        }
        catch (Exception ex)
        {
            LOG.error(ex.getMessage(), ex);
            // Failures are logged and reported as false, and finish then lists the file as failed.
            return false;
        }
    }

    /**
     * Asked before moving to a step; false skips it. Integration needs a new source with
     * integration ticked, data store needs data store generation, and types need lists or custom
     * types, so structures alone skips it; every other step is always shown.
     */
    public boolean displayNextStep(final String p_nextStepName)
    {
        if (p_nextStepName.equals(STEP_INTEGRATION))
        {
            // Only a new source can be integrated
            return (m_source == null && getGenerationOption(ATTR_GENERATE_INTEGRATION));
        }

        if (p_nextStepName.equals(STEP_DATA_STORE))
        {
            return (getGenerationOption(ATTR_GENERATE_DATA_STORE));
        }
        else if (p_nextStepName.equals(STEP_TYPES))
        {
            // show the list category screen only if we are generating list or custom types
            return (getGenerationOption(ATTR_GENERATE_LISTS) || getGenerationOption(ATTR_GENERATE_CUSTOM_TYPES));
        }
        else
        {
            return true;
        }
    }

    /**
     * On reaching the summary, hides the summary tabs of kinds not being generated; the types tab
     * is hidden only when lists, custom types and structures are all off.
     */
    public void nowDisplayingStep(final String p_stepName)
    {
        if (STEP_SUMMARY.equals(p_stepName))
        {
            boolean genLists = getGenerationOption(ATTR_GENERATE_LISTS);
            boolean genCustomTypes = getGenerationOption(ATTR_GENERATE_CUSTOM_TYPES);
            boolean genStructures = getGenerationOption(ATTR_GENERATE_STRUCTURES);
            boolean genDataStore = getGenerationOption(ATTR_GENERATE_DATA_STORE);
            boolean genIntegration = (m_source == null && getGenerationOption(ATTR_GENERATE_INTEGRATION));

            if (!genLists && !genCustomTypes && !genStructures)
            {
                GenericDialogHelper.showTabbedPane(this, this, null, TAB_TYPES_SUMMARY, -1, false);
            }
            if (!genDataStore)
            {
                GenericDialogHelper.showTabbedPane(this, this, null, TAB_DATA_STORE_SUMMARY, -1, false);
            }
            if (!genIntegration)
            {
                GenericDialogHelper.showTabbedPane(this, this, null, TAB_INTEGRATION_SUMMARY, -1, false);
            }
        }
    }

    @Override
    public void closeDialog(final int p_closeAction)
    {
        // Clears the per-run state so a later run parses the EDMX again and starts with no source
        // chosen.
        m_edmxImporter = null;
        m_source = null;
        super.closeDialog(p_closeAction);
    }
}
