// Plain stand-in for the platform class ComponentManager, written from this project's calls.
package com.acquire.intelligentforms.entities.component;

import com.acquire.intelligentforms.FormContext;
import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.presentation.EdgeConnectException;
import com.acquire.intelligentforms.serialiser.xmlserialiser.XmlSerialiser;

import java.io.File;

/** Loads component libraries for a main context; each library is loaded once per main context. */
public class ComponentManager
{
    private static final String LIBRARY_VARIABLE_PREFIX = "LIBRARY_CONTEXT:";

    /**
     * The library context of the library that the source names (its ProjectLocation folder holds
     * ProjectName.ifp), read on first use and kept as a system variable of the main context.
     */
    public static LibraryContext getLibraryContext(ComponentSource p_source, boolean p_flag1, FormContext p_mainContext,
                                                   FormContext p_invokingContext, FormSession p_session, String p_libraryName,
                                                   String p_projectName, boolean p_flag2, Object p_arg, boolean p_flag3)
        throws EdgeConnectException
    {
        String key = LIBRARY_VARIABLE_PREFIX + p_libraryName;
        synchronized (p_mainContext)
        {
            LibraryContext library = (LibraryContext) p_mainContext.getSystemVariable(key);
            if (library == null)
            {
                File file = new File((String) p_source.getAttribute("ProjectLocation"), p_source.getAttribute("ProjectName") + ".ifp");
                library = new LibraryContext(p_mainContext);
                try
                {
                    new XmlSerialiser().readProject(library, file.getPath(), null, null, false);
                }
                catch (Exception e)
                {
                    throw new EdgeConnectException("Cannot load library " + p_libraryName + " from " + file + ": " + e, e);
                }
                p_mainContext.setSystemVariable(key, library);
            }
            return library;
        }
    }
}
