// Plain stand-in for the platform class FormContext, written from this project's calls.
package com.acquire.intelligentforms;

import com.acquire.intelligentforms.entities.GenericAttributeNode;
import com.acquire.intelligentforms.entities.GenericEntity;
import com.acquire.intelligentforms.entities.presentation.PresentationObject;
import com.acquire.intelligentforms.entities.presentation.PresentationType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A loaded project at run time (or in the designer): the context that sessions run in. Its
 * application session is the context-wide session that startup rules write to.
 */
public class FormContext extends ContextObject
{
    private static volatile boolean s_runtime = true;

    private FormSession m_applicationSession;
    private String m_projectDir;

    public FormContext()
    {
    }

    /** Whether this program runs projects (true) or designs them (false). */
    public static boolean isRuntime()
    {
        return s_runtime;
    }

    public static void setRuntime(boolean p_runtime)
    {
        s_runtime = p_runtime;
    }

    public synchronized FormSession getApplicationSession()
    {
        if (m_applicationSession == null)
        {
            m_applicationSession = new FormSession(this);
        }
        return m_applicationSession;
    }

    /** The presentation objects of the presentation type that configure the entity (by its name). */
    public List<PresentationObject> getPresentationEntitiesForPresentationType(PresentationType p_type, IPresentationConfigurable p_entity)
    {
        List<PresentationObject> result = new ArrayList<PresentationObject>();
        for (GenericEntity child : p_type.getChildren())
        {
            if (child instanceof PresentationObject && child.getName() != null
                && child.getName().equals(((GenericEntity) p_entity).getName()))
            {
                result.add((PresentationObject) child);
            }
        }
        return result;
    }

    public String getProjectDir()
    {
        return m_projectDir;
    }

    public void setProjectDir(String p_projectDir)
    {
        m_projectDir = p_projectDir;
    }

    /** The project's global variables: the attributes of its GlobalVariables node become system variables. */
    public void setupGlobalVariables()
    {
        GenericEntity globals = getProject().getChildWithName(GLOBAL_VARIABLES);
        if (globals instanceof GenericAttributeNode)
        {
            for (Map.Entry<String, Object> variable : ((GenericAttributeNode) globals).getAttributes().entrySet())
            {
                setSystemVariable(variable.getKey(), variable.getValue());
            }
        }
    }

    public static final String GLOBAL_VARIABLES = "GlobalVariables";

    private final Map<String, Object> m_closureVariables = new ConcurrentHashMap<String, Object>();

    /** An object kept by the context (such as a shared thread pool), to be closed with the context. */
    public Object getInternalClosureVariable(String p_name)
    {
        return m_closureVariables.get(p_name);
    }

    public void setInternalClosureVariable(String p_name, Object p_value)
    {
        if (p_value == null)
        {
            m_closureVariables.remove(p_name);
        }
        else
        {
            m_closureVariables.put(p_name, p_value);
        }
    }

    /** Drops the context's project: it then holds a new, empty one. */
    public void resetContext(boolean p_flag1, boolean p_flag2)
    {
        setProject(new com.acquire.intelligentforms.entities.Project(this));
    }
}
