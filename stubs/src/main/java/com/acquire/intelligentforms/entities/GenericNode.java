// Plain stand-in for the platform class GenericNode, written from this project's calls.
package com.acquire.intelligentforms.entities;

import com.acquire.intelligentforms.ContextObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** An entity with ordered children and attributes by name. */
public class GenericNode extends GenericEntity
{
    protected ArrayList<GenericEntity> m_children = new ArrayList<GenericEntity>();
    protected Map<String, Object> m_attributes = new LinkedHashMap<String, Object>();

    public GenericNode()
    {
    }

    public GenericNode(ContextObject p_context)
    {
        super(p_context);
    }

    public Object getAttribute(String p_name)
    {
        return m_attributes.get(p_name);
    }

    public void setAttribute(String p_name, Object p_value)
    {
        if (p_value == null)
        {
            m_attributes.remove(p_name);
        }
        else
        {
            m_attributes.put(p_name, p_value);
        }
    }

    public Map<String, Object> getAttributes()
    {
        return m_attributes;
    }

    public void addChild(GenericEntity p_child)
    {
        m_children.add(p_child);
        p_child.setParent(this);
        if (p_child.getContext() == null)
        {
            p_child.setContext(m_context);
        }
    }

    public void removeChild(GenericEntity p_child)
    {
        if (m_children.remove(p_child))
        {
            p_child.setParent(null);
        }
    }

    /** As above, for a child known only as an object. */
    public void removeChild(Object p_child)
    {
        removeChild((GenericEntity) p_child);
    }

    public List<GenericEntity> getChildren()
    {
        return m_children;
    }

    public GenericEntity getChildWithName(String p_name)
    {
        return getChildWithName(p_name, null);
    }

    /** The first child with this name that is an instance of the class (any class when null). */
    public GenericEntity getChildWithName(String p_name, Class<?> p_class)
    {
        for (GenericEntity child : m_children)
        {
            if (p_name != null && p_name.equals(child.getName()) && (p_class == null || p_class.isInstance(child)))
            {
                return child;
            }
        }
        return null;
    }

    /** The children that are instances of the class, in order. */
    public <T> List<T> getChildrenOfType(Class<T> p_class)
    {
        List<T> result = new ArrayList<T>();
        for (GenericEntity child : m_children)
        {
            if (p_class.isInstance(child))
            {
                result.add(p_class.cast(child));
            }
        }
        return result;
    }

    /** Adds the children (all the descendants when recursive) that are instances of the class to the list. */
    public <T> List<T> getChildrenOfType(Class<T> p_class, List<T> p_result, boolean p_recursive)
    {
        for (GenericEntity child : m_children)
        {
            if (p_class.isInstance(child))
            {
                p_result.add(p_class.cast(child));
            }
            if (p_recursive && child instanceof GenericNode)
            {
                ((GenericNode) child).getChildrenOfType(p_class, p_result, true);
            }
        }
        return p_result;
    }

    /** Moves a child to the position of another child (which then follows it). */
    public void moveChildTo(GenericEntity p_child, GenericEntity p_target)
    {
        if (m_children.remove(p_child))
        {
            m_children.add(m_children.indexOf(p_target), p_child);
        }
    }

    public ArrayList<GenericEntity> getChildrenList()
    {
        return (ArrayList<GenericEntity>) m_children;
    }

    /** The children as an index list (key: the child). */
    public com.acquire.util.IndexList getChildrenIndexList()
    {
        com.acquire.util.IndexList list = new com.acquire.util.IndexList();
        for (GenericEntity child : m_children)
        {
            list.add(child, null);
        }
        return list;
    }

    /** The first child whose attribute (its name for "Name") equals the value. */
    public GenericEntity getChildWithAttribute(String p_attrName, Object p_value)
    {
        return getChildWithAttribute(null, p_attrName, p_value, null);
    }

    /** As above among the listed children (all children when null) that are of the class (any when null). */
    public GenericEntity getChildWithAttribute(com.acquire.util.IndexList p_children, String p_attrName, Object p_value, Class<?> p_class)
    {
        com.acquire.util.IndexList children = p_children != null ? p_children : getChildrenIndexList();
        for (int i = 0; i < children.size(); i++)
        {
            Object child = children.getKey(i);
            Object value = !(child instanceof GenericNode) ? null
                : "Name".equals(p_attrName) ? ((GenericNode) child).getName() : ((GenericNode) child).getAttribute(p_attrName);
            if (p_value != null && p_value.equals(value) && (p_class == null || p_class.isInstance(child)))
            {
                return (GenericEntity) child;
            }
        }
        return null;
    }

    /** Whether the node is checked out of version control for change; without version control always. */
    public boolean isCheckedOut()
    {
        return true;
    }
}
