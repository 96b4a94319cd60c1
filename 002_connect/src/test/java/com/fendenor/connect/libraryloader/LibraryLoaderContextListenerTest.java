package com.fendenor.connect.libraryloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.acquire.intelligentforms.FormContext;
import com.acquire.intelligentforms.data.SessionDictionary;
import com.acquire.intelligentforms.entities.component.LibraryContext;
import com.acquire.intelligentforms.presentation.util.RTEUtility;
import com.acquire.intelligentforms.presentation.util.ServerUtility;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.junit.Test;

/** The library loader on the web application's sample project home (001_connect's webapp folder). */
public class LibraryLoaderContextListenerTest
{
    /** Starts the listener on a servlet context with these context-params; returns the main context. */
    private static FormContext start(String... p_params)
    {
        final Map<String, String> params = new HashMap<String, String>();
        params.put("PROJECT_FILE", "WEB-INF/Connect.ifp");
        for (int i = 0; i < p_params.length; i += 2)
        {
            params.put(p_params[i], p_params[i + 1]);
        }
        final Map<String, Object> attributes = new HashMap<String, Object>();
        final String home = new File("../001_connect/src/main/webapp").getAbsolutePath();
        ServletContext context = (ServletContext) Proxy.newProxyInstance(ServletContext.class.getClassLoader(),
            new Class<?>[] { ServletContext.class }, (p_proxy, p_method, p_args) -> {
                switch (p_method.getName())
                {
                    case "getInitParameter":
                        return params.get(p_args[0]);
                    case "getInitParameterNames":
                        return Collections.enumeration(params.keySet());
                    case "getRealPath":
                        return home;
                    case "getAttribute":
                        return attributes.get(p_args[0]);
                    case "setAttribute":
                        return attributes.put((String) p_args[0], p_args[1]);
                    default:
                        return null;
                }
            });
        new LibraryLoaderContextListener().contextInitialized(new ServletContextEvent(context));
        return RTEUtility.getMainContext(ServerUtility.getContextID(RTEUtility.getContextServletName(context)), context);
    }

    private static LibraryContext library(FormContext p_main, String p_name)
    {
        return (LibraryContext) p_main.getSystemVariable("LIBRARY_CONTEXT:" + p_name);
    }

    @Test
    public void loadsLibrariesRunsTheirStartupRulesAndSkipsExcludedOnes()
    {
        FormContext main = start("LIBRARY_LOADER_RUN_STARTUP_RULES", "Y", "LIBRARY_EXCLUSION_LIST", "Legacy");
        SessionDictionary branches = library(main, "Branches").getApplicationSession().getSessionDictionary();
        assertEquals("Harbour", branches.getPropertyValue("Branch[2].Name"));
        assertEquals("UK", branches.getPropertyValue("Branch[1].Country"));
        assertEquals(2, branches.getLastInstance("Branch"));
        assertNull(library(main, "Legacy"));
    }

    @Test
    public void inclusionListKeepsOnlyItsLibrariesAndStartupRulesRunOnlyWhenAsked()
    {
        FormContext main = start("LIBRARY_INCLUSION_LIST", "Legacy");
        assertNull(library(main, "Branches"));
        assertNotNull(library(main, "Legacy"));
        assertNull(library(main, "Legacy").getApplicationSession().getSessionDictionary().getPropertyValue("Loaded"));
    }

    @Test
    public void inclusionFilterKeepsMatchingLibraries()
    {
        FormContext main = start("LIBRARY_INCLUSION_FILTER", "^Bran");
        assertNotNull(library(main, "Branches"));
        assertNull(library(main, "Legacy"));
    }
}
