package com.fendenor.connect.securitymodel;

import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.entities.systemword.SystemWordAttribute;
import com.acquire.intelligentforms.entities.systemword.impl.globalstorage.GlobalStorageSystemWord;
import com.acquire.util.ConvertUtility;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.naming.ConfigurationException;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 *
 * System Word that generates information on the Xpressions based on the security model.<br>
 * <ol type="1">
 * <li>Tests whether the security model is loaded, that is, whether the application has secured the entire service
 * and corresponding operations.<br>
 * <code>${SECURITY_MODEL}</code></li>
 * <li>If the security model is loaded, service specific indication is returned, allowing to easily enable/disable
 * entire modules of pages related to the 'unlicensed' service.<br>
 * <code>${SECURITY_MODEL.SVC_LOAN}</code></li>
 * <li>If the security model is loaded, operation specific indication is returned, allowing to enable/disable specific
 * options at the service level.<br>
 * <code>${SECURITY_MODEL.SVC_LOAN.TXN_LOOKUP}</code></li>
 * </ol>
 * Upon initialisation, the system word behaviour is driven from one of the following configuration files:<br>
 * <ol type="a">
 * <li>If a security model configuration is parsed (in XML format) from the classpath based on the name of the file
 * referenced by the System Property <b>connect.options.security.model</b><br>
 * Configuration file spec can be found in {@link SecurityModel} and {@link SecurityModelService} and
 * {@link SecurityModelOperation}.</li>
 * <li>If the configuration file referenced does not exist, then the default 'Bridge Fendenor' configuration is applied,
 * by parsing file 'TC_SERVICES_XML.XML' in the classpath.</li>
 * <li>If neither exists then 'TC_SERVICES_XML.DEFAULT.XML' is parsed, if this file exists. This is a template
 * configuration
 * file, tuned down to the most basic, that can be used for further development, or if security is not active.</li>
 * <li>If none of the mentioned options is valid, an exception is thrown.</li>
 * </ol>
 *
 */
public class SecurityModelSystemWord extends GlobalStorageSystemWord {
    /** Storage Key in FormSession. */
    public static final String STORAGE_KEY = "SecurityModel";
    /** Name of the System Word. */
    private static final String SYSTEM_WORD_NAME = "SECURITY_MODEL";
    /** Description for documentation. */
    private static final String SYSTEM_WORD_DESC = "Security Model";
    /** Property defining external location of the XML control file for the security model. */
    private static final String PROP_SECURITY_MODEL = "connect.options.security.model";
    /** Name of the default configuration file used by Fendenor Connect to generate the security model for Fendenor Bridge. */
    private static final String SECURITY_MODEL_FILE_NAME_RUNTIME = "TC_SERVICES_XML.XML";
    /** Default configuration file name for the security model (to be used as a template). */
    private static final String SECURITY_MODEL_FILE_NAME_DEFAULT = "TC_SERVICES_XML.DEFAULT.XML";

    /**
     * Default constructor.<br>
     * Initialises itself based on the configuration file found.
     *
     * @throws IOException Existing configuration file cannot be opened.
     * @throws ConfigurationException No valid configuration file found.
     * @throws SAXException Error while parsing XML configuration file.
     * @throws ParserConfigurationException System configuration invalid.
     */
    public SecurityModelSystemWord() throws IOException, ConfigurationException, ParserConfigurationException,
            SAXException {
        super(SYSTEM_WORD_NAME, SYSTEM_WORD_DESC);

        // try-with-resources accepts a null resource and skips close for it. That is why the null
        // check can sit inside the block, while any stream that was opened is still closed after
        // parsing.
        try (InputStream is = getConfigurationStream()) {
            if (is == null) {
                throw new ConfigurationException("Configuration file for Security Model not found in classpath.");
            }

            SecurityModel model = new SecurityModel(is);
            // The attribute tree is built once from the configuration file, but each attribute
            // only yields a value from the model stored in the session. So an attribute exists for
            // every configured service and operation, whether or not the session grants it.
            generateServiceAttributes(model);
        }
    }

    /**
     * Get the configuration stream looking for (in order) either:<br>
     * a) Configuration file referenced by the property <b>connect.options.security.model</b>.<br>
     * b) Standard Fendenor Bridge configuration file.<br>
     * c) Default configuration file for the security model.
     *
     * @return Configuration stream for the model.
     */
    private InputStream getConfigurationStream() {
        // Resources are resolved through the current thread's context class loader, so the files
        // must be visible to that loader.
        ClassLoader cl = Thread.currentThread().getContextClassLoader();

        String customFile = System.getProperty(PROP_SECURITY_MODEL);
        // When the property is set but names no resource on the classpath, the lookup quietly
        // falls through to the runtime file and then the default file. No error is raised for the
        // missing custom file.
        InputStream is = (customFile == null ? null : cl.getResourceAsStream(customFile));

        if (is == null) {
            is = cl.getResourceAsStream(SECURITY_MODEL_FILE_NAME_RUNTIME);
        }

        if (is == null) {
            is = cl.getResourceAsStream(SECURITY_MODEL_FILE_NAME_DEFAULT);
        }

        return is;
    }

    /**
     * Given the security model define services attributes as in the sample below:<br>
     * <code>${SECURITY_MODEL.SVC_LOAN}</code>
     * <p>
     * <i>Note the system word only yields results if the services is accessible that is if it is defined in the provided
     * access right model.</i>
     *
     * @param p_model Security Model 'parsed' from the corresponding XML.
     */
    private void generateServiceAttributes(SecurityModel p_model) {
        for (SecurityModelService service : p_model.getServices().values()) {
            // One attribute per configured service. A service with no operations still gets its
            // attribute.
            SystemWordAttribute serviceAttribute = new ServiceAttribute(service.getName());
            generateOperationAttributes(service.getOperations(), serviceAttribute);
            addSubNode(serviceAttribute);
        }
    }

    /**
     * Generate the collection of operations attributes for the service attribute as in sample below:<br>
     * <code>${SECURITY_MODEL.SVC_LOAN.TXN_LOOKUP}</code>
     * <p>
     * <i>Note the System Word only yields the value if the corresponding parent (Services) attribute is defined in the
     * access rights model.<br>
     * Note also the service element is present even without associated operations.</i>
     *
     * @param p_operations Collection of operations for the specific service (Sub-model).
     * @param p_parent Service Attribute which is enclosing the Operation Attributes.
     */
    private void generateOperationAttributes(Map<String, SecurityModelOperation> p_operations,
            SystemWordAttribute p_parent) {
        for (SecurityModelOperation operation : p_operations.values()) {
            SystemWordAttribute operationAttribute = new OperationAttribute(operation.getName());
            p_parent.addSubNode(operationAttribute);
        }
    }

    /**
     * Retrieve the access rights reference for the current session.
     *
     * @param p_formSession Current session.
     * @return Access rights reference or null if not found.
     */
    private SecurityModel retrieveAccessRights(FormSession p_formSession) {
        // Uses the same "SecurityModel" key as SimpleSecurityModelSystemWord, so both system words
        // read the same stored model for a session.
        return (SecurityModel) getFromGlobalStorage(p_formSession, STORAGE_KEY, SecurityModel.class);
    }

    /**
     * Checks whether the security model is defined and active.
     *
     * @see SystemWord#parse(FormSession)
     * @return TRUE if there is a 'usable' security model which can be used as a source of information. FALSE
     *         otherwise.
     */
    @Override
    protected String parse(FormSession p_formSession) {
        // Reports only whether a model is stored for the session. The model's content is not
        // examined.
        return (ConvertUtility.convertToStringYN(retrieveAccessRights(p_formSession) != null));
    }

    /**
     * System Word attribute - relative to services defined in the security model.
     */
    private class ServiceAttribute extends SystemWordAttribute {

        /**
         * Constructor.
         *
         * @param p_serviceName Services name.
         */
        protected ServiceAttribute(String p_serviceName) {
            super(p_serviceName);
        }

        @Override
        public String parse(FormSession p_formSession) {
            SecurityModel accessRights = retrieveAccessRights(p_formSession);

            if (accessRights != null) {
                // Returns the service name when granted and null otherwise. Expressions therefore
                // test whether the value is present, not whether it is Y or N.
                return (accessRights.checkService(getName()) ? getName() : null);
            } else {
                return null;
            }
        }

    }

    /**
     * System Word attribute - relative to operations of a service defined in the security model.
     */
    private class OperationAttribute extends SystemWordAttribute {
        protected OperationAttribute(String p_operationName) {
            super(p_operationName);
        }

        @Override
        protected String parse(FormSession p_formSession) {
            SecurityModel accessRights = retrieveAccessRights(p_formSession);

            if (accessRights != null) {
                // getParent() is the ServiceAttribute this operation was added under in
                // generateOperationAttributes, so the first argument is the service name.
                return (accessRights.checkOperation(getParent().getName(), getName()) ? getName() : null);
            } else {
                return null;
            }

        }

    }
}
