// Plain stand-in for the platform class GenericAttributeNode, written from this project's calls.
package com.acquire.intelligentforms.entities;

import com.acquire.intelligentforms.ContextObject;
import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.IGenericDialogSpec;
import com.acquire.intelligentforms.data.SessionDictionary;
import com.acquire.intelligentforms.entities.systemword.SystemWordAttribute;
import com.acquire.util.ConvertUtility;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A node with attributes by name. Each class registers its attributes in a static table under
 * its class identifier (setRequiredAttributes* / addRequiredAttribute); an instance sees the
 * tables of its class and of all its superclasses (superclass first), and the defaults they give.
 */
public class GenericAttributeNode extends GenericEntity implements IGenericDialogSpec
{
    protected ArrayList<GenericEntity> m_children = new ArrayList<GenericEntity>();
    protected Map<String, Object> m_attributes = new LinkedHashMap<String, Object>();

    private static final Map<Class<?>, RequiredAttributes> s_classTables = new HashMap<Class<?>, RequiredAttributes>();

    private RequiredAttributes m_requiredAttributes;

    public GenericAttributeNode()
    {
    }

    public GenericAttributeNode(ContextObject p_context)
    {
        super(p_context);
    }

    // ---- static attribute tables -------------------------------------------------------------

    public static void setRequiredAttributesNames(String p_classIdentifier, String[] p_names)
    {
        RequiredAttributes.getTable(p_classIdentifier).setNames(p_names);
    }

    public static void setRequiredAttributesLabel(String p_classIdentifier, String[] p_values)
    {
        RequiredAttributes table = RequiredAttributes.getTable(p_classIdentifier);
        for (int i = 0; i < p_values.length && table.inGroup(i) != null; i++)
        {
            table.inGroup(i).m_label = p_values[i];
        }
    }

    public static void setRequiredAttributesHelpText(String p_classIdentifier, String[] p_values)
    {
        RequiredAttributes table = RequiredAttributes.getTable(p_classIdentifier);
        for (int i = 0; i < p_values.length && table.inGroup(i) != null; i++)
        {
            table.inGroup(i).m_helpText = p_values[i];
        }
    }

    public static void setRequiredAttributesComponentType(String p_classIdentifier, String[] p_values)
    {
        RequiredAttributes table = RequiredAttributes.getTable(p_classIdentifier);
        for (int i = 0; i < p_values.length && table.inGroup(i) != null; i++)
        {
            table.inGroup(i).m_componentType = p_values[i];
        }
    }

    public static void setRequiredAttributesComponentValue(String p_classIdentifier, Object[] p_values)
    {
        RequiredAttributes table = RequiredAttributes.getTable(p_classIdentifier);
        for (int i = 0; i < p_values.length && table.inGroup(i) != null; i++)
        {
            table.inGroup(i).m_componentValue = p_values[i];
        }
    }

    public static void setRequiredAttributesManadatory(String p_classIdentifier, boolean[] p_values)
    {
        RequiredAttributes table = RequiredAttributes.getTable(p_classIdentifier);
        for (int i = 0; i < p_values.length && table.inGroup(i) != null; i++)
        {
            table.inGroup(i).m_mandatory = p_values[i];
        }
    }

    public static void setRequiredAttributesEntityDependence(String p_classIdentifier, Class<?>[] p_values)
    {
        RequiredAttributes table = RequiredAttributes.getTable(p_classIdentifier);
        for (int i = 0; i < p_values.length && table.inGroup(i) != null; i++)
        {
            table.inGroup(i).m_entityDependence = p_values[i] == null ? null : new Class<?>[] { p_values[i] };
        }
    }

    public static void setRequiredAttributesListener(String p_classIdentifier, boolean[] p_values)
    {
        RequiredAttributes table = RequiredAttributes.getTable(p_classIdentifier);
        for (int i = 0; i < p_values.length && table.inGroup(i) != null; i++)
        {
            table.inGroup(i).m_listener = p_values[i];
        }
    }

    public static void setRequiredAttributesDefaultValues(String p_classIdentifier, Object[] p_values)
    {
        RequiredAttributes table = RequiredAttributes.getTable(p_classIdentifier);
        for (int i = 0; i < p_values.length && table.inGroup(i) != null; i++)
        {
            table.inGroup(i).m_defaultValue = p_values[i];
        }
    }

    public static void setRequiredAttributesTab(String p_classIdentifier, String[] p_values)
    {
        RequiredAttributes table = RequiredAttributes.getTable(p_classIdentifier);
        for (int i = 0; i < p_values.length && table.inGroup(i) != null; i++)
        {
            table.inGroup(i).m_tab = p_values[i];
        }
    }

    public static void setRequiredAttributesUsage(String p_classIdentifier, int[] p_values)
    {
        RequiredAttributes table = RequiredAttributes.getTable(p_classIdentifier);
        for (int i = 0; i < p_values.length && table.inGroup(i) != null; i++)
        {
            table.inGroup(i).m_usage = p_values[i];
        }
    }

    public static void setRequiredAttributesDisplayOnNewLine(String p_classIdentifier, int[] p_values)
    {
        RequiredAttributes table = RequiredAttributes.getTable(p_classIdentifier);
        for (int i = 0; i < p_values.length && table.inGroup(i) != null; i++)
        {
            table.inGroup(i).m_displayOnNewLine = p_values[i];
        }
    }

    public static void setRequiredGenericDialogHandler(String p_classIdentifier, String[] p_values)
    {
        RequiredAttributes table = RequiredAttributes.getTable(p_classIdentifier);
        for (int i = 0; i < p_values.length && table.inGroup(i) != null; i++)
        {
            table.inGroup(i).m_dialogHandler = p_values[i];
        }
    }

    public static void setRequiredTabNames(String p_classIdentifier, String[] p_tabNames)
    {
        RequiredAttributes.getTable(p_classIdentifier).addTabNames(p_tabNames);
    }

    public static void setGenericDialogHandler(String p_classIdentifier, String p_className)
    {
        RequiredAttributes.getTable(p_classIdentifier).setGenericDialogHandler(p_className);
    }

    private static final Map<String, String> s_classDisplayNames = new java.util.concurrent.ConcurrentHashMap<String, String>();

    /** Registers the name the designer shows for a class identifier. */
    public static void setClassDisplayName(String p_classIdentifier, String p_displayName)
    {
        s_classDisplayNames.put(p_classIdentifier, p_displayName);
    }

    /** The name the designer shows for the entity's class. */
    public String getEntityClassDisplayName()
    {
        String id = null;
        for (Class<?> c = getClass(); id == null && c != null; c = c.getSuperclass())
        {
            id = getDeclaredClassIdentifier(c);
        }
        return id == null ? getClass().getSimpleName() : s_classDisplayNames.getOrDefault(id, id);
    }

    /** The name the designer shows for a class identifier (the identifier when none is registered). */
    public static String getClassDisplayName(String p_classIdentifier)
    {
        return s_classDisplayNames.getOrDefault(p_classIdentifier, p_classIdentifier);
    }

    public static void setHelpFile(String p_classIdentifier, String p_helpFile)
    {
        RequiredAttributes.getTable(p_classIdentifier).setHelpFile(p_helpFile);
    }

    public static void addRequiredAttribute(String p_classIdentifier, String p_name, String p_label, String p_helpText,
                                            String p_componentType, String p_componentValue, boolean p_mandatory,
                                            Class<?>[] p_entityDependence, String p_tab, boolean p_listener,
                                            String p_dialogHandler, String p_defaultValue)
    {
        RequiredAttributes.getTable(p_classIdentifier).add(p_name, p_label, p_helpText, p_componentType, p_componentValue,
                p_mandatory, p_entityDependence, p_tab, p_listener, p_dialogHandler, p_defaultValue);
    }

    public static void addRequiredAttribute(String p_classIdentifier, String p_name, String p_label, String p_helpText,
                                            String p_componentType, String p_componentValue, boolean p_mandatory,
                                            Class<?>[] p_entityDependence, String p_tab, boolean p_listener,
                                            String p_dialogHandler, String p_defaultValue, int p_displayOnNewLine, int p_usage)
    {
        RequiredAttributes.Attribute attr = RequiredAttributes.getTable(p_classIdentifier).add(p_name, p_label, p_helpText,
                p_componentType, p_componentValue, p_mandatory, p_entityDependence, p_tab, p_listener, p_dialogHandler,
                p_defaultValue);
        attr.m_displayOnNewLine = p_displayOnNewLine;
        attr.m_usage = p_usage;
    }

    /** The merged table of a class (an entity's or a wizard's): the tables of its superclasses first, then its own. */
    public static synchronized RequiredAttributes getRequiredAttributesForClass(Class<?> p_class)
    {
        RequiredAttributes merged = s_classTables.get(p_class);
        if (merged == null)
        {
            merged = new RequiredAttributes();
            List<Class<?>> chain = new ArrayList<Class<?>>();
            for (Class<?> c = p_class; c != null && (GenericEntity.class.isAssignableFrom(c) || IGenericDialogSpec.class.isAssignableFrom(c)); c = c.getSuperclass())
            {
                chain.add(0, c);
            }
            for (Class<?> c : chain)
            {
                String id = getDeclaredClassIdentifier(c);
                if (id != null && RequiredAttributes.hasTable(id))
                {
                    merged.merge(RequiredAttributes.getTable(id));
                }
            }
            s_classTables.put(p_class, merged);
        }
        return merged;
    }

    /** The merged tables by class, as cached (the designer replaces entries when it adds attributes). */
    static Map<Class<?>, RequiredAttributes> getClassTables()
    {
        return s_classTables;
    }

    /** The value of the static getClassIdentifier() that the class itself declares, or null. */
    public static String getDeclaredClassIdentifier(Class<?> p_class)
    {
        try
        {
            Method method = p_class.getDeclaredMethod("getClassIdentifier");
            if (Modifier.isStatic(method.getModifiers()))
            {
                method.setAccessible(true);
                return (String) method.invoke(null);
            }
        }
        catch (NoSuchMethodException e)
        {
            // the class registers no table of its own
        }
        catch (Exception e)
        {
            throw new IllegalStateException("Cannot read the class identifier of " + p_class.getName(), e);
        }
        return null;
    }

    // ---- instance side --------------------------------------------------------------------------

    /** This entity's attribute table (its class's merged table unless one was set on it). */
    public RequiredAttributes getRequiredAttributes()
    {
        return m_requiredAttributes != null ? m_requiredAttributes : getRequiredAttributesForClass(getClass());
    }

    public void setRequiredAttributes(RequiredAttributes p_requiredAttributes)
    {
        m_requiredAttributes = p_requiredAttributes;
    }

    public void addRequiredAttributes(RequiredAttributes p_requiredAttributes)
    {
        RequiredAttributes own = new RequiredAttributes();
        own.merge(getRequiredAttributes());
        own.merge(p_requiredAttributes);
        m_requiredAttributes = own;
    }

    /** The default of an attribute from the table, or null. */
    public Object getDefaultValue(String p_name)
    {
        RequiredAttributes.Attribute attr = getRequiredAttributes().getAttribute(p_name);
        return attr == null ? null : attr.m_defaultValue;
    }

    /** The attribute's value, or its default when it is not set (null or empty). */
    public Object getAttributeOrDefaultValue(String p_name)
    {
        Object value = getAttribute(p_name);
        return (value == null || "".equals(value)) ? getDefaultValue(p_name) : value;
    }

    /** As getAttributeOrDefaultValue; "Y" (or "true") is true. */
    public boolean getAttributeOrDefaultValueAsBoolean(String p_name)
    {
        Object value = getAttributeOrDefaultValue(p_name);
        return value instanceof Boolean ? (Boolean) value : ConvertUtility.convertToBoolean(value == null ? null : value.toString(), false);
    }

    /** As above, but the value is taken from the map (of a dialog's current values) when set there. */
    public boolean getAttributeOrDefaultValueAsBoolean(Map<String, Object> p_attrValues, String p_name)
    {
        Object value = p_attrValues == null ? getAttribute(p_name) : p_attrValues.get(p_name);
        if (value == null || "".equals(value))
        {
            value = getDefaultValue(p_name);
        }
        return value instanceof Boolean ? (Boolean) value : ConvertUtility.convertToBoolean(value == null ? null : value.toString(), false);
    }

    /** The value among the dialog's values, else the table's default. */
    public Object getAttributeOrDefaultValue(Map<String, Object> p_attrValues, String p_name)
    {
        Object value = p_attrValues == null ? null : p_attrValues.get(p_name);
        return (value == null || "".equals(value)) ? getDefaultValue(p_name) : value;
    }

    /** Sets every attribute that has a default in the table to that default (all, or only unset ones). */
    public void applyDefaultValues(boolean p_overwrite)
    {
        for (RequiredAttributes.Attribute attr : getRequiredAttributes().getAttributes())
        {
            if (attr.m_defaultValue != null && (p_overwrite || getAttribute(attr.m_name) == null))
            {
                setAttribute(attr.m_name, attr.m_defaultValue);
            }
        }
    }

    /** The value from the map (a dialog's current values) when it holds the name, else the attribute. */
    public Object getAttribute(Map<String, Object> p_attrValues, String p_name)
    {
        return p_attrValues != null && p_attrValues.containsKey(p_name) ? p_attrValues.get(p_name) : getAttribute(p_name);
    }

    /** Registers a legend (a titled frame in the dialog) around the next p_count attributes of the tab. */
    public static void addAttributeLegend(String p_classIdentifier, String p_name, String p_label, String p_tab, int p_count)
    {
        RequiredAttributes.getTable(p_classIdentifier).add(p_name, p_label, "", "Legend", p_count, false, null, p_tab, false, null, null);
    }

    /**
     * Registers a sub-tab pane inside a tab: attributes whose tab is "Tab.Sub" (Sub one of the
     * '|' separated names) are shown on that sub-tab, in the order given here.
     */
    public static void addAttributeSubTab(String p_classIdentifier, String p_name, String p_label, String p_tab, String p_subTabs)
    {
        RequiredAttributes.getTable(p_classIdentifier).add(p_name, p_label, "", "SubTab", p_subTabs, false, null, p_tab, false, null, null);
    }

    public String getLabelForAttribute(String p_name)
    {
        RequiredAttributes.Attribute attr = getRequiredAttributes().getAttribute(p_name);
        return (attr == null || attr.m_label == null) ? p_name : attr.m_label;
    }

    /** Whether an attribute applies given the dialog's current values; all do unless a subclass says. */
    public boolean isAttributeApplicable(String p_attrName, Map<String, Object> p_attrValues, GenericNode p_parentNode)
    {
        return true;
    }

    /** Default verification: a mandatory attribute must have a value. */
    protected void verifyAttribute(ContextObject p_context, String p_typeName, String p_attrName,
                                   Map<String, Object> p_attributes, List<String> p_errors,
                                   Map<Object, Object> p_verifyVariables)
    {
        RequiredAttributes.Attribute attr = getRequiredAttributes().getAttribute(p_attrName);
        Object value = p_attributes.get(p_attrName);
        if (attr != null && attr.m_mandatory && (value == null || "".equals(value)))
        {
            p_errors.add(getName() + ": no value for " + getLabelForAttribute(p_attrName));
        }
    }

    // ---- per-class changes to the table (a subclass changes only its own copy) -----------------

    /** A subclass changes its table here (IGenericDialogSpec's change calls), once per class. */
    protected void modifyAttributes()
    {
    }

    // ---- designer dialog ------------------------------------------------------------------------

    private final Map<String, Object> m_displayComponents = new HashMap<String, Object>();

    /** The field that an open dialog shows the attribute in (set by the dialog), or null. */
    public Object getDisplayComponent(String p_attrName)
    {
        return m_displayComponents.get(p_attrName);
    }

    public void setDisplayComponent(String p_attrName, Object p_component)
    {
        m_displayComponents.put(p_attrName, p_component);
    }

    // ---- substitution ---------------------------------------------------------------------------

    /**
     * Replaces each $$token$ in the text: $$Path.lastInstance()$ gives the last instance of a data
     * group, $$Path$ a data item's value in the session, otherwise a system variable of the session
     * (or its context) of that name; an unknown token gives "". Then each ${WORD...} that names a
     * system word of the session's context gives that word's answer (null gives "").
     */
    public static String checkForSubstitution(String p_text, FormSession p_formSession, boolean p_flag)
    {
        if (p_text == null || p_text.indexOf("$$") < 0 && p_text.indexOf("${") < 0 || p_formSession == null)
        {
            return p_text;
        }
        StringBuilder result = new StringBuilder();
        int pos = 0;
        int start;
        while ((start = p_text.indexOf("$$", pos)) >= 0)
        {
            int end = p_text.indexOf('$', start + 2);
            if (end < 0)
            {
                break;
            }
            result.append(p_text, pos, start);
            result.append(resolveToken(p_text.substring(start + 2, end), p_formSession));
            pos = end + 1;
        }
        result.append(p_text.substring(pos));
        return substituteSystemWords(result.toString(), p_formSession);
    }

    /** Replaces each ${WORD}, ${WORD.A.B} or ${WORD:fn(x,y)} whose WORD is a system word of the context. */
    private static String substituteSystemWords(String p_text, FormSession p_formSession)
    {
        StringBuilder result = new StringBuilder();
        int pos = 0;
        int start;
        while ((start = p_text.indexOf("${", pos)) >= 0 && p_text.indexOf('}', start) > 0)
        {
            int end = p_text.indexOf('}', start);
            String token = p_text.substring(start + 2, end);
            int nameEnd = 0;
            while (nameEnd < token.length() && ".:".indexOf(token.charAt(nameEnd)) < 0)
            {
                nameEnd++;
            }
            SystemWordAttribute word = p_formSession.getFormContext() == null ? null
                : p_formSession.getFormContext().getSystemWord(token.substring(0, nameEnd));
            String value = word == null ? p_text.substring(start, end + 1) : word.resolve(p_formSession, token.substring(nameEnd));
            result.append(p_text, pos, start).append(value == null ? "" : value);
            pos = end + 1;
        }
        return result.append(p_text.substring(pos)).toString();
    }

    public static String checkForSubstitution(String p_text, FormSession p_formSession, boolean p_flag1, boolean p_flag2,
                                              boolean p_flag3)
    {
        return checkForSubstitution(p_text, p_formSession, p_flag1);
    }

    /** The value of one substitution token. */
    protected static String resolveToken(String p_token, FormSession p_formSession)
    {
        SessionDictionary dictionary = p_formSession.getSessionDictionary();
        String lastInstance = ".lastInstance()";
        if (p_token.endsWith(lastInstance))
        {
            return String.valueOf(dictionary.getLastInstance(p_token.substring(0, p_token.length() - lastInstance.length())));
        }
        Object value = dictionary.getPropertyValue(p_token);
        if (value == null)
        {
            value = p_formSession.getSystemVariable(p_token);
        }
        return value == null ? "" : value.toString();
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
        p_child.setParent((GenericNode) this);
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
        return m_children;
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
