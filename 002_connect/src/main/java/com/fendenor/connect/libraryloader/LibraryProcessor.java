package com.fendenor.connect.libraryloader;

import com.acquire.exception.UxpRuntimeException;
import com.acquire.util.EdgeSystem;
import com.acquire.util.FileUtility;
import com.acquire.util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.servlet.ServletContext;

/**
 * Default library processor implementation.
 *
 * The library processor supports the following parameters:
 * <ul>
 * <li>LIBRARY_EXCLUSION_LIST</li>
 * <li>LIBRARY_INCLUSION_LIST</li>
 * <li>LIBRARY_LOAD_FIRST</li>
 * <li>LIBRARY_EXCLUSION_FILTER</li>
 * <li>LIBRARY_INCLUSION_FILTER</li>
 * <li>LIBRARY_PROCESSOR_CONFIG_FILE</li>
 * </ul>
 *
 * For the list and filter parameters, a pipe (|) separated list of library
 * (project) names or regular expression filters (matched partially).
 *
 * The LIBRARY_LOAD_FIRST parameter defines a pipe (|) separated list of library
 * (project) names that need to be loaded first (before any other libraries).
 *
 * In the case of library name conflicts while evaluating the inclusion/exclusion
 * lists, the exclusion list will take precedence for deciding whether to load
 * or not.
 *
 * The LIBRARY_PROCESSOR_CONFIG_FILE parameter defines the details for the
 * library processor in a non-volatile file. When this parameter is set, it
 * will override all other parameter settings for libraries. The structure
 * of this file is as follows:
 *
 * <pre>
 * #LIBRARY_LOAD_FIRST
 * library name
 * ....
 * #LIBRARY_EXCLUSION_LIST or #LIBRARY_BLACKLIST
 * library name
 * ....
 * #LIBRARY_INCLUSION_LIST or #LIBRARY_WHITELIST
 * library name
 * ....
 * #LIBRARY_EXCLUSION_FILTER
 * library name regex
 * ....
 * #LIBRARY_INCLUSION_FILTER
 * library name regex
 * ... etc.
 * </pre>
 *
 * where the comment (#) characters must be specified as the first character on
 * the line (other characters are handled as contents.)
 *
 * The considerations for the parameter list also apply to the configuration
 * file.
 */
public class LibraryProcessor implements ILibraryProcessor {

    // Init parameter list configuration details
    private static final String INIT_PARAM_LIBRARY_EXCLUSION_LIST = "LIBRARY_EXCLUSION_LIST";
    /**
     * The list and filter parameters each take a pipe-separated value, for example "LibA|LibB".
     */
    private static final String INIT_PARAM_LIBRARY_INCLUSION_LIST = "LIBRARY_INCLUSION_LIST";
    private static final String INIT_PARAM_LIBRARY_LOAD_FIRST = "LIBRARY_LOAD_FIRST";
    private static final String INIT_PARAM_LIBRARY_EXCLUSION_FILTER = "LIBRARY_EXCLUSION_FILTER";
    private static final String INIT_PARAM_LIBRARY_INCLUSION_FILTER = "LIBRARY_INCLUSION_FILTER";

    // Older format parameters, which have the same meaning as the new symbols
    @Deprecated
    private static final String INIT_PARAM_LIBRARY_BLACKLIST = "LIBRARY_BLACKLIST";
    /**
     * These are read only when the matching new parameter is missing or empty; for the config
     * file, either header form is accepted.
     */
    @Deprecated
    private static final String INIT_PARAM_LIBRARY_WHITELIST = "LIBRARY_WHITELIST";

    // Init parameter configuration details
    private static final String INIT_PARAM_LIBRARY_PROCESSOR_CONFIG_FILE = "LIBRARY_PROCESSOR_CONFIG_FILE";
    /**
     * Headers are matched with startsWith, so any text after a header on the same line is ignored.
     */
    private static final String CONFIG_FILE_LOAD_FIRST = "#" + INIT_PARAM_LIBRARY_LOAD_FIRST;
    private static final String CONFIG_FILE_EXCLUSION_LIST = "#" + INIT_PARAM_LIBRARY_EXCLUSION_LIST;
    private static final String CONFIG_FILE_INCLUSION_LIST = "#" + INIT_PARAM_LIBRARY_INCLUSION_LIST;
    private static final String CONFIG_FILE_EXCLUSION_FILTER = "#" + INIT_PARAM_LIBRARY_EXCLUSION_FILTER;
    private static final String CONFIG_FILE_INCLUSION_FILTER = "#" + INIT_PARAM_LIBRARY_INCLUSION_FILTER;

    // Older format version of the config file list identifiers, which have the same meaning as the new symbols
    @Deprecated
    private static final String CONFIG_FILE_BLACKLIST = "#" + INIT_PARAM_LIBRARY_BLACKLIST;
    @Deprecated
    private static final String CONFIG_FILE_WHITELIST = "#" + INIT_PARAM_LIBRARY_WHITELIST;

    // Pipe separated list
    private static final String PARAM_SEPARATOR = "|";

    // Comment lines can start with '#' character
    private static final String LINE_COMMENT = "#";

    // Library specific details
    private Set<String> m_loadFirstList = Collections.emptySet();
    /**
     * Empty defaults let loadLibraryProject run before initialise without a null check; with
     * nothing set, every library loads.
     */
    private Set<String> m_exclusionlist = Collections.emptySet();
    private Set<String> m_inclusionlist = Collections.emptySet();
    private Set<Pattern> m_exclusionFilters = Collections.emptySet();
    private Set<Pattern> m_inclusionFilters = Collections.emptySet();

    /**
     * Constructor.
     */
    public LibraryProcessor() {

    } // End constructor

    /**
     * {@inheritDoc}
     */
    @Override
    public void initialise(final ServletContext p_servletContext) {

        // Check for non-volatile config
        String configFile = p_servletContext.getInitParameter(INIT_PARAM_LIBRARY_PROCESSOR_CONFIG_FILE);
        // When a config file is named, the list and filter parameters are never read, even if the
        // file leaves a section out.
        if (StringUtils.isNotEmpty(configFile)) {

            // Load configuration from file
            loadConfigFromFile(p_servletContext, configFile);

        } else {

            // Load defaults from parameters
            initialise(
                    getOrderedCollectionFromParameter(p_servletContext, INIT_PARAM_LIBRARY_LOAD_FIRST, null),
                    getOrderedCollectionFromParameter(p_servletContext, INIT_PARAM_LIBRARY_EXCLUSION_LIST,
                            INIT_PARAM_LIBRARY_BLACKLIST),
                    getOrderedCollectionFromParameter(p_servletContext, INIT_PARAM_LIBRARY_INCLUSION_LIST,
                            INIT_PARAM_LIBRARY_WHITELIST),
                    getOrderedCollectionFromParameter(p_servletContext, INIT_PARAM_LIBRARY_EXCLUSION_FILTER, null),
                    getOrderedCollectionFromParameter(p_servletContext, INIT_PARAM_LIBRARY_INCLUSION_FILTER, null));
        }

    } // End initialise

    /**
     * Obtain an ordered list from the specified parameter.
     *
     * @param p_servletContext   servlet context
     * @param p_paramName        parameter name
     * @param p_secondaryParamName secondary parameter name
     * @return ordered list of elements from parameter value
     */
    protected Set<String> getOrderedCollectionFromParameter(final ServletContext p_servletContext, final String p_paramName,
            final String p_secondaryParamName) {

        // Check for first parameter name
        String listParam = p_servletContext.getInitParameter(p_paramName);

        // Fall back to secondary parameter for null or empty parameter
        listParam = StringUtils.isNotEmpty(listParam) || p_secondaryParamName == null ? listParam
                : p_servletContext.getInitParameter(p_secondaryParamName);

        // Check for null or empty parameter
        if (StringUtils.isNotEmpty(listParam)) {

            // Return list (preserving order)
            return new LinkedHashSet<>(StringUtils.splitList(listParam, PARAM_SEPARATOR, false));
        }

        // No list defined
        return Collections.emptySet();

    } // End getOrderedCollectionFromParameter

    /**
     * Load configuration details from the specified file.
     *
     * @param p_servletContext servlet context
     * @param p_configFile     file name for config details
     */
    protected void loadConfigFromFile(final ServletContext p_servletContext, final String p_configFile) {

        // Create list containers
        Set<String> loadFirstList = new LinkedHashSet<>();
        // Linked sets keep the file order, which matters for load-first order; repeated names are
        // kept once.
        Set<String> exclusionlist = new LinkedHashSet<>();
        Set<String> inclusionlist = new LinkedHashSet<>();
        Set<String> exclusionFilters = new LinkedHashSet<>();
        Set<String> inclusionFilters = new LinkedHashSet<>();

        // Locate the input file
        File inputFile = FileUtility.newFile(p_configFile);

        // Read contents of file (falling back to a web application resource)
        try (InputStream inputStream = (FileUtility.exists(inputFile))
                ? FileUtility.newFileInputStream(inputFile)
                : p_servletContext.getResourceAsStream(p_configFile);
                BufferedReader fileReader = EdgeSystem.getMultiLingualBufferedReader(
                        inputStream);) {

            // Until the first section header, listToAddTo is null, so lines above any header are
            // dropped.
            String line = "";
            Set<String> listToAddTo = null;

            // Read file line by line
            while ((line = fileReader.readLine()) != null) {

                // Headers are checked before the comment test, so a '#' line that matches no
                // header is treated as a comment and never as a name.
                if (line.startsWith(CONFIG_FILE_LOAD_FIRST)) {

                    // Indicate that subsequent names are to be added to the
                    // load first list
                    listToAddTo = loadFirstList;

                } else if (line.startsWith(CONFIG_FILE_BLACKLIST) || line.startsWith(CONFIG_FILE_EXCLUSION_LIST)) {

                    // Indicate that subsequent names are to be added to the
                    // exclusion list
                    listToAddTo = exclusionlist;

                } else if (line.startsWith(CONFIG_FILE_WHITELIST) || line.startsWith(CONFIG_FILE_INCLUSION_LIST)) {

                    // Indicate that subsequent names are to be added to the
                    // inclusion list
                    listToAddTo = inclusionlist;

                } else if (line.startsWith(CONFIG_FILE_EXCLUSION_FILTER)) {

                    // Indicate that subsequent patterns are to be added to the
                    // exclusion filter
                    listToAddTo = exclusionFilters;

                } else if (line.startsWith(CONFIG_FILE_INCLUSION_FILTER)) {

                    // Indicate that subsequent patterns are to be added to the
                    // inclusion filter
                    listToAddTo = inclusionFilters;

                } else if (!line.startsWith(LINE_COMMENT) && !StringUtils.isBlank(line) && listToAddTo != null) {

                    // Extract value from line and add to list
                    listToAddTo.add(line.trim());
                }
            }

        } catch (FileNotFoundException e) {

            // Abort on file not found
            throw new UxpRuntimeException("[LibraryProcessor] Unable to load config file: " + p_configFile
                    + ", error: " + e.getMessage());

        } catch (IOException e) {

            // Error during reading of file
            throw new UxpRuntimeException("[LibraryProcessor] Unable to process config file: " + p_configFile
                    + ", error: " + e.getMessage());
        }

        // Initialise with the contents of the file
        initialise(loadFirstList, exclusionlist, inclusionlist, exclusionFilters, inclusionFilters);

    } // End loadConfigFromFile

    /**
     * Initialise this processor with the specified collections.
     *
     * @param p_loadFirstList
     *            the load first list to initialise with
     * @param p_exclusionlist
     *            the exclusionlist to initialise with
     * @param p_inclusionlist
     *            the inclusionlist to initialise with
     * @param p_exclusionFilters
     *            the exclusion filters to initialise with
     * @param p_inclusionFilters
     *            the inclusion filters to initialise with
     */
    protected void initialise(final Set<String> p_loadFirstList, final Set<String> p_exclusionlist, final Set<String> p_inclusionlist,
            final Set<String> p_exclusionFilters, final Set<String> p_inclusionFilters) {

        // The sets are stored as they are, and the load-first set is later handed out through
        // getLoadFirstLibraries.
        m_loadFirstList = p_loadFirstList;
        m_exclusionlist = p_exclusionlist;
        m_inclusionlist = p_inclusionlist;
        // Regexes are compiled here, so a bad pattern fails during initialisation instead of while
        // libraries are checked.
        m_exclusionFilters = getCompiledPatterns(p_exclusionFilters, "exclusion filter patterns");
        m_inclusionFilters = getCompiledPatterns(p_inclusionFilters, "inclusion filter patterns");

    } // End initialise

    /**
     * Create compiled pattern set from specified filter list.
     *
     * @param p_filters filter list
     * @param p_type    filter type (for error message)
     * @return compiled set from the specified filter list
     */
    protected Set<Pattern> getCompiledPatterns(final Set<String> p_filters, final String p_type) {

        // Null or empty input gives an empty set, so the match loops never see null.
        if (p_filters != null && !p_filters.isEmpty()) {

            // Pattern order is not kept, because any single match decides the outcome.
            Set<Pattern> filters = new HashSet<>();
            for (String filterPattern : p_filters) {

                // Compile regular expression (will throw pattern syntax
                // exception if bad pattern)
                try {

                    filters.add(Pattern.compile(filterPattern));

                } catch (PatternSyntaxException ex) {

                    // The message lists every filter of this type, not only the one that failed to
                    // compile.
                    throw new UxpRuntimeException("[LibraryProcessor] Unable to compile specified " + p_type + ": "
                            + p_filters + ", error: " + ex.getMessage());
                }
            }
            return filters;
        }

        // No filter specified
        return Collections.emptySet();

    } // End getCompiledPatterns

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<String> getLoadFirstLibraries() {

        // The stored set itself is returned, so changes by the caller would affect later calls.
        return m_loadFirstList;
    } // End getLoadFirstLibraries

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean loadLibraryProject(final String p_libraryName) {

        // Check if directly excluded
        if (m_exclusionlist.contains(p_libraryName)) {

            // Do not load
            return false;
        }

        // Check if excluded by filter
        for (Pattern filter : m_exclusionFilters) {

            // Check for match (can be a partial match)
            Matcher matcher = filter.matcher(p_libraryName);
            // Exclusions are checked before inclusions, so they take precedence. find() matches
            // anywhere in the name: "core" excludes "mycore-lib", and "^core$" matches only the
            // exact name.
            if (matcher.find()) {

                // Do not load
                return false;
            }
        }

        // Check if directly included
        if (m_inclusionlist.contains(p_libraryName)) {

            // Load it
            return true;
        }

        // Check if included by filter
        for (Pattern filter : m_inclusionFilters) {

            // Check for match (can be a partial match)
            Matcher matcher = filter.matcher(p_libraryName);
            if (matcher.find()) {

                // Load it
                return true;
            }
        }

        // Load it only when no inclusion list or filter restricts the libraries
        return m_inclusionlist.isEmpty() && m_inclusionFilters.isEmpty();

    } // End loadLibraryProject

} // End LibraryProcessor
