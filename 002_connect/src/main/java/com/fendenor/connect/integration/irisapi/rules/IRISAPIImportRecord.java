package com.fendenor.connect.integration.irisapi.rules;

import com.acquire.intelligentforms.FormContext;
import com.acquire.intelligentforms.entities.swagger.SwaggerImportRecord;

/**
 * The import record class gets created each time an import is performed, it contains the variables that are then used by the
 * import wizard.
 */
public class IRISAPIImportRecord extends SwaggerImportRecord {

    public static final String CLASSNAME = "IRISAPIImportRecord";

    static {
        // The display name is keyed by CLASSNAME.
        setClassDisplayName(CLASSNAME, "IRIS API Import Record");
    }

    public static String getClassIdentifier() {
        return CLASSNAME;
    }

    public IRISAPIImportRecord(FormContext p_formContext) {
        super(p_formContext);
    }

    public String getImportUpdateWizardClassName() {
        // The wizard is referenced by its fully qualified name. Moving or renaming that class
        // requires updating this string.
        return "com.fendenor.connect.integration.irisapi.ide.dialogs.IRISAPIImportWizard";
    }

}
