// Plain stand-in for the platform class PropertyGroup, written from this project's calls.
package com.acquire.intelligentforms.entities;

import com.acquire.intelligentforms.ContextObject;
import com.acquire.util.ConvertUtility;

/** A data group of the data dictionary: data items and data groups, with up to MaxInstances instances. */
public class PropertyGroup extends LinkableNode
{
    public static final String CLASSNAME = "Data Group";
    public static final String ATTR_MAX_INSTANCES = "MaxInstances";

    static
    {
        setRequiredAttributesNames(CLASSNAME, new String[] { ATTR_MAX_INSTANCES });
        setRequiredAttributesLabel(CLASSNAME, new String[] { "Maximum Instances" });
        setRequiredAttributesDefaultValues(CLASSNAME, new String[] { "1" });
    }

    public PropertyGroup()
    {
    }

    public PropertyGroup(ContextObject p_context)
    {
        super(p_context);
    }

    public static String getClassIdentifier()
    {
        return CLASSNAME;
    }

    /** The maximum number of instances; 0 (unlimited) gives Integer.MAX_VALUE. */
    public int getMaxInstances()
    {
        int max = ConvertUtility.convertToInt(getAttributeOrDefaultValue(ATTR_MAX_INSTANCES), 1);
        return max == 0 ? Integer.MAX_VALUE : max;
    }

    /** One instance, or (dynamic) up to p_maxInstances instances, 0 meaning unlimited. */
    public void setInstances(boolean p_dynamic, int p_maxInstances)
    {
        setAttribute(ATTR_MAX_INSTANCES, String.valueOf(p_dynamic ? p_maxInstances : 1));
    }

    /** Whether the group may hold more than one instance. */
    public boolean hasMultipleInstances()
    {
        return getMaxInstances() > 1;
    }

    /** The path of the group in the data dictionary, e.g. "Customer.Address". */
    public String getPropertyGroupKey()
    {
        return getFullName();
    }

    public String getPropertyGroupKey(Object p_session, boolean p_flag)
    {
        return getPropertyGroupKey();
    }

    /** Which instances a key names: a missing index is the current instance. */
    public enum InstanceIndex
    {
        CURRENT_INSTANCE, ALL_INSTANCES
    }

    public String getPropertyGroupKey(Object p_linkedEntity, InstanceIndex p_instanceIndex)
    {
        return getPropertyGroupKey();
    }

    // ---- a group linked to a data structure holds the structure's children --------------------

    public static final String ATTR_LINKED_TO_STRUCTURE = "LinkedToStructure";
    public static final String ATTR_LINKED_STRUCTURE_NAME = "LinkedStructureName";

    public void setLinkedToStructure(boolean p_linked)
    {
        setAttribute(ATTR_LINKED_TO_STRUCTURE, p_linked ? "Y" : "N");
    }

    public boolean isLinkedToStructure()
    {
        return "Y".equals(getAttribute(ATTR_LINKED_TO_STRUCTURE));
    }

    public void setLinkedStructureName(String p_name)
    {
        setAttribute(ATTR_LINKED_STRUCTURE_NAME, p_name);
    }

    public String getLinkedStructureName()
    {
        return (String) getAttribute(ATTR_LINKED_STRUCTURE_NAME);
    }

    /** The data structure this group is linked to, or null. */
    public GenericAttributeNode getOriginalEntity()
    {
        return isLinkedToStructure() && getContext() != null
            ? (GenericAttributeNode) getContext().getEntity(getLinkedStructureName(), DataStructure.class) : null;
    }

    /** The children, after copying in those of the linked structure. */
    public com.acquire.util.IndexList getChildrenIndexList()
    {
        addLinkedStructureChildren();
        return super.getChildrenIndexList();
    }

    /** Copies into this group each child of the linked structure whose name it does not hold yet. */
    public void addLinkedStructureChildren()
    {
        GenericAttributeNode structure = getOriginalEntity();
        if (structure != null && structure != this)
        {
            for (GenericEntity child : structure.getChildren())
            {
                if (getChildWithName(child.getName()) == null)
                {
                    addChild(copy(child));
                }
            }
        }
        for (PropertyGroup group : getChildrenOfType(PropertyGroup.class))
        {
            group.addLinkedStructureChildren();
        }
    }

    private GenericEntity copy(GenericEntity p_entity)
    {
        try
        {
            GenericEntity copy = p_entity.getClass().getConstructor(com.acquire.intelligentforms.ContextObject.class).newInstance(getContext());
            copy.setName(p_entity.getName());
            if (p_entity instanceof GenericNode)
            {
                ((GenericNode) copy).getAttributes().putAll(((GenericNode) p_entity).getAttributes());
                for (GenericEntity child : ((GenericNode) p_entity).getChildren())
                {
                    ((GenericNode) copy).addChild(copy(child));
                }
            }
            return copy;
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException("Cannot copy " + p_entity.getName(), e);
        }
    }
}
