package com.fendenor.connect.libraryloader;

import java.util.Set;

import javax.servlet.ServletContext;

/**
 * Library processor interface (for loading programmable component libraries).
 */
public interface ILibraryProcessor {

    /**
     * Initialise the library processor.
     *
     * @param p_servletContext servlet context being processed
     */
	public void initialise(ServletContext p_servletContext);

    /**
     * Obtain list of component libraries that need to be loaded first. (before
     * loading any others)
     *
     * @return list of component libraries to load first
     */
	public Set<String> getLoadFirstLibraries();

    /**
     * Should the given library (project) be loaded?
     *
     * @param p_libraryName library (project) name
     * @return true if the given library project should be loaded
     */
	public boolean loadLibraryProject(String p_libraryName);

} // End ILibraryProcessor
