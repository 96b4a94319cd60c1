package com.fendenor.connect.integration.iris.serialiser;

/**
 * Defines the manner in which the data read from IRIS is stored. This may be as a
 * SessionDictionary or via the SharedData structure.
 */
public interface IReadDataHandler {
    
    boolean canReadGroup(String p_irisGroupName);
    
    void notifyEndGroup(String p_irisGroupName);
    
    /**
     * Called from setValue for every element, including null or empty values, values that failed
     * to parse and elements with no matching property.
     */
    void notifySetValue(String p_fqdaName, String p_value);
    
    void notifyInvalidDataItem(String p_fqdaName, String p_irisName, String p_errorMsg);
    
    String getElementName(String p_name);
}
