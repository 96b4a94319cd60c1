/* Plain stand-in for the platform class DataDictionary, written from this project's calls. */
package com.acquire.intelligentforms.data;

import com.acquire.intelligentforms.entities.DictionaryRoot;
import com.acquire.intelligentforms.entities.GenericEntity;
import com.acquire.intelligentforms.entities.GenericNode;
import com.acquire.intelligentforms.entities.Project;
import com.acquire.intelligentforms.entities.Property;
import com.acquire.intelligentforms.entities.PropertyGroup;

import javax.naming.NameNotFoundException;

/** The data groups and data items of a project, found by path ("Customer[1].Address.Street"; instances are ignored). */
public class DataDictionary
{
    private final Project m_project;

    public DataDictionary(Project p_project)
    {
        m_project = p_project;
    }

    public DictionaryRoot getDictionaryRoot()
    {
        return m_project.getDictionaryRoot();
    }

    /** The data group at the path, or null. */
    public PropertyGroup getPropertyGroup(String p_name) throws NameNotFoundException
    {
        return (PropertyGroup) find(p_name, PropertyGroup.class);
    }

    public PropertyGroup getPropertyGroup(String p_name, boolean p_flag) throws NameNotFoundException
    {
        return getPropertyGroup(p_name);
    }

    /** The data item at the path, or null. */
    public Property getProperty(String p_name, boolean p_flag)
    {
        return (Property) find(p_name, Property.class);
    }

    /** The path when it names a data group or data item, else null. */
    public String validatePropertyKey(String p_name, boolean p_flag1, boolean p_flag2)
    {
        return find(p_name, GenericEntity.class) != null ? p_name : null;
    }

    private GenericEntity find(String p_name, Class<?> p_class)
    {
        if (p_name == null)
        {
            return null;
        }
        GenericEntity node = getDictionaryRoot();
        String[] names = p_name.replaceAll("\\[[^\\]]*\\]", "").split("\\.");
        for (int i = 0; i < names.length && node instanceof GenericNode; i++)
        {
            node = ((GenericNode) node).getChildWithName(names[i], i < names.length - 1 ? PropertyGroup.class : p_class);
        }
        return p_class.isInstance(node) && node != getDictionaryRoot() ? node : null;
    }
}
