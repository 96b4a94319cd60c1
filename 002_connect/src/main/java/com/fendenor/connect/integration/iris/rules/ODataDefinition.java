/*
 * Registers an OData integration with the host framework through fixed values: InvokeIRISRule is
 * the rule class and ODataSource the source class. Interface, relationship, mapping, list
 * importer, mapping generator and import record classes are all null, as are the mapping set,
 * relationship and mapping names. Feature flags disallow deletion and relationship data group
 * increments, allow recursive mappings with data groups, and mark the integration as not
 * licensable. populateDefaultViews writes one default grid view.
 */
package com.fendenor.connect.integration.iris.rules;

import com.acquire.intelligentforms.entities.IntegrationDefinition;
import com.acquire.intelligentforms.ide.grid.GridState;

import java.util.Properties;

public class ODataDefinition extends IntegrationDefinition
{
  private static final long serialVersionUID = 1L;

  private static final String CLASSNAME = "OData Integration";

  private static final String MAPPING_SET_NAME = null;
  private static final String RELATIONSHIP_NAME = null;
  private static final String MAPPING_NAME = null;

  /**
   * Hot keys are still returned by their getters even though the matching names are null.
   */
  private static final Character MAPPING_SET_KEY = 'S';
  private static final Character RELATIONSHIP_KEY = 'O';
  private static final Character MAPPING_KEY = 'P';

  private static final Class<?> RULE_CLASS = InvokeIRISRule.class;
  private static final Class<?> SOURCE_CLASS = ODataSource.class;
  private static final Class<?> INTERFACE_CLASS = null;
  private static final Class<?> RELATIONSHIP_CLASS = null; 
  private static final Class<?> MAPPING_CLASS = null; 
  private static final Class<?> LIST_IMPORTER_CLASS = null; 
  private static final Class<?> MAPPING_GENERATOR_CLASS = null; 
  private static final Class<?> IMPORT_RECORD_CLASS = null;


  @Override
  public String getIntegrationName()
  {
    // Reuses the static identifier so code without an instance gets the same name.
    return getClassIdentifier();
  }

  public static String getClassIdentifier()
  {
    return CLASSNAME;
  }

  public Class<?> getIntegrationRule()
  {
    return RULE_CLASS;
  }

  public Class<?> getIntegrationSource()
  {
    return SOURCE_CLASS;
  }

  public Class<?> getIntegrationInterface()
  {
    return INTERFACE_CLASS;
  }

  public Class<?> getIntegrationRelationship()
  {
    return RELATIONSHIP_CLASS;
  }

  public Class<?> getIntegrationMapping()
  {
    return MAPPING_CLASS;
  }

  public Class<?> getListImporter()
  {
    return LIST_IMPORTER_CLASS;
  }
  
  public Class<?> getMappingGenerator()
  {
    return MAPPING_GENERATOR_CLASS;
  }
  
  public Class<?> getIntegrationImportRecord()
  {
    return IMPORT_RECORD_CLASS;
  }

  public String getMappingSetName()
  {
    return MAPPING_SET_NAME;
  }

  public String getRelationshipName()
  {
    return RELATIONSHIP_NAME;
  }

  public String getMappingName()
  {
    return MAPPING_NAME;
  }

  public boolean isRelationshipRecursive()
  {
    return false;
  }

  public boolean isMappingRecursive()
  {
    return true;
  }

  public boolean isMappingDataGroupsAllowed()
  {
    return true;
  }

  public boolean isMappingSessionDictionaryAllowed()
  {
    return false;
  }

  public boolean isTypeRequired()
  {
    return false;
  }

  @Override
  public boolean isDeleteAllowed()
  {
    return false;
  }

  @Override
  public boolean isRelationshipDataGroupIncrementAllowed()
  {
    return false;
  }

  public static Boolean isLicensable()
  {
    return Boolean.FALSE;
  }

  public Character getMappingSetHotKey()
  {
    return MAPPING_SET_KEY;
  }

  public Character getRelationshipHotKey()
  {
    return RELATIONSHIP_KEY;
  }

  public Character getMappingHotKey()
  {
    return MAPPING_KEY;
  }

  public void populateDefaultViews(Properties p_properties, String p_gridKey)
  {
    // The view count of "1" matches the single view written at index 0 below.
    p_properties.setProperty(GridState.getViewCountKey(p_gridKey), "1");
    p_properties.setProperty(GridState.getViewNameKey(p_gridKey, 0), "Default");
    // The default view shows tree type, auth user name, auth password and service root URI, each
    // entry followed by -1 in the stored list.
    p_properties.setProperty(GridState.getViewColumnsKey(p_gridKey, 0), "TreeType,-1,AuthUserName,-1,AuthPassword,-1,ServiceRootUri,-1");
  }

  public String getSourceName()
  {
    // Uses ODataSource's own identifier, so the name always matches the class that
    // getIntegrationSource returns.
    return ODataSource.getClassIdentifier();
  }

}
