/*
 * Decides, for a writer walking data groups and properties, which items are written, which are
 * written even when empty, and what names they get. It also keeps a per-path record of the last
 * instance number written. The nested BasicWriteDataHandler answers the output questions from node
 * attributes: ODataUsed says whether an item is written at all, and ODataNullable whether an empty
 * one is still written. It passes names and group types through unchanged, and its instance
 * tracking works only after setGroupToLastInstanceMap supplies a map.
 */
package com.fendenor.connect.integration.iris.serialiser;

import com.acquire.intelligentforms.entities.GenericAttributeNode;
import com.acquire.intelligentforms.entities.Property;
import com.acquire.intelligentforms.entities.PropertyGroup;
import com.acquire.util.ConvertUtility;
import com.acquire.util.IntegerFactory;

import java.util.Map;

public interface IWriteDataHandler {

  public static class BasicWriteDataHandler implements IWriteDataHandler {

    /**
     * Held by reference and written through, so the caller's map sees each update; it stays null
     * until a map is set.
     */
    private Map<String,Integer> m_groupToLastInstanceLookup = null;
    protected boolean m_processMetadata;

    @Override
    public String getElementName( String p_name ) {
      return p_name;
    }

    @Override
    public boolean canOutputProperty( Property p_property ) {
      // A null property, or one whose attribute is missing or does not convert, is not written,
      // because the conversion defaults to false.
      if ( p_property != null ) {
        return ConvertUtility.convertToBoolean( p_property.getAttribute( "ODataUsed" ), false );
      }
      return false;
    }
    
    @Override
    public boolean outputEmptyProperty( Property p_property ) {
      return writeEmptyValue( p_property );
    }
    
    @Override
    public boolean canOutputPropertyGroup( PropertyGroup p_propertyGroup ) {
      if ( p_propertyGroup != null ) {
        return ConvertUtility.convertToBoolean( p_propertyGroup.getAttribute( "ODataUsed" ), false );
      }
      return false;
    }
    
    @Override
    public boolean outputEmptyPropertyGroup( PropertyGroup p_propertyGroup ) {
      return writeEmptyValue( p_propertyGroup ); 
    }

    @Override
    public String getGroupTypeName( String p_groupType ) {
      return p_groupType;
    }
    
    /**
     * Shared by the property and group checks, so one attribute rule governs empty output for both
     * kinds of node; a null node gives false.
     */
    protected boolean writeEmptyValue( GenericAttributeNode p_attrNode ) {
      if ( p_attrNode != null ) {
        return ConvertUtility.convertToBoolean( p_attrNode.getAttribute( "ODataNullable" ), false );
      }
      return false;
    }

    @Override
    public void setGroupToLastInstanceMap( Map<String,Integer> p_groupToLastInstanceLookup ) {
      m_groupToLastInstanceLookup = p_groupToLastInstanceLookup;
    }

    @Override
    public int getLastInstanceForGroup( String p_dataGroupPath ) {
      // Returns -1 when no map has been set or the path has no entry, so callers can tell "nothing
      // recorded" from a stored number.
      Integer instance = m_groupToLastInstanceLookup != null ? m_groupToLastInstanceLookup.get( p_dataGroupPath ) : null;
      return instance != null ? instance.intValue() : -1;
    }

    @Override
    public void setLastInstanceForGroup( String p_dataGroupPath, int p_lastInstance ) {
      // With no map set the update is dropped silently, and getLastInstanceForGroup keeps
      // returning -1.
      if ( m_groupToLastInstanceLookup != null ) {
        m_groupToLastInstanceLookup.put( p_dataGroupPath, IntegerFactory.getInteger( p_lastInstance ) );
      }
    }

    @Override
    public void setProcessMetadata( boolean p_processMetadata ) {
      m_processMetadata = p_processMetadata;
    }

    @Override
    public boolean isProcessMetadata() {
      return m_processMetadata;
    }
  }
  
  public String getElementName( String p_name );
  
  public boolean canOutputProperty( Property p_property );
  
  public boolean outputEmptyProperty( Property p_property  );
  
  public boolean canOutputPropertyGroup( PropertyGroup p_propertyGroup );
  
  public boolean outputEmptyPropertyGroup( PropertyGroup p_propertyGroup );
  
  public String getGroupTypeName( String p_groupType );
  
  public void setGroupToLastInstanceMap( Map<String,Integer> p_groupToLastInstanceLookup );
  
  public int getLastInstanceForGroup( String p_dataGroupPath );
  
  public void setLastInstanceForGroup( String p_dataGroupPath, int p_lastInstance );
  
  public void setProcessMetadata( boolean p_processMetadata );
  
  public boolean isProcessMetadata();
}
