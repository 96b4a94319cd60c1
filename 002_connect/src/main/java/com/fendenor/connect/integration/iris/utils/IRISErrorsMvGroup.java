package com.fendenor.connect.integration.iris.utils;

import com.acquire.intelligentforms.entities.IntegrationErrorsGroup;
import com.acquire.intelligentforms.entities.PropertyGroup;

/** Error group that is populated using the IRIS Multi value group naming
 * conventions.
 *
 */
public class IRISErrorsMvGroup
        extends IntegrationErrorsGroup
{
    // ============================================================================
    // PUBLIC CONSTANTS
    // ============================================================================

    /** The MV name of the check errors group. */
    public static final String ERRORS_GROUP_NAME = "Errors_ErrorsMvGroup";
    /**
     * Field names used for each row of the errors MV group.
     */
    public static final String ERRORS_INFO_NAME = "Info";
    public static final String ERRORS_TEXT_NAME = "Text";
    public static final String ERRORS_CODE_NAME = "Code";
    public static final String ERRORS_TYPE_NAME = "Type";

    /** Error types/codes returned by integration. */
    public static final String ERROR_TYPE_ERROR = "ERROR";
    public static final String ERROR_TYPE_NON_FATAL_ERROR = "NON_FATAL_ERROR";
    public static final String ERROR_TYPE_OVERRIDE = "OVERRIDE";
    /**
     * WARNING is the same string as OVERRIDE, so isOverride also returns true for warnings. The
     * two cannot be told apart by type.
     */
    public static final String ERROR_TYPE_WARNING = ERROR_TYPE_OVERRIDE;
    public static final String ERROR_TYPE_MESSAGE = "MESSAGE";

    // ============================================================================
    // PUBLIC CONSTRUCTOR
    // ============================================================================

    /** Creates a new errors group.
     *
     * @param p_type
     *            The error type.
     * @param p_code
     *            The error code.
     * @param p_text
     *            The error text.
     * @param p_info
     *            The error info.
     */
    public IRISErrorsMvGroup(String p_type, String p_code, String p_text,
            String p_info)
    {
        super(p_type, p_code, p_text, p_info);
    }

    // ============================================================================
    // PUBLIC METHODS
    // ============================================================================

    /** Determine whether the error is recorded as an override.
     *
     * @return Returns <b>true</b> if the error type is an override.
     */
    @Override
    public boolean isOverride()
    {
        // Delegates to the static check so that instance and type-string tests always agree.
        return isOverride(m_type);
    }

    // ============================================================================
    // STATIC PUBLIC METHODS
    // ============================================================================

    /** Retrieves the error group name for the specified errors version prefix.
     *
     * @param p_versionName
     *            The version name.
     */
    public static String getErrorGroupNameForVersion(String p_versionName)
    {
        // For example, "Customer" yields "Customer[1].Errors_ErrorsMvGroup", so the group is
        // always addressed under the first instance of the version group.
        return p_versionName + "[1]." + getErrorGroupName();
    }

    /** Retrieves the name that is used to identify the errors group.
     *
     * @return Returns the errors group name.
     */
    public static String getErrorGroupName()
    {
        return ERRORS_GROUP_NAME;
    }

    /** Sets the name of the group that is being used to record integration
     * errors.
     *
     * @param p_propertyGroup
     *            The property group.
     */
    public static void setErrorGroupName(PropertyGroup p_propertyGroup)
    {
        // Renames the given group in place. Afterwards isErrorGroup recognises it by that name.
        p_propertyGroup.setName(getErrorGroupName());
    }

    /** Determine whether the specified MV group name identifies an errors group.
     *
     * @param p_groupName
     *            The group name.
     * @return Returns <b>true</b> if the name identifies an error group or
     *         <b>false</b> if not.
     */
    public static boolean isErrorGroup(String p_groupName)
    {
        // Exact, case-sensitive match. A null name returns false.
        return getErrorGroupName().equals(p_groupName);
    }

    /** Determines if the error type identifies an override error.
     *
     * @param p_errorType
     *            Error type to check.
     * @return <b>true</b> if override error, otherwise <b>false</b>.
     */
    public static boolean isOverride(String p_errorType)
    {
        // Case-insensitive, so "override" matches. A null type returns false because the constant
        // is the receiver.
        return ERROR_TYPE_OVERRIDE.equalsIgnoreCase(p_errorType);
    }
}
