/*
 * Groups the IRIS API source, rule and import-record classes into one integration by handing them
 * out through getters, so the framework can find all three from a single definition object. The
 * IRIS API data source and integration rule constructors each install a new instance of it. The
 * integration's name is its own CLASSNAME, while the source name comes from IRISAPIDataSource's
 * identifier.
 */
package com.fendenor.connect.integration.irisapi.rules;

import com.acquire.intelligentforms.entities.swagger.SwaggerDefinition;

/**
 * This class is a wrapper for the main Swagger integration.
 */
public class IRISAPIDefinition extends SwaggerDefinition {

    private static final long serialVersionUID = 1L;

    private static final String CLASSNAME = "IRIS API Integration";

    public static String getClassIdentifier() {
        return CLASSNAME;
    }

    /**
     * These class references are fixed at class load, so every definition instance reports the
     * same three classes.
     */
    private static final Class<?> SOURCE_CLASS = IRISAPIDataSource.class;

    private static final Class<?> RULE_CLASS = IRISAPIIntegrationRule.class;

    private static final Class<?> IMPORT_RECORD_CLASS = IRISAPIImportRecord.class;

    public String getIntegrationName() {
        return getClassIdentifier();
    }

    public Class<?> getIntegrationSource() {
        return SOURCE_CLASS;
    }

    public String getSourceName() {
        return IRISAPIDataSource.getClassIdentifier();
    }

    public Class<?> getIntegrationRule() {
        return RULE_CLASS;
    }

    public Class<?> getIntegrationImportRecord() {
        return IMPORT_RECORD_CLASS;
    }

}
