package com.fendenor.connect.integration.iris.ide.importer;

import com.acquire.intelligentforms.ide.mappingeditor.util.ImportWizardOptions;
import com.fendenor.connect.integration.iris.rules.InvokeIRISRule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.odata4j.edm.EdmEntitySet;

/**
 * Options selected by the user on the {@link IRISImportWizard} dialog
 *
 */
public class IRISImportData extends ImportWizardOptions{
	
	/*
	 * If IRIS Metadata is coming from an existing ODataSource
	 */
	private boolean m_autoT24Types;
	private String m_oDataSourceName;
	private String m_oDataServiceRootURI;
	private final Map<String, String> m_oDataSourceAttributes;
	
	//IRIS specific
	private boolean m_generateFromNavigationProps;
	private boolean m_allowSinglePrimaryKeyOnly;
	/**
	 * Final, so it can only be set through the constructor.
	 */
	private final boolean m_generatePresentation;
	private String m_errorsTypeToGenerate;
	/**
	 * Maps each entity set to the IRIS actions to generate for it. It may be null, as in
	 * DEFAULT_IMPORT_OPTIONS.
	 */
	private Map<EdmEntitySet, List<InvokeIRISRule.IRISAction>> m_itemsToGenerate;

	
	private boolean m_ruleProcessMetadata;
	private boolean m_ruleMapErrorsToDI;
	private boolean m_ruleStoreCountValue;
	private String m_ruleCountLocation;

	//Per Entity Set Import Data
	private Map<String, EntitySetImportData> m_entitySetRecords = new HashMap<>();
	/**
	 * Keeps the order in which addIRISImportData was called, and may hold duplicates.
	 */
	private List<String> m_entitySetNames = new ArrayList<>();
	
	//Default import options
	public static final IRISImportData DEFAULT_IMPORT_OPTIONS = new IRISImportData(true, "Lists", true, "ODataLists", true, "Data Types", true ,"ODataTypes",
			 																		true,false , null, false, null, false, false, null, null, false, false, true, false, true, null, null, false, false, false, "Auto");

	/**
	 * Creates a new IRISImportData with settings supplied by the user from the import wizard dialog
	 * Note that parentForLists and parentForTypes refer to the two fixed folders that will be the parents for any newly generated Lists and Data Types
	 * newListCategoryName and newTypeCategoryName refer to the optional child category that will be the parent for any newly generated Lists and Data Types if generateListsInNewCategory or generateTypesInNewCategory are true 
	 */
	public IRISImportData(boolean p_generateLists, String p_parentForLists, boolean p_generateListsInNewCategory, String p_newListCategoryName, 
								boolean p_generateCustomTypes, String p_parentForCustomTypes, boolean p_generateTypesInNewCategory, String p_newTypesCategoryName, 
									boolean p_generateStructures, boolean p_generateDI, String p_parentForDI, boolean p_generateDINewGroup, String p_newDataGroupName, 
										boolean p_autoT24Types, boolean p_generateIntegrationItems, String p_oDataSourceName, Map<String, String> p_oDataSourceAttrs,
											boolean p_generateProcessItems, boolean p_generateProcessItemsSeparately, boolean p_generateFromNavigationProps, boolean p_allowSinglePrimaryKeyOnly,
												boolean p_generatePresentation, String p_errorsTypeToGenerate, Map<EdmEntitySet, List<InvokeIRISRule.IRISAction>> p_itemsToGenerate,
													boolean p_ruleProcessMetadata, boolean p_ruleMapErrorsToDI, boolean p_ruleStoreCountValue, String p_ruleCountLocation)
	{
		// Arguments are positional and all 28 must stay in this order. In DEFAULT_IMPORT_OPTIONS,
		// "Lists"/"ODataLists" and "Data Types"/"ODataTypes" are the list and type parents and
		// new-category names, and the final "Auto" is ruleCountLocation.
		super(null, p_generateLists, p_parentForLists, p_generateListsInNewCategory, p_newListCategoryName, p_generateCustomTypes,
				p_parentForCustomTypes, p_generateTypesInNewCategory, p_newTypesCategoryName, p_generateStructures, p_generateDI, 
					p_parentForDI, p_generateDINewGroup, p_newDataGroupName, p_generateIntegrationItems, p_generateProcessItems, p_generateProcessItemsSeparately);
		
		
		m_autoT24Types = p_autoT24Types;
		m_oDataSourceName = p_oDataSourceName;
		// The caller's map is kept by reference, so later changes to it show through
		// getODataSourceAttributes.
		m_oDataSourceAttributes = p_oDataSourceAttrs;
		m_genProcessItems = p_generateProcessItems;
		
		//IRIS specific
		m_generateFromNavigationProps = p_generateFromNavigationProps;
		m_allowSinglePrimaryKeyOnly = p_allowSinglePrimaryKeyOnly;
		m_generatePresentation = p_generatePresentation;
		m_errorsTypeToGenerate  = p_errorsTypeToGenerate;
		m_itemsToGenerate = p_itemsToGenerate;
		m_ruleProcessMetadata = p_ruleProcessMetadata;
		m_ruleMapErrorsToDI = p_ruleMapErrorsToDI;
		m_ruleStoreCountValue = p_ruleStoreCountValue;
		m_ruleCountLocation = p_ruleCountLocation;
	}


	//**********************************************
	//Getters for internal fields
	//**********************************************

    /**
     * Indicates if ODSN is set to Auto
     * @return boolean
     */
    public boolean useAutoT24Types() { return m_autoT24Types;}    
    
    /**
     * Indicates the selected ODataSource
     * @return String
     */
    public String getODataSourceName() { return m_oDataSourceName;}
    
    /**
     * Nothing in this class assigns m_oDataServiceRootURI.
     */
    String getODataServiceRootURI() { return m_oDataServiceRootURI;}
    
    Map<String, String> getODataSourceAttributes() { return m_oDataSourceAttributes;}

    /**
     * Gets the value of the m_generatePresentation property
     * @return boolean
     */
    public boolean generatePresentation() {return m_generatePresentation;}

    /**
     * Gets the value of the m_generateFromNavigationProps property
     * @return boolean
     */
    public boolean generateItemsFromNavigationProperties() {return m_generateFromNavigationProps;}

    /**
     * Gets the value of the m_allowSinglePrimaryKeyOnly property
     * @return boolean
     */
    public boolean allowSinglePrimaryKeyOnly() {return m_allowSinglePrimaryKeyOnly;}

    /**
     * gets the type of error connection to generate
     * @return String
     */
    public String getErrorTypeToGenerate() {return m_errorsTypeToGenerate;} 

    /**
     * gets the bool to indicate whether a rule should be generated to process IRIS meta data
     * @return boolean
     */
    public boolean getRuleProcessMetadata() {return m_ruleProcessMetadata;}

    /**
     * gets the bool to indicate whether a rule should be generated to map IRIS errors to parent DI
     * @return boolean
     */    
    public boolean getRuleMapErrorsToDI() {return m_ruleMapErrorsToDI;}

    /**
     * gets the bool to indicate whether a rule should be generated to store a count value
     * @return boolean
     */
    public boolean getRuleStoreCountValue() {return m_ruleStoreCountValue;}
       
    /**
     * gets the value of the location to store the count
     * @return String
     */
    public String getRuleCountLocation() {return m_ruleCountLocation;}
    
    /**
     * gets the value of the m_itemsToGenerate property
     * @return Map<EdmEntitySet, List<IRISAction>>
     */
    public Map<EdmEntitySet, List<InvokeIRISRule.IRISAction>> getEntitySetsToGenerate() {return m_itemsToGenerate;}



    //**********************************************
    //Entity Set Records
    //**********************************************

    /**
     * This method is intended to record data per EntitySet when it is selected for import
     * @param p_serviceName
     * @param p_sourceName
     * @param p_dataGroupName
     */
    public void addIRISImportData(String p_serviceName, String p_sourceName, String p_dataGroupName){
    	// Adding the same service name twice lists it twice here, but the map keeps only the
    	// latest record.
    	m_entitySetNames.add(p_serviceName);
    	m_entitySetRecords.put(p_serviceName, new EntitySetImportData(p_dataGroupName));
    	// The record was stored on the line above, so this get always finds it.
    	m_entitySetRecords.get(p_serviceName).setSource(p_sourceName);
    	// The source name from the most recent call replaces any source set by the constructor.
    	m_oDataSourceName = p_sourceName;
    }


    //**********************************************
    //EntitySetImportData class
    //**********************************************
    /**
     * Stores the Entity Set's parameters
     *
     */
    public static class EntitySetImportData{

    	private String m_dataGroupName;
    	private String m_source;
    	private String m_dataGroup;
    	
    	/**
    	 * Source and data group start as null until their setters are called.
    	 */
    	public EntitySetImportData(String p_dataGroupName){
    		m_dataGroupName = p_dataGroupName;
    	}
    	
    	public String getDataGroupName(){
    		return m_dataGroupName;
    	}

		/**
		 * @return the source
		 */
		public String getSource() {
			return m_source;
		}

		/**
		 * @param p_source the source to set
		 */
		public void setSource(String p_source) {
			m_source = p_source;
		}

		/**
		 * @return the dataGroup
		 */
		public String getDataGroup() {
			return m_dataGroup;
		}

		/**
		 * @param p_dataGroup the dataGroup to set
		 */
		public void setDataGroup(String p_dataGroup) {
			m_dataGroup = p_dataGroup;
		} 
    }
}
