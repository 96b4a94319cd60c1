package com.fendenor.connect.securitymodel;

import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.entities.systemword.SystemWordAttribute;
import com.acquire.intelligentforms.entities.systemword.SystemWordFunction;
import com.acquire.intelligentforms.entities.systemword.impl.globalstorage.GlobalStorageSystemWord;
import com.acquire.util.ConvertUtility;

/**
 * System Word that generate information on the rights granted by the security model to the Xpressions.<br>
 * The information is derived from the definition of the security model stored in the current session.<br>
 * Sample SystemWord definition follows:<br>
 * <ol type="1">
 * <li>Tests whether the security model is loaded, that is, whether the application has secured the entire service
 * and corresponding operations.<br>
 * <code>${SECURITY_MODEL_SIMPLE:<u>isLoaded</u>()}</code></li>
 * <li>If the security model is loaded, operation specific indication is returned, allowing to enable/disable specific
 * options at the service level.<br>
 * <code>${SECURITY_MODEL_SIMPLE:<u>checkOperation</u>(CUSTOMER,TXN_LOOKUP)}</code></li>
 * </ol>
 * Configuration file spec can be found in {@link SecurityModel} and {@link SecurityModelService} and
 * {@link SecurityModelOperation}.
 *
 */
public class SimpleSecurityModelSystemWord extends GlobalStorageSystemWord {
    /** Storage Key in Form Session. */
    public static final String STORAGE_KEY = "SecurityModel";
    /** Name of the System Word. */
    private static final String SYSTEM_WORD_NAME = "SECURITY_MODEL_SIMPLE";
    /** Description for documentation. */
    private static final String SYSTEM_WORD_DESC = "Simple Security Model";

    /**
     * Unlike SecurityModelSystemWord, no configuration file is read here. Every answer comes from
     * the model stored in the session.
     */
    public SimpleSecurityModelSystemWord() {
        super(SYSTEM_WORD_NAME, SYSTEM_WORD_DESC);

        addSubNode(new SystemWordAttribute("isLoaded", "Check if the Security Model is loaded") {
            @Override
            protected String parse(FormSession p_formSession) {
                // Gives the same result as the system word's own parse below.
                return (ConvertUtility.convertToStringYN(retrieveAccessRights(p_formSession) != null));
            }
        });

        addSubNode(new SystemWordFunction(
                "checkOperation",
                "Check if the specified operation is allowed",
                new String[] { "Service", "Operation" }) {

            @Override
            protected String parse(FormSession p_formSession, String... p_varargs) {
                SecurityModel accessRights = retrieveAccessRights(p_formSession);
                // The arguments are taken in declared order: service first, then operation. Any
                // names can be checked, not just those from a configuration file. The result is
                // the operation name when allowed and null otherwise.
                return (accessRights != null && accessRights.checkOperation(p_varargs[0], p_varargs[1]) ? p_varargs[1]
                        : null);
            }
        });
    }

    /**
     * Retrieve the access rights reference for the current session.
     *
     * @param p_formSession Current session.
     * @return Access rights reference or null if not found.
     */
    private SecurityModel retrieveAccessRights(FormSession p_formSession) {
        // Shares the "SecurityModel" key with SecurityModelSystemWord, so both words see the same
        // session model.
        return (SecurityModel) getFromGlobalStorage(p_formSession, STORAGE_KEY, SecurityModel.class);
    }

    /**
     * Checks whether the security model is defined and active.
     *
     * @see SystemWord#parse(FormSession)
     */
    @Override
    protected String parse(FormSession p_formSession) {
        return (ConvertUtility.convertToStringYN(retrieveAccessRights(p_formSession) != null));
    }
}
