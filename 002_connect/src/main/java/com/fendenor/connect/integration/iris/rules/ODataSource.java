/*
 * Declares an IDE entity type for connecting to an OData service. A static block registers the
 * attribute definitions for the "OData Source" class tab by tab: engine, authentication, service
 * URI and encoding on Connection, then HTTP headers, then timeouts on Advanced. Each registration
 * goes through a helper that passes parallel arrays indexed alike. Instances read and write those
 * attributes by the same name constants, attach an ODataDefinition when constructed, and decide
 * per attribute whether the editor shows it. The authentication and service helpers take a name
 * prefix, but the accessors here read unprefixed names, which match the static block's null-prefix
 * calls.
 */
package com.fendenor.connect.integration.iris.rules;

import com.acquire.intelligentforms.ContextObject;
import com.acquire.intelligentforms.entities.DataSource;
import com.acquire.intelligentforms.entities.GenericNode;
import com.acquire.intelligentforms.entities.Property;

import java.util.Map;

import org.apache.http.Consts;

/**
 * Entity for representing an OData source.
 */
public class ODataSource extends DataSource {

	//
	// Entity attribute names
	public static final String ATTR_EDMX_FILENAME = "EDMXFileName";

	/**
	 * The engine choice decides, in isAttributeApplicable, whether the custom engine class
	 * attribute is shown; that happens only when its value equals ODATA_ENGINE_CUSTOM.
	 */
	public static final String ATTR_ODATA_ENGINE = "ODataEngine";
	public static final String ATTR_CUSTOM_ENGINE_CLASS = "ODataCustomEngineClass";
	public static final String ODATA_ENGINE_CUSTOM = "Custom";

	public static final String ATTR_SERVICE_ROOT_URI = "ServiceRootUri";

	public static final String ATTR_AUTH_USER_NAME = "AuthUserName";
	public static final String ATTR_AUTH_PASSWORD = "AuthPassword";

	/**
	 * The encoding combo stores one of the codeset entries, and only CUSTOM_ENCODING_OPTION makes
	 * the CustomEncoding field applicable.
	 */
	public static final String ATTR_CHARACTER_ENCODING = "CharacterEncoding";
	public static final String ATTR_CUSTOM_ENCODING = "CustomEncoding";
	public static final String CUSTOM_ENCODING_OPTION = "Custom Encoding";

	/**
	 * Both timeouts are in milliseconds according to their help texts; the default values are set
	 * in addODataConnectionAttributes.
	 */
	public static final String ATTR_CONNECTION_TIMEOUT = "ConnectionTimeout";
	public static final String ATTR_CONNECTION_ATTEMPTS = "ConnectionAttemtps";
	public static final String ATTR_SOCKET_TIMEOUT = "SocketTimeout";

	public static final String HELP_TEXT_SOCKET_TIMEOUT = "This is the timeout in milliseconds for waiting for data "
			+ "to be returned from the source. A timeout value of zero is interpreted as an infinite timeout.";

	// Tab Names
	public static final String TAB_CONNECTION = "Connection";
	public static final String TAB_ADVANCED = "Advanced";

	/**
	 * The same handler class name is registered for the entity as a whole and for the engine combo
	 * field.
	 */
	public static final String DIALOG_HANDLER = "com.fendenor.connect.integration.iris.ide.dialoghandlers.ODataSourceDialogHandler";

	// Classname of the entity type
	static public final String CLASSNAME = "OData Source";

	static {
		// OData engine settings
		String tabName = TAB_CONNECTION;
		// Every helper receives the class identifier, so all definitions are registered under
		// "OData Source"; each tab name passed must be one of those listed in setRequiredTabNames
		// below.
		addODataEngineAttributes(getClassIdentifier(), tabName);

		// Add auth settings
		addODataAuthenticationAttributes(getClassIdentifier(), null, tabName);

		// Add Service
		addODataServiceAttributes(getClassIdentifier(), null, tabName);

		// Character encoding
		addEncodingAttributes(getClassIdentifier(), TAB_CONNECTION);

		// Http Headers
		tabName = "Http Headers";
		// Header attributes come from InvokeIRISRule, so this entity uses that rule's header
		// definitions; the literal tab name is repeated in setRequiredTabNames and the two must
		// stay equal.
		InvokeIRISRule.addHttpHeaderAttributes(getClassIdentifier(), tabName);

		// Add the connection attributes
		tabName = TAB_ADVANCED;
		addODataConnectionAttributes(getClassIdentifier(), tabName);

		// The tab order here is Connection, Http Headers, Advanced, matching the tab names handed
		// to each helper above.
		setRequiredTabNames(getClassIdentifier(), new String[] { TAB_CONNECTION, "Http Headers", TAB_ADVANCED });

		setHelpFile(getClassIdentifier(), "16_integration/iris/odata_source.htm");

		setGenericDialogHandler(getClassIdentifier(), DIALOG_HANDLER);

	}

	/**
	 * Returns CLASSNAME, which is the key for every registration in the static block.
	 */
	public static String getClassIdentifier() {
		return CLASSNAME;
	}

	public static void addODataEngineAttributes(String p_className, String p_tabName) {
		StringBuilder engineTypes = new StringBuilder();
		// Builds "IRIS with XML^IRIS with XML|IRIS with JSON^IRIS with JSON|Custom^Custom", with
		// entries split by "|" and the same text on either side of "^"; the default "IRIS with
		// XML" matches the first entry.
		engineTypes.append("IRIS with XML").append("^").append("IRIS with XML").append("|");
		engineTypes.append("IRIS with JSON").append("^").append("IRIS with JSON").append("|");
		engineTypes.append(ODATA_ENGINE_CUSTOM).append("^").append(ODATA_ENGINE_CUSTOM);

		// Odata engine type
		setRequiredAttributesNames(p_className,
				new String[] { ATTR_ODATA_ENGINE, ATTR_CUSTOM_ENGINE_CLASS });
		setRequiredAttributesLabel(p_className,
				new String[] { "OData Engine", "Custom OData Engine Class" });
		setRequiredAttributesHelpText(p_className,
				new String[] { "What type of OData engine serialiser do you want to use",
						"The name of the class implementing ODataEngine interface" });
		// Index 0 is the engine combo fed by engineTypes and index 1 is a text field accepting any
		// characters; every array in this method has exactly these two positions.
		setRequiredAttributesComponentType(p_className, new String[] { "javax.swing.JComboBox",
				"com.acquire.intelligentforms.ide.dialogs.RichTextField|MULTI_RICH_VALUES" });
		setRequiredAttributesComponentValue(p_className,
				new Object[] { engineTypes.toString(), "ALL_CHARS" });
		setRequiredAttributesManadatory(p_className, new boolean[] { true, true });
		setRequiredAttributesEntityDependence(p_className, new Class[] { null, null });
		setRequiredGenericDialogHandler(p_className, new String[] { DIALOG_HANDLER, null });
		// The listener flag is true only for the engine combo, the attribute whose value
		// isAttributeApplicable checks to show or hide the custom class field.
		setRequiredAttributesListener(p_className, new boolean[] { true, false });
		setRequiredAttributesDefaultValues(p_className,
				new String[] { "IRIS with XML", "" });
		setRequiredAttributesTab(p_className, new String[] { p_tabName, p_tabName });
	}

	public static void addODataAuthenticationAttributes(String p_className, String p_attrPrefix, String p_tabName) {
		// A null prefix becomes an empty string so that no "null" text enters the names; with the
		// static block's null, the names are plain AuthUserName and AuthPassword, which
		// getUsername and getPassword read.
		p_attrPrefix = (p_attrPrefix == null) ? "" : p_attrPrefix;

		setRequiredAttributesNames(p_className,
				new String[] { p_attrPrefix + ATTR_AUTH_USER_NAME, p_attrPrefix + ATTR_AUTH_PASSWORD });
		setRequiredAttributesLabel(p_className,
				new String[] { "User Name", "Password" });
		setRequiredAttributesHelpText(p_className,
				new String[] { "The username to use to authenticate with for the service call",
						"The password to use for the service call" });
		setRequiredAttributesComponentType(p_className, new String[] {
				"com.acquire.intelligentforms.ide.dialogs.RichTextField|MULTI_RICH_VALUES",
				"com.acquire.intelligentforms.ide.dialogs.RichTextField|MULTI_RICH_VALUES" });
		setRequiredAttributesComponentValue(p_className,
				new Object[] { "ALL_CHARS", "ALL_CHARS" });
		// Both credentials are optional and default to empty strings.
		setRequiredAttributesManadatory(p_className, new boolean[] { false, false });
		setRequiredAttributesEntityDependence(p_className, new Class[] { null, null });
		setRequiredGenericDialogHandler(p_className, new String[] { null, null });
		setRequiredAttributesListener(p_className, new boolean[] { false, false });
		setRequiredAttributesDefaultValues(p_className,
				new String[] { "", "" });
		setRequiredAttributesTab(p_className,
				new String[] { p_tabName, p_tabName });
	}

	public static void addODataServiceAttributes(String p_className, String p_attrPrefix, String p_tabName) {
		p_attrPrefix = (p_attrPrefix == null) ? "" : p_attrPrefix;

		setRequiredAttributesNames(p_className,
				new String[] { p_attrPrefix + ATTR_SERVICE_ROOT_URI });
		setRequiredAttributesLabel(p_className,
				new String[] { "Service Root URI" });
		setRequiredAttributesHelpText(p_className,
				new String[] { "The Service Root URI, example: 'http://host:port/service.svc" });
		setRequiredAttributesComponentType(p_className, new String[] {
				"com.acquire.intelligentforms.ide.dialogs.RichTextField|MULTI_RICH_VALUES" });
		setRequiredAttributesComponentValue(p_className,
				new Object[] { "ALL_CHARS" });
		// The service root URI is the only entry here and is mandatory; getTooltip shows its
		// unprefixed value.
		setRequiredAttributesManadatory(p_className, new boolean[] { true });
		setRequiredAttributesEntityDependence(p_className, new Class[] { null });
		setRequiredGenericDialogHandler(p_className, new String[] { null });
		setRequiredAttributesListener(p_className, new boolean[] { false });
		setRequiredAttributesDefaultValues(p_className,
				new String[] { "" });
		setRequiredAttributesTab(p_className,
				new String[] { p_tabName });
	}

	public static void addEncodingAttributes(String p_className, String p_tabName) {
		// character encoding codeset
		setRequiredAttributesNames(p_className,
				new String[] { ATTR_CHARACTER_ENCODING, ATTR_CUSTOM_ENCODING });
		setRequiredAttributesLabel(p_className,
				new String[] { "Character Encoding", "Custom Encoding" });
		setRequiredAttributesHelpText(p_className,
				new String[] { "The character encoding used for the HTTP request",
						"Custom encoding to be used by the HTTP request" });
		setRequiredAttributesComponentType(p_className, new String[] { "javax.swing.JComboBox",
				"com.acquire.intelligentforms.ide.dialogs.RichTextField|MULTI_RICH_VALUES" });

		StringBuilder codeset = new StringBuilder();
		// Charsets are appended by their names, giving "UTF-8|ISO-8859-1|US-ASCII|Custom
		// Encoding"; unlike the engine list, these entries have no "^" part.
		codeset.append(Consts.UTF_8).append("|").append(Consts.ISO_8859_1).append("|").append(Consts.ASCII)
				.append("|").append(CUSTOM_ENCODING_OPTION);
		setRequiredAttributesComponentValue(p_className,
				new Object[] { codeset.toString(), "ALL_CHARS" });
		setRequiredAttributesManadatory(p_className, new boolean[] { true, true });
		setRequiredAttributesEntityDependence(p_className, new Class[] { null, null });
		setRequiredGenericDialogHandler(p_className, new String[] { null, null });
		// As with the engine, only the combo carries a listener, since its value decides whether
		// CustomEncoding applies.
		setRequiredAttributesListener(p_className, new boolean[] { true, false });
		// Consts.UTF_8.toString() yields "UTF-8", the first codeset entry.
		setRequiredAttributesDefaultValues(p_className,
				new String[] { Consts.UTF_8.toString(), "" });
		setRequiredAttributesTab(p_className,
				new String[] { p_tabName, p_tabName });
	}

	public static void addODataConnectionAttributes(String p_className, String p_tabName) {

		// Connection attributes
		setRequiredAttributesNames(p_className, new String[] { ATTR_CONNECTION_TIMEOUT,
				ATTR_CONNECTION_ATTEMPTS, ATTR_SOCKET_TIMEOUT });
		setRequiredAttributesLabel(p_className,
				new String[] { "Connection Timeout", "Connection Attempts", "Socket Timeout" });
		setRequiredAttributesHelpText(p_className,
				new String[] {
						"This is the timeout in milliseconds for connecting to the source. A "
								+ "timeout value of zero is interpreted as an infinite timeout.",
						"The number of times to attempt a connection to the source",
						HELP_TEXT_SOCKET_TIMEOUT });
		setRequiredAttributesComponentType(p_className, new String[] {
				"com.acquire.intelligentforms.ide.dialogs.RichTextField|MULTI_RICH_VALUES",
				"com.acquire.intelligentforms.ide.dialogs.RichTextField|MULTI_RICH_VALUES",
				"com.acquire.intelligentforms.ide.dialogs.RichTextField|MULTI_RICH_VALUES" });
		// These three fields take the NUMERIC component value, where the text fields registered
		// above take ALL_CHARS.
		setRequiredAttributesComponentValue(p_className,
				new Object[] { "NUMERIC", "NUMERIC", "NUMERIC" });
		setRequiredAttributesManadatory(p_className, new boolean[] { true, true, true });
		setRequiredAttributesEntityDependence(p_className, new Class[] { Property.class, Property.class, Property.class });
		setRequiredGenericDialogHandler(p_className, new String[] { null, null, null });
		setRequiredAttributesListener(p_className, new boolean[] { false, false, false });
		// The defaults are 5000 ms to connect, 2 connection attempts and 60000 ms waiting for
		// data.
		setRequiredAttributesDefaultValues(p_className,
				new String[] { String.valueOf(5000),
						String.valueOf(2),
						String.valueOf(60000) });
		setRequiredAttributesTab(p_className,
				new String[] { p_tabName, p_tabName, p_tabName });
	}

	/**
	 * Constructor.
	 * 
	 * @param p_context the context.
	 */
	public ODataSource(ContextObject p_context) {
		// The superclass is constructed first; the integration definition and class type are then
		// set on the new instance before the meta attributes are checked for the context.
		super(p_context);
		setIntegrationDefinition(new ODataDefinition());
		setClassType(getClass());

		// Meta attributes
		ODataMetaAttributes.addODataMetaAttributesIfRequired(p_context);
	}

	//
	// Intermediate entity methods
	public String getTooltip() {
		// If the URI attribute is null, string concatenation ends the tooltip with the text
		// "null".
		return "Connection to OData service at " + getAttribute(ATTR_SERVICE_ROOT_URI);
	}

	/**
	 * EDMXFileName is not among the attributes declared in the static block; it holds whatever
	 * setEDMXFileName stored.
	 */
	public String getEDMXFileName() {
		return (String) getAttribute(ATTR_EDMX_FILENAME);
	}

	public void setEDMXFileName(String p_edmxFileName) {
		setAttribute(ATTR_EDMX_FILENAME, p_edmxFileName);
	}

	/**
	 * Reads the unprefixed name, matching the static block's registration with a null prefix.
	 */
	public String getUsername() {
		return (String) getAttribute(ATTR_AUTH_USER_NAME);
	}

	public String getPassword() {
		return (String) getAttribute(ATTR_AUTH_PASSWORD);
	}

	/**
	 * Overridden to ensure that the OverrideAttributes is not shown in this
	 * entity.
	 */
	@Override
	public boolean isAttributeApplicable(String p_attrName, Map<String, Object> p_attrValues, GenericNode p_parentNode) {
		// OverrideAttributes is hidden whatever its value, before the other checks run.
		if ("OverrideAttributes".equals(p_attrName)) {
			return false;
		}

		// The custom engine class applies only when the engine equals "Custom"; with "IRIS with
		// JSON", for example, it is hidden.
		if (ATTR_CUSTOM_ENGINE_CLASS.equals(p_attrName) && !getAttribute(ATTR_ODATA_ENGINE).equals(ODATA_ENGINE_CUSTOM)) {
			return false;
		} else if (ATTR_CUSTOM_ENCODING.equals(p_attrName)
				&& !getAttribute(ATTR_CHARACTER_ENCODING).equals(ODataSource.CUSTOM_ENCODING_OPTION)) {
			return false;
		} else {
			// Every other attribute, and each custom field whose trigger value is selected, falls
			// through to the superclass rule.
			return super.isAttributeApplicable(p_attrName, p_attrValues, p_parentNode);
		}
	}

}
