// Plain stand-in for the platform class SessionDictionary, written from this project's calls.
package com.acquire.intelligentforms.data;

import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.data.util.DataUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The data of one session, kept by processed path: "Customer[2].Address[1].Town", "Total".
 * Every data group on a path carries an instance index; where a name leaves it out, the group's
 * current instance is used (1 unless set). "[A]" stands for all instances (deletePropertyGroup).
 * Data items may also hold named attributes (for example ErrorMessage). A thread that was set up
 * for access (FormSession.setupForThreadAccess) keeps its own current instances.
 */
public class SessionDictionary
{
    private final Map<String, Object> m_values = new ConcurrentHashMap<String, Object>();
    private final Map<String, Map<String, Object>> m_itemAttributes = new ConcurrentHashMap<String, Map<String, Object>>();
    private final Map<String, Integer> m_currentInstances = new ConcurrentHashMap<String, Integer>();
    private final ThreadLocal<Map<String, Integer>> m_threadInstances = new ThreadLocal<Map<String, Integer>>();
    private final FormSession m_formSession;

    public SessionDictionary(FormSession p_formSession)
    {
        m_formSession = p_formSession;
    }

    public FormSession getFormSession()
    {
        return m_formSession;
    }

    /** The data dictionary (the structure of the data) of the session's project. */
    public DataDictionary getDataDictionary()
    {
        return new DataDictionary(m_formSession.getFormContext().getProject());
    }

    /** Adds an instance after the last one of the group ("G" or "A[1].G[C]") and returns its number. */
    public int addDataGroupInstance(String p_groupName)
    {
        String group = DataUtility.removeEndInstance(p_groupName);
        int instance = getLastInstance(group) + 1;
        setCurrentInstanceCount(group, instance);
        return instance;
    }

    // ---- names ----------------------------------------------------------------------------------

    /** Splits a path on the dots that are outside brackets. */
    private static List<String> segments(String p_name)
    {
        List<String> result = new ArrayList<String>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < p_name.length(); i++)
        {
            char c = p_name.charAt(i);
            if (c == '[')
            {
                depth++;
            }
            else if (c == ']')
            {
                depth--;
            }
            else if (c == '.' && depth == 0)
            {
                result.add(p_name.substring(start, i));
                start = i + 1;
            }
        }
        result.add(p_name.substring(start));
        return result;
    }

    private Map<String, Integer> currentInstances()
    {
        Map<String, Integer> threadMap = m_threadInstances.get();
        return threadMap != null ? threadMap : m_currentInstances;
    }

    private String process(String p_name, boolean p_lastIsGroup)
    {
        List<String> segments = segments(p_name.trim());
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < segments.size(); i++)
        {
            String segment = segments.get(i);
            if (i > 0)
            {
                result.append('.');
            }
            boolean group = i < segments.size() - 1 || p_lastIsGroup;
            if (group && !segment.endsWith("]"))
            {
                int instance = getCurrentInstanceFromProcessedKey(result + segment);
                result.append(segment).append('[').append(instance).append(']');
            }
            else
            {
                result.append(segment);
            }
        }
        return result.toString();
    }

    /** The name with every data group on the path given an instance (the last part is an item). */
    public String processName(String p_name)
    {
        return process(p_name, false);
    }

    /** The name of a data group with every group on it, the last too, given an instance. */
    public String getProcessedPropertyGroupName(String p_name)
    {
        return process(p_name, true);
    }

    // ---- instances ------------------------------------------------------------------------------

    private int getCurrentInstanceFromProcessedKey(String p_key)
    {
        Integer current = currentInstances().get(p_key);
        return current == null ? 1 : current;
    }

    /** The group's key in the instance table: its processed name without its own index. */
    private String groupKey(String p_groupName)
    {
        return DataUtility.removeEndInstance(getProcessedPropertyGroupName(DataUtility.removeEndInstance(p_groupName)));
    }

    public int getCurrentInstanceCount(String p_groupName)
    {
        return getCurrentInstanceFromProcessedKey(groupKey(p_groupName));
    }

    public int getCurrentInstanceCount(String p_groupName, boolean p_flag)
    {
        return getCurrentInstanceCount(p_groupName);
    }

    public void setCurrentInstanceCount(String p_groupName, int p_instance)
    {
        currentInstances().put(groupKey(p_groupName), p_instance);
    }

    /** Sets the current instance of the group named by a processed name such as "A[1].B[2]". */
    public void setCurrentInstanceCountFromProcessedName(String p_processedName, int p_instance)
    {
        currentInstances().put(DataUtility.removeEndInstance(p_processedName), p_instance);
    }

    /** The highest instance of the data group that holds any value (0 when none). */
    public int getLastInstance(String p_groupName)
    {
        String prefix = groupKey(p_groupName) + "[";
        int last = 0;
        for (String key : allKeys())
        {
            if (key.startsWith(prefix))
            {
                int close = key.indexOf(']', prefix.length());
                try
                {
                    last = Math.max(last, Integer.parseInt(key.substring(prefix.length(), close)));
                }
                catch (RuntimeException e)
                {
                    // not an instance of this group
                }
            }
        }
        return last;
    }

    private List<String> allKeys()
    {
        List<String> keys = new ArrayList<String>(m_values.keySet());
        keys.addAll(m_itemAttributes.keySet());
        return keys;
    }

    /** Removes a data group instance ("G[2]") or all its instances ("G[A]"), with everything under it. */
    public void deletePropertyGroup(String p_name)
    {
        String processed = getProcessedPropertyGroupName(p_name);
        String prefix = processed.endsWith("[A]") ? processed.substring(0, processed.length() - 2) : processed;
        for (String key : allKeys())
        {
            if (key.startsWith(prefix) && (processed.endsWith("[A]") || key.length() == prefix.length()
                    || key.charAt(prefix.length()) == '.'))
            {
                m_values.remove(key);
                m_itemAttributes.remove(key);
            }
        }
    }

    // ---- values ---------------------------------------------------------------------------------

    public Object getPropertyValue(String p_name)
    {
        return p_name == null ? null : m_values.get(processName(p_name));
    }

    public void setPropertyValue(String p_name, Object p_value)
    {
        String key = processName(p_name);
        if (p_value == null)
        {
            m_values.remove(key);
        }
        else
        {
            m_values.put(key, p_value);
        }
    }

    /** Sets the value as setPropertyValue does (the stand-in keeps no separate secure store). */
    public void setSecurePropertyValue(String p_name, Object p_value, Object p_options)
    {
        setPropertyValue(p_name, p_value);
    }

    public Object getDataItemAttributeValue(String p_name, String p_attribute)
    {
        Map<String, Object> attributes = m_itemAttributes.get(processName(p_name));
        return attributes == null ? null : attributes.get(p_attribute);
    }

    public void setDataItemAttributeValue(String p_name, String p_attribute, Object p_value)
    {
        String key = processName(p_name);
        Map<String, Object> attributes = m_itemAttributes.get(key);
        if (attributes == null)
        {
            attributes = new ConcurrentHashMap<String, Object>();
            m_itemAttributes.put(key, attributes);
        }
        if (p_value == null)
        {
            attributes.remove(p_attribute);
        }
        else
        {
            attributes.put(p_attribute, p_value);
        }
    }

    /** All values by processed name, sorted. */
    public Map<String, Object> getValues()
    {
        return new TreeMap<String, Object>(m_values);
    }

    /** All item attributes by processed name, sorted. */
    public Map<String, Map<String, Object>> getItemAttributes()
    {
        return new TreeMap<String, Map<String, Object>>(m_itemAttributes);
    }

    // ---- per-thread current instances ------------------------------------------------------------

    /** The calling thread gets its own copy of the current instances. */
    public void setupForThreadAccess()
    {
        m_threadInstances.set(new HashMap<String, Integer>(m_currentInstances));
    }

    public void clearAfterThreadAccess()
    {
        m_threadInstances.remove();
    }

    /** The calling thread gets its own copy of the current instances given. */
    public void setupForThreadAccess(Map<String, Integer> p_currentInstances)
    {
        m_threadInstances.set(new HashMap<String, Integer>(p_currentInstances));
    }

    /** A copy of the calling thread's own current instances, or null when it has none. */
    public Map<String, Integer> getThreadCurrentInstances()
    {
        Map<String, Integer> threadMap = m_threadInstances.get();
        return threadMap == null ? null : new HashMap<String, Integer>(threadMap);
    }
}
