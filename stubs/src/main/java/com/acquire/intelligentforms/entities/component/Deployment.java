// Plain stand-in for the platform's deployment of a project, written from this project's calls.
package com.acquire.intelligentforms.entities.component;

import com.acquire.intelligentforms.FormContext;
import com.acquire.intelligentforms.entities.GenericEntity;
import com.acquire.intelligentforms.entities.GenericNode;

import java.util.Map;

/**
 * A project as deployed in a context; its global variables are the attributes of the Project's
 * child node named GlobalVariables.
 */
public class Deployment
{
    private final FormContext m_context;

    public Deployment(FormContext p_context)
    {
        m_context = p_context;
    }

    /** Makes each global variable of the project a system variable of the context. */
    public void setupGlobalVariables()
    {
        GenericEntity variables = m_context.getProject().getChildWithName("GlobalVariables");
        if (variables instanceof GenericNode)
        {
            for (Map.Entry<String, Object> variable : ((GenericNode) variables).getAttributes().entrySet())
            {
                m_context.setSystemVariable(variable.getKey(), variable.getValue());
            }
        }
    }
}
