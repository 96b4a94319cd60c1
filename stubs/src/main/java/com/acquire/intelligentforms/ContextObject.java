// Plain stand-in for the platform class ContextObject, written from this project's calls.
package com.acquire.intelligentforms;

import com.acquire.intelligentforms.entities.GenericEntity;
import com.acquire.intelligentforms.entities.GenericNode;
import com.acquire.intelligentforms.entities.Project;
import com.acquire.intelligentforms.entities.systemword.SystemWordAttribute;
import com.acquire.intelligentforms.presentation.RunTimeParameters;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What a loaded project lives in: the project (entity tree), the run-time parameters and the
 * context's system variables. Entities are found by name or by class.
 */
public class ContextObject
{
    protected Project m_project;
    protected RunTimeParameters m_runTimeParameters = new RunTimeParameters(null, null);
    protected final Map<String, Object> m_systemVariables = new ConcurrentHashMap<String, Object>();

    public Project getProject()
    {
        if (m_project == null)
        {
            m_project = new Project(this);
        }
        return m_project;
    }

    public void setProject(Project p_project)
    {
        m_project = p_project;
    }

    public RunTimeParameters getRunTimeParameters()
    {
        return m_runTimeParameters;
    }

    public void setRunTimeParameters(RunTimeParameters p_runTimeParameters)
    {
        m_runTimeParameters = p_runTimeParameters;
    }

    public Object getSystemVariable(String p_name)
    {
        return p_name == null ? null : m_systemVariables.get(p_name);
    }

    public Object getSystemVariable(String p_name, boolean p_flag)
    {
        return getSystemVariable(p_name);
    }

    public void setSystemVariable(String p_name, Object p_value)
    {
        if (p_value == null)
        {
            m_systemVariables.remove(p_name);
        }
        else
        {
            m_systemVariables.put(p_name, p_value);
        }
    }

    // ---- system words ---------------------------------------------------------------------------

    protected final Map<String, SystemWordAttribute> m_systemWords = new ConcurrentHashMap<String, SystemWordAttribute>();

    /** Adds a system word that the project names: substitution answers ${NAME...} with it. */
    public void addSystemWord(SystemWordAttribute p_systemWord)
    {
        m_systemWords.put(p_systemWord.getName(), p_systemWord);
    }

    public SystemWordAttribute getSystemWord(String p_name)
    {
        return m_systemWords.get(p_name);
    }

    public Collection<SystemWordAttribute> getSystemWords()
    {
        return m_systemWords.values();
    }

    /**
     * The entity of the class whose dictionary path ("Customer.Address", instances such as "[2]"
     * ignored) or, failing that, whose name equals the last part of the name.
     */
    public GenericEntity getEntity(String p_name, Class<?> p_class)
    {
        if (p_name == null)
        {
            return null;
        }
        String path = p_name.replaceAll("\\[[^\\]]*\\]", "").trim();
        String last = path.substring(path.lastIndexOf('.') + 1);
        GenericEntity byName = null;
        Class<?> lookupClass = p_class == null ? GenericEntity.class : p_class;
        for (Object found : getEntitiesListByLookupClass(lookupClass))
        {
            GenericEntity entity = (GenericEntity) found;
            if (path.equals(entity.getFullName()))
            {
                return entity;
            }
            if (byName == null && last.equals(entity.getName()))
            {
                byName = entity;
            }
        }
        return byName;
    }

    /** Every entity of the project that is an instance of the class, depth first. */
    public <T> Collection<T> getEntitiesListByLookupClass(Class<T> p_class)
    {
        List<T> result = new ArrayList<T>();
        collect(getProject(), p_class, result);
        return result;
    }

    private static <T> void collect(GenericEntity p_entity, Class<T> p_class, List<T> p_result)
    {
        if (p_class.isInstance(p_entity))
        {
            p_result.add(p_class.cast(p_entity));
        }
        if (p_entity instanceof GenericNode)
        {
            for (GenericEntity child : ((GenericNode) p_entity).getChildren())
            {
                collect(child, p_class, p_result);
            }
        }
    }
}
