/*
 * Holds the naming conventions for IRIS multi-value and single-value groups, with helpers that use
 * them. expandMVGroups walks a data group's tree and gives each visited PropertyGroup whose
 * element child has no instance in the session dictionary one empty instance, so it shows at least
 * one row. isWithinGroup tells whether a property sits directly in such an element group.
 * EGroupType builds and recognises group names by suffix.
 */
package com.fendenor.connect.integration.iris.utils;

import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.entities.GenericLeafNode;
import com.acquire.intelligentforms.entities.GenericNode;
import com.acquire.intelligentforms.entities.LinkedEntity;
import com.acquire.intelligentforms.entities.Property;
import com.acquire.intelligentforms.entities.PropertyGroup;
import com.acquire.intelligentforms.entities.util.AbstractGenericNodeProcessor;
import com.acquire.intelligentforms.entities.util.EntityUtility;

public class IRISMvGroup
{

    // ============================================================================
    // PUBLIC CONSTANTS
    // ============================================================================
    public static final String ELEMENT_GROUP_NAME = "element";
    public static final String MV_VALUE_POSITION = "valuePosition";
    public static final String SUB_VALUE_POSITION = "subValuePosition";
    public static final String MV_GROUP_SUFFIX = "MvGroup";
    public static final String SV_GROUP_SUFFIX = "SvGroup";

    // ============================================================================
    // PUBLIC METHODS
    // ============================================================================
    /**
     * Expands MV groups to have a minimum number of rows (one blank one at
     * least).
     *
     * @param p_session
     *            The session.
     * @param p_dataGroup
     *            The data group.
     */
    public static void expandMVGroups(final FormSession p_session, PropertyGroup p_dataGroup)
    {
        // A null data group is ignored and nothing is added.
        if(p_dataGroup != null) {
            EntityUtility.processChildrenInTreeOrder(p_dataGroup, new AbstractGenericNodeProcessor()
            {
                @Override
                public int process(GenericLeafNode p_child, LinkedEntity p_linkedEntity, GenericNode p_parent, Object p_userObject)
                {
                    if(p_child instanceof PropertyGroup) {
                        try{
                            // The key points at this group's element child, so a group key Foo
                            // gives Foo.element[C].
                            String propertyGroupKey = ((PropertyGroup) p_child).getPropertyGroupKey(null, true) + "." + ELEMENT_GROUP_NAME + "[C]";


                            int lastInstance = p_session.getSessionDictionary().getLastInstance(propertyGroupKey);
                            // Below 1 means no row exists yet; groups that already have rows are
                            // left unchanged.
                            if(lastInstance < 1) {

                                //no data present, init a new empty data group
                                p_session.getSessionDictionary().addDataGroupInstance(propertyGroupKey);
                            }
                        }catch(Exception e) {}



                    }
                    return 1;
                }
            });
        }

    }

    public static boolean isWithinGroup(Property p_property)
    {
        // Only the direct parent is compared, so a property nested deeper under an element group
        // gives false.
        String parentName =  p_property.getParent().getName();
        return ELEMENT_GROUP_NAME.equals(parentName);
    }
    // ============================================================================
    // PUBLIC Enums
    // ============================================================================
    public static enum EGroupType
    {
        MV_GROUP(MV_GROUP_SUFFIX),
        SV_GROUP(SV_GROUP_SUFFIX);

        private final String m_groupSuffix;

        EGroupType(String p_groupSuffix)
        {
            m_groupSuffix = p_groupSuffix;
        }

        public String getGroupName(String p_baseGroupName)
        {
            // For example, MV_GROUP with base name Errors_Errors gives Errors_ErrorsMvGroup, the
            // errors group name.
            return p_baseGroupName + m_groupSuffix;
        }

        public boolean isGroup(String p_name)
        {
            // The match is case-sensitive and uses only the suffix, so null gives false and the
            // bare suffix alone gives true.
            return (p_name != null) && p_name.endsWith(m_groupSuffix);
        }

        public String getGroupSuffix()
        {
            return m_groupSuffix;
        }
    }

}
