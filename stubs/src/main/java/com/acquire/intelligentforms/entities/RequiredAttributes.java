// Plain stand-in for the platform class RequiredAttributes, written from this project's calls.
package com.acquire.intelligentforms.entities;

import com.acquire.intelligentforms.ContextObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The attribute table of one class identifier: the attributes an entity of that class shows, in
 * order, with their label, help, component, tab, listener flag, dialog handler and default. The
 * static setRequiredAttributes* calls of a class fill its table; a set of Names starts a new group
 * and the other arrays apply, position by position, to the latest group.
 */
public class RequiredAttributes
{
    /** One attribute's description. */
    public static class Attribute implements Cloneable
    {
        public String m_name;
        public String m_label = "";
        public String m_helpText = "";
        public String m_componentType = "";
        public Object m_componentValue = "";
        public boolean m_mandatory;
        public Class<?>[] m_entityDependence;
        public String m_tab = "Details";
        public boolean m_listener;
        public String m_dialogHandler;
        public Object m_defaultValue;
        public int m_displayOnNewLine = -1;
        public int m_usage = 7;

        public Attribute copy()
        {
            try
            {
                return (Attribute) clone();
            }
            catch (CloneNotSupportedException e)
            {
                throw new IllegalStateException(e);
            }
        }
    }

    private static final Map<String, RequiredAttributes> s_tables = new ConcurrentHashMap<String, RequiredAttributes>();

    private final List<Attribute> m_attributes = new ArrayList<Attribute>();
    private final List<String> m_tabNames = new ArrayList<String>();
    private int m_groupStart;
    private String m_genericDialogHandler;
    private String m_helpFile;

    /** The table registered for a class identifier, made empty on first use. */
    public static synchronized RequiredAttributes getTable(String p_classIdentifier)
    {
        RequiredAttributes table = s_tables.get(p_classIdentifier);
        if (table == null)
        {
            table = new RequiredAttributes();
            s_tables.put(p_classIdentifier, table);
        }
        return table;
    }

    public static boolean hasTable(String p_classIdentifier)
    {
        return s_tables.containsKey(p_classIdentifier);
    }

    public List<Attribute> getAttributes()
    {
        return m_attributes;
    }

    public Attribute getAttribute(String p_name)
    {
        for (Attribute attr : m_attributes)
        {
            if (attr.m_name != null && attr.m_name.equals(p_name))
            {
                return attr;
            }
        }
        return null;
    }

    public int getAttributeIndex(String p_name)
    {
        return m_attributes.indexOf(getAttribute(p_name));
    }

    /** The attribute that the owner class's modifyAttributes changes; an unknown name is an error. */
    public Attribute getAttributeToChange(String p_name, Class<?> p_owner)
    {
        Attribute attr = getAttribute(p_name);
        if (attr == null)
        {
            throw new IllegalArgumentException("No attribute " + p_name + " for " + p_owner.getName());
        }
        return attr;
    }

    private static final Map<Class<?>, Boolean> s_modifiedClasses = new ConcurrentHashMap<Class<?>, Boolean>();

    /** Whether the class's table has been changed by its modifyAttributes. */
    public static boolean isModified(Class<?> p_class)
    {
        return Boolean.TRUE.equals(s_modifiedClasses.get(p_class));
    }

    public static void setModified(Class<?> p_class, boolean p_modified)
    {
        s_modifiedClasses.put(p_class, p_modified);
    }

    public List<String> getTabNames()
    {
        return m_tabNames;
    }

    public String getGenericDialogHandler()
    {
        return m_genericDialogHandler;
    }

    public void setGenericDialogHandler(String p_className)
    {
        m_genericDialogHandler = p_className;
    }

    public void setHelpFile(String p_helpFile)
    {
        m_helpFile = p_helpFile;
    }

    /** Starts a new group of attributes with these names. */
    public synchronized void setNames(String[] p_names)
    {
        m_groupStart = m_attributes.size();
        for (String name : p_names)
        {
            Attribute attr = new Attribute();
            attr.m_name = name;
            m_attributes.add(attr);
        }
    }

    /** The attribute at a position of the latest group, or null past its end. */
    public Attribute inGroup(int p_index)
    {
        int index = m_groupStart + p_index;
        return index < m_attributes.size() ? m_attributes.get(index) : null;
    }

    public synchronized void addTabNames(String[] p_tabNames)
    {
        for (String tab : p_tabNames)
        {
            if (!m_tabNames.contains(tab))
            {
                m_tabNames.add(tab);
            }
        }
    }

    /** Adds (or replaces by name) one fully described attribute. */
    public synchronized Attribute add(String p_name, String p_label, String p_helpText, String p_componentType,
                                      Object p_componentValue, boolean p_mandatory, Class<?>[] p_entityDependence,
                                      String p_tab, boolean p_listener, String p_dialogHandler, Object p_defaultValue)
    {
        Attribute attr = getAttribute(p_name);
        if (attr == null)
        {
            attr = new Attribute();
            attr.m_name = p_name;
            m_attributes.add(attr);
        }
        attr.m_label = p_label;
        attr.m_helpText = p_helpText;
        attr.m_componentType = p_componentType;
        attr.m_componentValue = p_componentValue;
        attr.m_mandatory = p_mandatory;
        attr.m_entityDependence = p_entityDependence;
        attr.m_tab = p_tab;
        attr.m_listener = p_listener;
        attr.m_dialogHandler = p_dialogHandler;
        attr.m_defaultValue = p_defaultValue;
        return attr;
    }

    /** Appends copies of the attributes (and tabs) of another table; same names are replaced. */
    public synchronized void merge(RequiredAttributes p_other)
    {
        for (Attribute attr : p_other.m_attributes)
        {
            Attribute own = getAttribute(attr.m_name);
            if (own != null)
            {
                m_attributes.set(m_attributes.indexOf(own), attr.copy());
            }
            else
            {
                m_attributes.add(attr.copy());
            }
        }
        addTabNames(p_other.m_tabNames.toArray(new String[0]));
        if (p_other.m_genericDialogHandler != null)
        {
            m_genericDialogHandler = p_other.m_genericDialogHandler;
        }
        if (p_other.m_helpFile != null)
        {
            m_helpFile = p_other.m_helpFile;
        }
    }

    /** Moves an attribute to stand just before another one. */
    public synchronized void moveBefore(String p_name, String p_beforeName)
    {
        Attribute attr = getAttribute(p_name);
        Attribute before = getAttribute(p_beforeName);
        if (attr != null && before != null && attr != before)
        {
            m_attributes.remove(attr);
            m_attributes.add(m_attributes.indexOf(before), attr);
        }
    }

    public static void addRequiredAttribute(String p_classIdentifier, ContextObject p_context, String p_name, String p_label,
                                            String p_extra1, String p_extra2, String p_helpText, String p_componentType,
                                            Object p_componentValue, boolean p_mandatory, Class<?>[] p_entityDependence,
                                            String p_tab, boolean p_listener, Object p_defaultValue, int p_displayOnNewLine,
                                            boolean p_flag1, String p_dialogHandler, boolean p_flag2, boolean p_flag3, int p_usage)
    {
        Attribute attr = getTable(p_classIdentifier).add(p_name, p_label, p_helpText, p_componentType, p_componentValue,
                p_mandatory, p_entityDependence, p_tab, p_listener, p_dialogHandler, p_defaultValue);
        attr.m_displayOnNewLine = p_displayOnNewLine;
        attr.m_usage = p_usage;
    }

    public static void addRequiredAttributes(String p_classIdentifier, ContextObject p_context, String[] p_names,
                                             String[] p_labels, String[] p_extra1, String[] p_extra2, String[] p_helpTexts,
                                             String[] p_componentTypes, Object[] p_componentValues, boolean[] p_mandatory,
                                             Class<?>[][] p_entityDependence, String[] p_tabs, boolean[] p_listeners,
                                             Object[] p_defaultValues, int[] p_displayOnNewLine, boolean[] p_flag1,
                                             String[] p_dialogHandlers, boolean[] p_flag2, boolean[] p_flag3, int[] p_usage)
    {
        for (int i = 0; i < p_names.length; i++)
        {
            addRequiredAttribute(p_classIdentifier, p_context, p_names[i], p_labels[i], "", "", p_helpTexts[i],
                    p_componentTypes[i], p_componentValues[i], p_mandatory[i], p_entityDependence[i], p_tabs[i],
                    p_listeners[i], p_defaultValues[i], p_displayOnNewLine[i], false, p_dialogHandlers[i], false, false,
                    p_usage[i]);
        }
    }

    public static void setRequiredTabNames(String p_classIdentifier, String[] p_tabNames, ContextObject p_context)
    {
        getTable(p_classIdentifier).addTabNames(p_tabNames);
    }

    /** Whether the class identifier's own table has an attribute of that name. */
    public static boolean isRequiredAttributeNameCustomAttr(String p_classIdentifier, String p_name, ContextObject p_context)
    {
        return getTable(p_classIdentifier).getAttribute(p_name) != null;
    }

    /** The name the designer shows for the class: registered for its class identifier, else its simple name. */
    public static String getClassDisplayName(Class<?> p_class, ContextObject p_context)
    {
        String identifier = GenericAttributeNode.getDeclaredClassIdentifier(p_class);
        return identifier == null ? p_class.getSimpleName() : GenericAttributeNode.getClassDisplayName(identifier);
    }

    public static RequiredAttributes getRequiredAttributesObject(String p_classIdentifier, ContextObject p_context)
    {
        return getTable(p_classIdentifier);
    }

    public static RequiredAttributes getRequiredAttributesObject(String p_classIdentifier, ContextObject p_context, boolean p_isRuntime)
    {
        return getTable(p_classIdentifier);
    }

    /** The merged table of a class (its own and its superclasses'). */
    public static RequiredAttributes getRequiredAttributesObject(Class<?> p_class, ContextObject p_context, boolean p_isRuntime)
    {
        return GenericAttributeNode.getRequiredAttributesForClass(p_class);
    }

    /** A new merged table of the class, built from the tables as they are now. */
    public static synchronized RequiredAttributes buildRequiredAttributesObject(Class<?> p_class, ContextObject p_context)
    {
        RequiredAttributes cached = GenericAttributeNode.getClassTables().remove(p_class);
        RequiredAttributes built = GenericAttributeNode.getRequiredAttributesForClass(p_class);
        if (cached != null)
        {
            GenericAttributeNode.getClassTables().put(p_class, cached);
        }
        return built;
    }

    /** Names are looked up directly, so there is no lookup to fill. */
    public void populateRequiredAttributeNameLookup()
    {
    }

    /** The custom attributes added to classes: the merged tables the classes use. */
    public static class CustomAttributeDetail
    {
        public Map<Class<?>, RequiredAttributes> getRequiredAttributesHolderList()
        {
            return GenericAttributeNode.getClassTables();
        }
    }

    public static CustomAttributeDetail getCustomAttributeDetail(ContextObject p_context, boolean p_create)
    {
        return new CustomAttributeDetail();
    }

    private static final Map<Class<?>, List<ICustomVerifier>> s_customVerifiers = new HashMap<Class<?>, List<ICustomVerifier>>();

    public static synchronized void addCustomVerifier(Class<?> p_class, ICustomVerifier p_verifier)
    {
        s_customVerifiers.computeIfAbsent(p_class, c -> new ArrayList<ICustomVerifier>()).add(p_verifier);
    }

    /** The custom verifiers registered for the class (empty if none). */
    public static synchronized List<ICustomVerifier> getCustomVerifiers(Class<?> p_class)
    {
        return new ArrayList<ICustomVerifier>(s_customVerifiers.getOrDefault(p_class, new ArrayList<ICustomVerifier>()));
    }
}
