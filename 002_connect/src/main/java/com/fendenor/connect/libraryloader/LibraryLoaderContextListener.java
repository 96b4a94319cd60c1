package com.fendenor.connect.libraryloader;

import com.acquire.intelligentforms.FormContext;
import com.acquire.intelligentforms.entities.component.ComponentManager;
import com.acquire.intelligentforms.entities.component.ComponentSource;
import com.acquire.intelligentforms.entities.component.LibraryContext;
import com.acquire.intelligentforms.presentation.EdgeConnectException;
import com.acquire.intelligentforms.presentation.util.RTEUtility;
import com.acquire.intelligentforms.presentation.util.ServerUtility;
import com.acquire.intelligentforms.rules.RulesEngine;
import com.acquire.log.UxpLoggerFactory;
import com.acquire.util.ClassUtility;
import com.acquire.util.ConvertUtility;
import com.acquire.util.FileUtility;
import com.acquire.util.profile.BasicSeqTimer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletException;

import org.slf4j.Logger;

/**
 * Servlet context listener to make sure that required programmable components
 * are loaded at startup.
 */
public class LibraryLoaderContextListener implements ServletContextListener {

    // Init parameter names
    private static final String INIT_PARAM_LIBRARY_PROCESSOR_CLASS = "LIBRARY_PROCESSOR_CLASS";
    /**
     * Summary and per-library messages go through this logger; the info level decides whether the
     * loader collects the summary lists at all.
     */
    private static final Logger LOG = UxpLoggerFactory.getLogger(LibraryLoaderContextListener.class);
    private static final String INIT_PARAM_RUN_STARTUP_RULES = "LIBRARY_LOADER_RUN_STARTUP_RULES";

    // Default processor and messages
    private static final String DEFAULT_LIBRARY_PROCESSOR_CLASSNAME = LibraryProcessor.class.getCanonicalName();
    /**
     * Each of these takes one placeholder; callers pass the full path of the library's .ifp file.
     */
    private static final String MSG_SUCCESS = "Successfully loaded library: {}";
    private static final String MSG_FAIL = "Failed to load library: {}";
    private static final String MSG_SKIP = "Skipped loading library: {}";

    /**
     * Takes two placeholders, a name or path and then an error text.
     */
    private static final String MSG_FAIL_WITH_ERROR = "Failed to load library: {}, error: {}";

    /**
     * Constructor.
     */
    public LibraryLoaderContextListener() {

    } // End Constructor

    /**
     * {@inheritDoc}
     */
    @Override
    public void contextDestroyed(final ServletContextEvent p_contextEvent) {

        // DO NOTHING
    } // End contextDestroyed

    /**
     * {@inheritDoc}
     */
    @Override
    public void contextInitialized(final ServletContextEvent p_contextEvent) {

        // Get servlet context
        ServletContext servletContext = p_contextEvent.getServletContext();
        // This name is used both to initialise the runtime environment and to derive the context
        // id for the main context lookup.
        String servletName = RTEUtility.getContextServletName(servletContext);
        FormContext mainFormContext = null;

        // A failure here, including an Error, only abandons library loading; it is logged and the
        // web application goes on starting.
        try {

            // Initialise main context and obtain parameter details
            mainFormContext = initMainRTE(servletContext, servletName);

        } catch (ServletException | Error e) {

            // Error on init
            LOG.error("Error loading main context: {}, aborting loading of libraries.", e.getMessage());
            // Returning leaves the servlet context started with no libraries loaded.
            return;
        }

        // The main context lookup can yield null without throwing, so both outcomes must be
        // guarded.
        if (mainFormContext == null) {

            // Abort
            LOG.error("Error loading main context, aborting loading of libraries.");
            return;
        }

        // Load required libraries (if running in runtime environment)
        if (FormContext.isRuntime()) {

            // Load required components
            loadRequiredLibraries(servletContext, mainFormContext);
        }

    } // End contextInitialized

    /**
     * Initialise the main RTE in order to be able to determine the deployment
     * project home.
     *
     * @param p_servletContext servlet context
     * @param p_servletName    servlet name (context id)
     * @return FormContext main context once initialisation is complete
     */
    protected FormContext initMainRTE(final ServletContext p_servletContext, final String p_servletName)
            throws ServletException, Error {

        // Init RTE on this context if required
        RTEUtility.initRTE(p_servletName, p_servletContext, null);

        // Check for the main context
        String contextID = ServerUtility.getContextID(p_servletName);
        // May be null; the caller treats null as a reason to abort loading.
        return RTEUtility.getMainContext(contextID, p_servletContext);

    } // End initMainRTE

    /**
     * Load the libraries required for this deployment.
     *
     * @param p_servletContext   servlet context
     * @param p_mainFormContext  main form context (for rules evaluation)
     */
    protected void loadRequiredLibraries(final ServletContext p_servletContext, final FormContext p_mainFormContext) {

        // Get library processor to use
        ILibraryProcessor libraryProcessor = getLibraryProcessor(p_servletContext);
        // Check if startup rules should be run (defaults to false)
        boolean runStartupRules = ConvertUtility.convertToBoolean(
                p_servletContext.getInitParameter(INIT_PARAM_RUN_STARTUP_RULES), false);

        // Find location of components directory from project home
        String componentsLocation = getComponentsLocation(p_mainFormContext);

        // Get top level folder
        String compsDir = FileUtility.getDirectory(componentsLocation);
        // The components folder is checked once here, so every library path built later can assume
        // its base folder exists.
        File componentsDirectory = FileUtility.newFile(compsDir);
        // Both flags are captured before branching so that the error message can say which check
        // failed.
        boolean isDirectory = componentsDirectory.isDirectory();
        boolean canRead = componentsDirectory.canRead();

        // Check folder exists and can be read
        if (isDirectory && canRead) {

            // From here on, failures are per library and do not stop the rest from loading.
            LOG.info("Attempting to load libraries from base location: {}", componentsLocation);

            // Load libraries
            loadRequiredLibraries(p_mainFormContext, libraryProcessor, componentsLocation, componentsDirectory,
                    runStartupRules);

        } else if (LOG.isErrorEnabled()) {

            // Couldn't load libraries
            StringBuilder logMsg = new StringBuilder();
            // The message is only built when error logging is enabled, so this string work is
            // skipped otherwise.
            logMsg.append("Failed to load libraries from base location: ").append(componentsLocation);
            if (!isDirectory) {

                logMsg.append(", expected location is not a folder");

            } else if (!canRead) {

                logMsg.append(", expected location cannot be read");
            }
            // When both checks fail, only "not a folder" is reported.
            LOG.error("{}", logMsg);
        }

    } // End loadRequiredLibraries

    /**
     * Obtain library processor configured for this deployment.
     *
     * @param p_servletContext servlet context
     * @return configured library processor
     */
    public ILibraryProcessor getLibraryProcessor(final ServletContext p_servletContext) {

        // Get library processor class name specified in parameter
        ILibraryProcessor libraryProcessor = (ILibraryProcessor) ClassUtility.getInstance(new String[] {
                p_servletContext.getInitParameter(INIT_PARAM_LIBRARY_PROCESSOR_CLASS),
                DEFAULT_LIBRARY_PROCESSOR_CLASSNAME });

        // Initialise processor & return
        libraryProcessor.initialise(p_servletContext);
        // The processor is already initialised, so its load-first set and filters are ready to
        // use.
        return libraryProcessor;

    } // End getLibraryProcessor

    /**
     * Obtain the location of the root components directory.
     *
     * @param p_mainFormContext main form context
     * @return location of root components directory
     */
    protected String getComponentsLocation(final FormContext p_mainFormContext) {

        // Append '/' to deployment project home (if required)
        StringBuilder baseLocation = new StringBuilder();
        // The project home comes from the main context's runtime parameters, which is why the main
        // context must exist first.
        baseLocation.append(p_mainFormContext.getRunTimeParameters().getProjectHome());
        // A project home of "/srv/app" or "/srv/app/" both yield "/srv/app/WEB-INF/components/";
        // the result always ends in '/'.
        if (baseLocation.charAt(baseLocation.length() - 1) != '/') {

            baseLocation.append('/');
        }

        // Append components directory
        baseLocation.append("WEB-INF").append('/')
                .append("components").append('/');

        // Return location
        return baseLocation.toString();

    } // End getComponentsLocation

    /**
     * Load the libraries required by this deployment.
     *
     * @param p_mainFormContext      main form context
     * @param p_libraryProcessor     library processor to use
     * @param p_componentsLocation   location of components directory
     * @param p_componentsDirectory  file system for components directory
     * @param p_runStartupRules      run project startup rules for libraries?
     */
    protected void loadRequiredLibraries(final FormContext p_mainFormContext,
            final ILibraryProcessor p_libraryProcessor, final String p_componentsLocation,
            final File p_componentsDirectory, final boolean p_runStartupRules) {

        // With info disabled, the timer and lists stay null; logAndAddToList skips null lists and
        // the summary is never logged, so no null is dereferenced.
        boolean logSummaryMessage = LOG.isInfoEnabled();
        BasicSeqTimer timer = (logSummaryMessage) ? new BasicSeqTimer() : null;
        List<String> loadedLibraries = (logSummaryMessage) ? new ArrayList<>() : null;
        List<String> failedLibraries = (logSummaryMessage) ? new ArrayList<>() : null;
        List<String> skippedLibraries = (logSummaryMessage) ? new ArrayList<>() : null;

        // Create dummy component source
        ComponentSource dummyCompSource = new ComponentSource(null);

        // Load prioritized projects first
        Set<String> loadFirstLibraries = p_libraryProcessor.getLoadFirstLibraries();
        // The interface allows a null load-first set; null means there is no priority pass and no
        // names are excluded from the folder scan.
        if (loadFirstLibraries != null) {

            // Load library projects
            for (String libraryName : loadFirstLibraries) {

                // Process project
                processLibrary(p_mainFormContext, p_libraryProcessor, p_componentsLocation, libraryName, loadedLibraries,
                        failedLibraries, skippedLibraries, dummyCompSource, p_runStartupRules, true);
            }
        }

        // Then all other library projects
        File[] allFolders = p_componentsDirectory.listFiles();
        // Load-first libraries go in the set's own iteration order; the remaining folders go in
        // whatever order listFiles returns, which is not guaranteed.
        for (int i = 0; i < allFolders.length; i++) {

            // Plain files are ignored, and folders already handled by the load-first pass are
            // skipped so no library is loaded twice.
            String libraryName = allFolders[i].getName();
            if (allFolders[i].isDirectory() && (loadFirstLibraries == null || !loadFirstLibraries.contains(libraryName))) {

                // Process project
                processLibrary(p_mainFormContext, p_libraryProcessor, p_componentsLocation, libraryName, loadedLibraries,
                        failedLibraries, skippedLibraries, dummyCompSource, p_runStartupRules, false);
            }
        }

        // The lists and timer are non-null only in this case, so the summary must stay behind this
        // check.
        if (logSummaryMessage) {

            // Log summary message
            logLoaderSummaryMessage(loadedLibraries, failedLibraries, skippedLibraries, timer);
        }

    } // End loadRequiredLibraries

    /**
     * Log a summary message for the libraries loaded.
     *
     * @param p_loadedLibraries  list of loaded library projects
     * @param p_failedLibraries  list of failed library projects
     * @param p_skippedLibraries list of skipped library projects
     * @param p_timer            timer to use
     */
    protected void logLoaderSummaryMessage(final List<String> p_loadedLibraries, final List<String> p_failedLibraries,
            final List<String> p_skippedLibraries, final BasicSeqTimer p_timer) {

        // Build log message
        StringBuilder logMsg = new StringBuilder();
        // Example output: "Loaded 5 libraries, failed to load 1, skipped 2, time taken: ...". Zero
        // counts for failures and skips are left out.
        logMsg.append("Loaded ").append(p_loadedLibraries.size()).append(" libraries");
        int numberFailed = p_failedLibraries.size();
        if (numberFailed > 0) {

            logMsg.append(", failed to load ").append(numberFailed);
        }
        int numberSkipped = p_skippedLibraries.size();
        if (numberSkipped > 0) {

            logMsg.append(", skipped ").append(numberSkipped);
        }
        // The timer started when the loader began, so the time shown covers the load-first pass
        // and the folder scan together.
        logMsg.append(", time taken: ").append(p_timer.toString());

        // Log info message
        LOG.info("{}", logMsg);

    } // End logLoaderSummaryMessage

    /**
     * Process the given library project.
     *
     * @param p_mainFormContext        main form context
     * @param p_libraryProcessor       library processor
     * @param p_componentsLocation     location of components directory
     * @param p_libraryName            library project name
     * @param p_loadedLibraries        list of loaded library projects
     * @param p_failedLibraries        list of failed library projects
     * @param p_skippedLibraries       list of skipped library projects
     * @param p_dummyComponentSource   dummy component source to hold project
     *                                 specific attribute details
     * @param p_runStartupRules        run project startup rules for libraries?
     * @param p_reportInvalidFile      report invalid projects?
     */
    protected void processLibrary(final FormContext p_mainFormContext, final ILibraryProcessor p_libraryProcessor,
            final String p_componentsLocation, final String p_libraryName, final List<String> p_loadedLibraries,
            final List<String> p_failedLibraries, final List<String> p_skippedLibraries,
            final ComponentSource p_dummyComponentSource, final boolean p_runStartupRules,
            final boolean p_reportInvalidFile) {

        // Build library name
        StringBuilder libraryFileName = new StringBuilder(p_componentsLocation);
        // With location "/h/WEB-INF/components/" and name "Lib", this gives
        // "/h/WEB-INF/components/Lib/WEB-INF".
        libraryFileName.append(p_libraryName).append('/').append("WEB-INF");
        // This marks the end of ".../Lib/WEB-INF", which is later cut out as the ProjectLocation
        // attribute, with no trailing '/'.
        int libLocation = libraryFileName.length();
        // The full name becomes ".../Lib/WEB-INF/Lib.ifp", so the project file must have the same
        // name as its folder.
        libraryFileName.append('/').append(p_libraryName).append(".ifp");

        String fullLibraryName = libraryFileName.toString();
        File projectFile = FileUtility.newFile(fullLibraryName);
        boolean fileExists = projectFile.exists();
        boolean canRead = projectFile.canRead();
        // The processor's include or exclude decision is only asked for libraries whose project
        // file exists and can be read.
        if (fileExists && canRead) {

            // Check if project is to be loaded
            if (p_libraryProcessor.loadLibraryProject(p_libraryName)) {

                // Set variables on the dummy component source
                p_dummyComponentSource.setAttribute("ProjectName", p_libraryName);
                // One component source is shared by all libraries and overwritten here each time,
                // so these attributes must be set before each load call.
                p_dummyComponentSource.setAttribute("ProjectLocation",
                        libraryFileName.substring(0, libLocation));

                // Check if library loaded okay
                if (loadLibraryProject(p_mainFormContext, p_libraryName, p_dummyComponentSource, p_runStartupRules)) {

                    // Log success message
                    logAndAddToList(p_loadedLibraries, MSG_SUCCESS, p_libraryName, fullLibraryName);

                } else {

                    // Log failure message
                    logAndAddToList(p_failedLibraries, MSG_FAIL, p_libraryName, fullLibraryName);
                }

            } else {

                // Not required
                logAndAddToList(p_skippedLibraries, MSG_SKIP, p_libraryName, fullLibraryName);
            }

        } else if (p_reportInvalidFile) {

            // Couldn't load library
            LOG.error(MSG_FAIL_WITH_ERROR, fullLibraryName, !fileExists ? "file does not exist" : "file cannot be read");
            // Only load-first libraries are reported as failures when their file is missing;
            // scanned folders without a readable .ifp are ignored silently and are not counted.
            logAndAddToList(p_failedLibraries, MSG_FAIL, p_libraryName, fullLibraryName);
        }

    } // End processLibrary

    /**
     * Add library name to list and log debug message at same time.
     *
     * @param p_libraryList   library list (may not be enabled)
     * @param p_logMessage    log message to report
     * @param p_libraryName   library project name
     * @param p_fullLibraryName fully qualified library name
     */
    protected void logAndAddToList(final List<String> p_libraryList, final String p_logMessage,
            final String p_libraryName, final String p_fullLibraryName) {

        // Check if library list is provided
        if (p_libraryList != null) {

            // Append name to library list
            p_libraryList.add(p_libraryName);
        }

        // Log debug message
        LOG.debug(p_logMessage, p_fullLibraryName);

    } // End logAndAddToList

    /**
     * Load the given library project.
     *
     * @param p_mainFormContext      main form context
     * @param p_libraryName          library project name
     * @param p_componentSource      component source to use
     * @param p_runStartupRules      run project startup rules for libraries?
     * @return true if library was successfully loaded
     */
    protected boolean loadLibraryProject(final FormContext p_mainFormContext, final String p_libraryName,
            final ComponentSource p_componentSource, final boolean p_runStartupRules) {

        // Attempt to load the library project
        LibraryContext libraryContext = null;
        // Only EdgeConnectException is caught here; any other exception escapes to
        // contextInitialized and stops the remaining libraries.
        try {

            // Get library context for this project
            libraryContext = ComponentManager.getLibraryContext(p_componentSource, false, p_mainFormContext,
                    p_mainFormContext, p_mainFormContext.getApplicationSession(), p_libraryName, p_libraryName,
                    false, null, false);

            // Startup rules run straight after the library context is obtained and fall under the
            // same failure handling.
            if (p_runStartupRules && libraryContext != null) {

                // Run any required project startup rules
                runStartupRulesIfRequired(p_mainFormContext, p_libraryName, libraryContext);
            }

        } catch (EdgeConnectException e) {

            // Error
            LOG.error(MSG_FAIL_WITH_ERROR, p_libraryName, e.getMessage());
            // A logged failure counts as a failed library, and loading continues with the next
            // one.
            return false;
        }

        // Check if successfully loaded
        return (libraryContext != null);

    } // End loadLibraryProject

    /**
     * Run project startup rules required by the given library project.
     *
     * @param p_mainFormContext   main form context
     * @param p_libraryName       library project name
     * @param p_libraryContext    library context being processed
     */
    protected void runStartupRulesIfRequired(final FormContext p_mainFormContext, final String p_libraryName,
            final LibraryContext p_libraryContext) {

        // Check if startup rules need to be run
        if (p_libraryContext.doStartupRulesNeedToBeRun()) {

            // The check on the library context keeps rules that have already run from running
            // again.
            LOG.debug("Running startup rules in library: {}", p_libraryName);

            // Global variables are set up before the rules run.
            p_libraryContext.getDeployment().setupGlobalVariables();
            try {
                // Run startup rules
                p_libraryContext.setInvokingContext(p_mainFormContext);
                // The main context is the invoking context only while the rules run; the finally
                // block clears it even when the rules throw.
                if (!RulesEngine.runProjectStartupRules(p_libraryContext, p_libraryContext.getProject(), null, false,
                        false, -1)) {

                    // A false result is only logged as a warning; the library still counts as
                    // loaded, and the flag below is still cleared, so the rules are not retried.
                    LOG.warn("Failed to run startup rules for library: {}", p_libraryName);
                }

                // Set flag to indicate that startup rules have been run
                p_libraryContext.setStartupRulesNeedToBeRun(false);

            } finally {

                // No longer need invoking context
                p_libraryContext.setInvokingContext(null);
            }
        }
    } // End runStartupRulesIfRequired

} // End LibraryLoaderContextListener
