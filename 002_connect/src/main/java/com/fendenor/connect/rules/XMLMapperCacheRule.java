package com.fendenor.connect.rules;

import com.acquire.intelligentforms.ContextObject;
import com.acquire.intelligentforms.FormContext;
import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.IGenericDialogSpec;
import com.acquire.intelligentforms.IObjectRequiresClosure;
import com.acquire.intelligentforms.entities.DataSource;
import com.acquire.intelligentforms.entities.GenericAttributeNode;
import com.acquire.intelligentforms.entities.GenericNode;
import com.acquire.intelligentforms.entities.Property;
import com.acquire.intelligentforms.entities.PropertyGroup;
import com.acquire.intelligentforms.entities.component.LibraryContext;
import com.acquire.intelligentforms.entities.util.AttributeUtility;
import com.acquire.intelligentforms.entities.xml.XMLDataSource;
import com.acquire.intelligentforms.presentation.workers.StartupRulesWorker;
import com.acquire.intelligentforms.presentation.workers.tools.StartupRulesTools;
import com.acquire.intelligentforms.presentation.workers.tools.Tools;
import com.acquire.intelligentforms.rules.ICustomRule;
import com.acquire.intelligentforms.rules.IErrorHandlingRule;
import com.acquire.intelligentforms.rules.IRule;
import com.acquire.intelligentforms.rules.Rule;
import com.acquire.intelligentforms.rules.RulesEngine;
import com.acquire.intelligentforms.rules.XMLMapperRule;
import com.acquire.intelligentforms.util.DynamicAttributeHandler;
import com.acquire.intelligentforms.util.ExceptionUtility;
import com.acquire.intelligentforms.util.TokenReplacer;
import com.acquire.util.FileUtility;
import com.acquire.util.StringUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.monitor.FileAlterationListener;
import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;

/**
 * A cache rule that wraps the XMLMapperRule to allow the results to be persisted in a Data Store (e.g. Session).
 * The rule also provides additional functionality include resetting data groups prior to read and file monitoring
 * to allow re-reading of the XML document providing it is modified after creation.
 * 
 */
public class XMLMapperCacheRule extends XMLMapperRule implements IRule, IGenericDialogSpec, ICustomRule, IErrorHandlingRule
{
	// Declare all Rule attributes as static final variables
	public static final String ATTR_DATA_STORE = "DataStore";
	public static final String ATTR_RESET_DATA_BEFORE_READ = "ResetDataBeforeRead";
	public static final String ATTR_DATA_GROUP_TO_RESET = "DataGroupToReset";
	public static final String ATTR_MONITOR_XML_FILE = "MonitorXMLFile";
	public static final String ATTR_MONITOR_INTERVAL = "MonitorInterval";
	
	public static final String DATA_STORE_CURRENT_SESSION = "CurrentSession";
	public static final String DATA_STORE_MAIN_SESSION = "MainSession";
	public static final String DATA_STORE_CURRENT_CONTEXT = "CurrentContext";
	public static final String DATA_STORE_MAIN_CONTEXT = "MainContext";
	
	/**
	 * The value is in seconds and is converted to milliseconds when the monitor is created.
	 */
	public static final int DEFAULT_MONITOR_INTERVAL = 60;		// 1 minute
		
    private static final String DIALOG_HANDLER = "com.fendenor.connect.ide.dialoghandlers.XMLMapperCacheRuleDialogHandler";
	public static final String CLASSNAME = "XML Integration Cache Rule";
	
    // constant used to store the file monitor to terminate when the context closes
    static final String KEY_FILE_MONITOR = "EXT_XML_FILE_MONITOR";
    
	// Declare the attributes required for a Rule
    static {
		// The rule's attributes are registered once, when the class loads, under CLASSNAME.
		addDataStoreAttributes( CLASSNAME, null, "Target Data Store",
			  "The location of where you want to read/write the data that is used by the XML operation", 
			  "Details", null );
		addResetAttributes( CLASSNAME, "Details" );
		addFileMonitorAttributes( CLASSNAME, "Details" );
	}
    
    /**
	 * Return a unique class identifier for this entity
	 * 
	 * @return Unique Class Identifier
	 */
	public static String getClassIdentifier() {
		return CLASSNAME;
	}
	
	/**
	 * Helper method to add the attributes to the list of required attributes for the specified type of web service.
	 * @param p_className 			class name
	 * @param p_attrPrefix 			prefix for the attributes
	 * @param p_label 				label to display for the combo box
	 * @param p_tooltip 			tooltip to display for the combo box
	 * @param p_tab 				name of the tab to add the attributes to 
	 * @param p_dialogHandler		dialog handler to launch for the combo box attribute update
	 */
	public static void addDataStoreAttributes( String p_className, String p_attrPrefix, String p_label, String p_tooltip,
			String p_tab, String p_dialogHandler )
	{
		// The prefix is prepended to the attribute name, so the prefix "Req" gives "ReqDataStore".
		// This must match the name built in getFormSessionToUse.
		String attrName = StringUtils.isNotEmpty( p_attrPrefix ) ? StringUtils.concat( p_attrPrefix, ATTR_DATA_STORE ) : ATTR_DATA_STORE;

		// Each option is written as value^label, and options are separated by "|". The stored
		// value is the constant before "^", and CurrentSession is the default.
		GenericAttributeNode.addRequiredAttribute( p_className, attrName, p_label, p_tooltip,
				"javax.swing.JComboBox", DATA_STORE_CURRENT_SESSION + "^" + "User's Current Session" + 
					"|" + DATA_STORE_MAIN_SESSION + "^" + "User's Session in the Main Solution" + 
					"|" + DATA_STORE_CURRENT_CONTEXT + "^" + "Global Application (all users) Session stored against the Current Project" + 
					"|" + DATA_STORE_MAIN_CONTEXT + "^" + "Global Application (all users) Session stored against the Main Solution Project",
				true, null, p_tab, StringUtils.isNotEmpty( p_dialogHandler ), p_dialogHandler, DATA_STORE_CURRENT_SESSION );
	}
    
	/**
	 * Helper method to add the reset data group attributes to the list of required attributes for the specified type of 
	 * web service.
	 * @param p_className 			class name
	 * @param p_tabName					name of the tab to add the attributes to 
	 */
	public static void addResetAttributes( String p_className, String p_tabName )
	{
		 // Each setter takes a parallel array. Index 0 describes ResetDataBeforeRead and index 1
		 // describes DataGroupToReset, so every array must keep the same order and length.
		 setRequiredAttributesNames ( p_className, new String[] { 
				 ATTR_RESET_DATA_BEFORE_READ, ATTR_DATA_GROUP_TO_RESET } );
         setRequiredAttributesLabel( p_className, new String[] {
        		 "Reset Data Before Read", "Data Group to Reset" });
         setRequiredAttributesHelpText( p_className, new String[] {
        		 "Do you want to reset a data group before performing the read operation?",
        		 "The name of the data group you want to reset" });
         setRequiredAttributesComponentType( p_className, new String[] { 
        		 "com.acquire.util.FocusCheckbox", "com.acquire.intelligentforms.ide.dictionaryeditor.PropertyChooser|RICH_VALUES" });
         setRequiredAttributesComponentValue( p_className, new Object[] { 
        		 "",  "Data Group Chooser|-1|true|true|" + PropertyGroup.class.getName() });
         setRequiredAttributesManadatory( p_className, new boolean[] {
                 false, true });
         setRequiredAttributesEntityDependence( p_className, new Class[] {
        		 null, PropertyGroup.class });
         setRequiredAttributesListener( p_className, new boolean[] {
        		 true, false });
         setRequiredGenericDialogHandler( p_className, new String[] {
                 DIALOG_HANDLER, DIALOG_HANDLER });
         setRequiredAttributesDefaultValues( p_className, new String[] {
                 "N", "" });
         setRequiredAttributesTab( p_className, new String[] {
                 p_tabName, p_tabName });
         setRequiredAttributesDisplayOnNewLine( p_className, new int[] {
                 -1, -1 });
         setRequiredAttributesUsage( p_className, new int[] {
        		 7, 7 });
	}
       
	/**
	 * Helper method to add the xml file monitor attributes to the list of required attributes for the specified type of 
	 * web service.
	 * @param p_className 			class name
	 * @param p_tabName					name of the tab to add the attributes to 
	 */
	public static void addFileMonitorAttributes( String p_className, String p_tabName )
	{
		 // These are parallel arrays, as in addResetAttributes. Index 0 is MonitorXMLFile and
		 // index 1 is MonitorInterval.
		 setRequiredAttributesNames ( p_className, new String[] { 
				 ATTR_MONITOR_XML_FILE, ATTR_MONITOR_INTERVAL } );
         setRequiredAttributesLabel( p_className, new String[] {
        		 "Monitor XML File", "Monitor Interval (seconds)" });
         setRequiredAttributesHelpText( p_className, new String[] {
        		 "Do you want to monitor the XML file for changes and if found then re-read the XML?",
        		 "How often do you want to test the XML file for modifcation?" });
         setRequiredAttributesComponentType( p_className, new String[] { 
        		 "com.acquire.util.FocusCheckbox", "com.acquire.intelligentforms.ide.dialogs.RichTextField" });
         setRequiredAttributesComponentValue( p_className, new Object[] { 
        		 "",  "NUMERIC|6" });
         setRequiredAttributesManadatory( p_className, new boolean[] {
                 false, true });
         setRequiredAttributesEntityDependence( p_className, new Class[] {
        		 null, Property.class });
         setRequiredAttributesListener( p_className, new boolean[] {
        		 true, false });
         setRequiredGenericDialogHandler( p_className, new String[] {
                 DIALOG_HANDLER, DIALOG_HANDLER });
         setRequiredAttributesDefaultValues( p_className, new String[] {
                 "N", String.valueOf( DEFAULT_MONITOR_INTERVAL ) });
         setRequiredAttributesTab( p_className, new String[] {
                 p_tabName, p_tabName });
         setRequiredAttributesDisplayOnNewLine( p_className, new int[] {
                 -1, 1 });
         setRequiredAttributesUsage( p_className, new int[] {
        		 7, 7 });
	}
       
    /**
     * Constructor.
     * 
     * @param p_context the form context
     */
    public XMLMapperCacheRule( FormContext p_context )
    {
        super( p_context );
        
        // Attribute modifications run only while the flag is unset. The flag is then set so they
        // are not applied again.
        if ( !super.getModifiedAttributes() ) {
            
        	modifyAttributes();

        	super.setModifiedAttributes( true );
        }
    }

    
    /**
     * Modify the inherited attributes to use this rule's dialog handler and place the data store first
     */
    public void modifyAttributes() {

    	super.modifyAttributes();

    	super.changeRequiredAttributesGenericDialogHandlerForAttribute( "DataSourceName", DIALOG_HANDLER );
    	super.changeRequiredAttributesGenericDialogHandlerForAttribute( "Operation", DIALOG_HANDLER );

    	// DataStore is placed before DataSourceName so the target store is chosen before the data
    	// source.
    	moveAttributeBefore( ATTR_DATA_STORE, "DataSourceName" );
    }
    
    /**
     * Inner class to store additional use of the form session information, i.e.
     * where the session is used for global variables, what is the real main session 
     * to use etc.
     *
     */
    static class FormSessionUse
    {
    	private static final String LOADING_DATA_FLAG = "LOADING_DATA";
    	
    	private final FormSession m_formSession;
    	private final boolean m_isGlobal;
    	private final FormContext m_invokingContext;
    	
		/**
		 * @param p_formSession session to use
		 * @param p_isGlobal <code>true</code> if the session is a global data store
		 */
		public FormSessionUse( FormSession p_formSession, boolean p_isGlobal )
		{
			super();
			
			m_formSession = p_formSession;
			m_isGlobal = p_isGlobal;
			
			// modifications to a global data store are stored against the main solution project
			// the submission and errors however should work against the invoking context
			m_invokingContext = (p_isGlobal && p_formSession != null && p_formSession.getFormContext() instanceof LibraryContext) 
							? ((LibraryContext) p_formSession.getFormContext()).getInvokingContext() : null;
		}

		/**
		 * @return the formSession
		 */
		public FormSession getFormSession()
		{
			return m_formSession;
		}

		/**
		 * @return the isGlobal
		 */
		public boolean isGlobal()
		{
			return m_isGlobal;
		}

		/**
		 * @return the invoking context
		 */
		public FormContext getInvokingContext()
		{
			return m_invokingContext;
		}

		/**
		 * @return <code>true</code> if the global variable is flagged as being in progress of loading
		 */
		public boolean syncRequired()
		{
			// The flag counts as set only when it holds "Y". Clearing it stores null, not "N".
			return m_formSession != null && "Y".equals( m_formSession.getSystemVariableFromSessionOnly( LOADING_DATA_FLAG ) );
		}
		
		/**
		 * @param p_required <code>true</code> if the global variable is flagged as being in progress of loading
		 */
		public void setSyncRequired( boolean p_required )
		{
			if ( m_formSession != null ) {
				m_formSession.setSystemVariable( LOADING_DATA_FLAG, p_required ? "Y" : null );
			}
		}
    }
    
    
	/**
	 * Returns the real (i.e. non-null) working context that an operation 
	 * should be evaluated against.
	 * @param p_formSession session to resolve details for.
	 * @param p_attrNode 
	 * @param p_attrPrefix
	 * @param p_create
	 * @return FormSessionUse or null
	 */
	public static FormSessionUse getFormSessionToUse( FormSession p_formSession, GenericAttributeNode p_attrNode, 
			String p_attrPrefix, boolean p_create )
	{
		String attrName = StringUtils.isNotEmpty( p_attrPrefix ) ? StringUtils.concat( p_attrPrefix, ATTR_DATA_STORE ) : ATTR_DATA_STORE;

		String dataStoreType = (String) p_attrNode.getAttribute( attrName );
		
		// Any value other than CurrentSession or MainSession, including null, falls through to a
		// global session. MainContext is the only value that switches to the main solution's
		// context.
		if ( DATA_STORE_CURRENT_SESSION.equals( dataStoreType ) ) {
			
			// get the data group from the current session
			return new FormSessionUse( p_formSession, false );
			
		} else if ( DATA_STORE_MAIN_SESSION.equals( dataStoreType ) ) {
			
			// get the data group from the main session
			return new FormSessionUse( p_formSession.getMainSession(), false );
			
		} else {
			
			// name of the global variable used to store the data store session
			String dataStoreLookupName = "EC_GLOBAL_DS";
			
			// might need to store it against the invoking context (if this is for a library)
			FormContext context = p_formSession.getFormContext();
			
			if ( DATA_STORE_MAIN_CONTEXT.equals( dataStoreType ) ) {
				
				// get the data group from a global context (i.e. main solution project)
				context = p_formSession.getMainSession().getFormContext();
			}  

			// check to see if we already have this session in the context
			FormSession globalSession = (FormSession) context.getSystemVariable( dataStoreLookupName, true );

			// When p_create is false and no session exists yet, the method returns null instead of
			// creating one.
			if ( globalSession == null && p_create ) {
				
				// this is the first time this rule has been used
				globalSession = new FormSession( context );
				
				// clone the worker for use within this form session
				Tools realTools = p_formSession.getWorker().getTools();

				// The new session gets its own startup worker built from the caller's controller,
				// so it does not share the caller's worker.
				StartupRulesWorker startupWorker = new StartupRulesWorker( globalSession );
				StartupRulesTools tools = new StartupRulesTools( realTools.getController() );
				startupWorker.setTools( tools );

				globalSession.setWorker( startupWorker );
				globalSession.setSessionID(  startupWorker.getTools().getSessionID() );
				
				// flag it so it can be used in a multi threaded manner
				globalSession.setMultiThreadAccess( true, p_attrNode, false );
				context.setSystemVariable( dataStoreLookupName, globalSession );
			} 

			return globalSession != null ? new FormSessionUse( globalSession, true ) : null;
		} 
	}

	/**
	 * Returns whether the data store location is held against the main solution.
	 * @param p_targetLocation data store location
	 * @return <code>true</code> for the main session or main context
	 */
	public static boolean isDataStoreLocationMainSolution( Object p_targetLocation )
	{
		return DATA_STORE_MAIN_SESSION.equals( p_targetLocation ) || DATA_STORE_MAIN_CONTEXT.equals( p_targetLocation );
	}

	/**
	 * Returns the session within which the web service rule is targeting.
	 * @param p_formSession session to resolve details for.
	 * @return FormSessionUse (never null)
	 */
	public FormSessionUse getTargetFormSession( FormSession p_formSession )
	{
		// Passing true for p_create means a global session is created on first use, so the result
		// is never null here.
		return getFormSessionToUse( p_formSession, this, null, true );	
	}
	
    /**
     * Performs all the work for this Rule.
     * 
     * @param p_formSession
     * @throws Exception
     * @return the result of the rule
     */
    public int evaluate( FormSession p_formSession ) throws Exception
    {
    	FormSessionUse targetFormSession = getTargetFormSession( p_formSession );
    	String dataGroupToReset = getDataGroupToReset( p_formSession );
    	int retVal = evaluateRealRule( targetFormSession, dataGroupToReset, false );
    	
        // if we are supposed to monitor the file for changes then add the file to the list
    	// of those being monitored
        if ( getAttributeOrDefaultValueAsBoolean( ATTR_MONITOR_XML_FILE ) ) {

        	// check the operation
        	String operation = (String) getAttribute( "Operation" );
        	if ( "Read".equals( operation ) ) {

    			// The data source is looked up in the target session's context, which may be the
    			// main solution rather than the current project.
    			DataSource dataSource = (DataSource) targetFormSession.getFormSession().getFormContext().getEntity( 
            			(String) getAttribute( "DataSourceName" ), DataSource.class );
            
            	if ( dataSource instanceof XMLDataSource ) {
            	
            		String connectionType = ( (XMLDataSource) dataSource ).getConnectionType();
            		if ( "File".equals( connectionType ) ) {

            			// The interval may be substituted from a data item. It falls back to 60
            			// seconds when no value is resolved.
            			int monitorInterval = AttributeUtility.getSubstAttrDataItemValueAsInt( this , ATTR_MONITOR_INTERVAL, p_formSession, 
            					DEFAULT_MONITOR_INTERVAL );

            			// The monitor is always stored against the main session's context,
            			// whatever data store is chosen. It closes with that context.
            			addFileMonitor( p_formSession.getMainSession().getFormContext(), 
            					(XMLDataSource) dataSource, targetFormSession, dataGroupToReset, monitorInterval );
            		}
            	}
        	}
        }

        // return the result
        return retVal;
    }    
    
	/**
	 * @param p_formSession session used to resolve the attribute
	 * @return the data group to reset before a read, or null
	 */
	private String getDataGroupToReset( FormSession p_formSession )
	{
    	// check to see if we are resetting the data group before the read operation
		if ( getAttributeOrDefaultValueAsBoolean( ATTR_RESET_DATA_BEFORE_READ ) ) {

        	// check the operation
        	String operation = (String) getAttribute( "Operation" );
        	if ( "Read".equals( operation ) ) {
        		return AttributeUtility.getSubstAttrValue( this, ATTR_DATA_GROUP_TO_RESET, p_formSession );
        	}
		}

		// Null means no data group is reset. This happens when the reset flag is off or the
		// operation is not Read.
		return null;
	}
	
	/**
	 * @param p_formSessionUse
	 * @param p_dataGroupToReset
	 * @param p_runChildRules
	 * @return the result of the rule
	 * @throws Exception
	 */
	private int evaluateRealRule( FormSessionUse p_formSessionUse, String p_dataGroupToReset, 
			boolean p_runChildRules ) throws Exception
	{
		int ruleResult = 0;
		
		// get the session we will be using to process 
		FormSession formSession = p_formSessionUse.getFormSession();

		// Global stores are shared by every user of the context. The loading flag is raised before
		// the lock is taken so other threads can see a reload is in progress. It is cleared in the
		// finally block even when the rule throws.
		if ( p_formSessionUse.isGlobal() ) {
			
			// flag that we should block access while synchronizing from an external file 
			p_formSessionUse.setSyncRequired( true );
			
			boolean setInvokingContext = false;
			try {

	        	// synchronize against the session whilst processing this rule
	        	synchronized ( formSession ) {
	        		
	        		// modifications need to be associated in case the context needs to issue an error
	        		if ( formSession.getFormContext() instanceof LibraryContext 
	        				&& ((LibraryContext) formSession.getFormContext()).getInvokingContext() == null 
	        				&& p_formSessionUse.getInvokingContext() != null ) {
	        			
	        			( (LibraryContext) formSession.getFormContext() ).setInvokingContext( p_formSessionUse.getInvokingContext() );
	        			setInvokingContext = true;
	        		}

	        		// The reset and the read happen inside the same lock, so other threads never
	        		// see the data group deleted but not yet reloaded.
	        		ruleResult = processRuleAction( formSession, p_dataGroupToReset, p_runChildRules );
	        	}
			} finally {
				// ensure we get rid of the invoking context reference to avoid memory leaks
				if ( setInvokingContext ) {
					( (LibraryContext) formSession.getFormContext() ).setInvokingContext( null );
				}
				
				// flag that we are no longer synchronizing the data
				p_formSessionUse.setSyncRequired( false );
			}
			
		} else {
        	
    		ruleResult = processRuleAction( formSession, p_dataGroupToReset, p_runChildRules );
		}

		return ruleResult;
	}
	
	/**
	 * @param p_formSession
	 * @param p_dataGroupToReset
	 * @param p_runChildRules
	 * @throws Exception
	 */
	protected int processRuleAction( FormSession p_formSession, String p_dataGroupToReset, boolean p_runChildRules ) throws Exception
	{
		if ( p_dataGroupToReset != null ) {
			// The data group is deleted before the read so values from a previous document do not
			// survive. A null name means no reset was requested.
			p_formSession.getSessionDictionary().deletePropertyGroup( p_dataGroupToReset );
		}
	
		// process the rule action as normal
		int ruleResult = super.evaluate( p_formSession );
		
		// nested rules for a file monitor are run separately outside any loading session
		if ( p_runChildRules ) {
			runChildRules( p_formSession, ruleResult );
		}
		
		return ruleResult;
	}
	
	/**
	 * @param p_formSession
	 * @param p_ruleResult
	 * @throws Exception
	 */
	protected void runChildRules( FormSession p_formSession, int p_ruleResult ) throws Exception
	{
    	List<Rule> ruleList = null;
    	
        // A result of 1 or 4 selects the true rules and 0 selects the false rules. Any other
        // result leaves the list null, and no child rules run.
        if ( p_ruleResult == 1 ) {
        	ruleList = getTrueRules();
        } else if ( p_ruleResult == 0 ) {
        	ruleList = getFalseRules();
        } else if ( p_ruleResult == 4 ) {
			// treat this result as TRUE
			ruleList = getTrueRules();
		}
        
        if ( ruleList != null ) {
	        	
	        for( int i=0; i<ruleList.size(); i++ ) {
	                
	            Rule tempRule = ruleList.get( i );
	
	            // Child rules run in list order, and disabled rules are skipped.
	            if ( !tempRule.getRuleDisabled() ) {
	            	
	            	// evaluate the child rule
	            	RulesEngine.evaluateRule( p_formSession, null, null, tempRule, 3 );
	            }
	        }
        } 
	}

	/**
	 * @param p_mainContext
	 * @param p_dataSource
	 * @param p_formSessionUse
	 * @param p_dataGroupToReset
	 * @param p_monitorInterval
	 * @throws Exception
	 */
	private void addFileMonitor( FormContext p_mainContext, XMLDataSource p_dataSource, FormSessionUse p_formSessionUse, String p_dataGroupToReset, 
			int p_monitorInterval ) throws Exception
	{
		String connectionType = p_dataSource.getConnectionType();
		if ( "File".equals( connectionType ) ) {

			// setup the file monitor
			final FormSession formSession = p_formSessionUse.getFormSession();
			
			// Tokens in the file name are resolved against the target session, not the invoking
			// session.
			String fileName = TokenReplacer.replace( p_dataSource.getFileName(), formSession, false );

			// first check if the file exists
			final File xmlFile = FileUtility.newFile( fileName );
			// Monitoring is only set up if the file exists when the rule is evaluated. A missing
			// file is silently not monitored.
			if ( FileUtility.exists( xmlFile ) ) {
	        	
	        	try {
		            
	                // a monitor has to be started if none is stored against the context yet
	                boolean newMonitor = p_mainContext.getInternalClosureVariable( KEY_FILE_MONITOR ) == null;
	                
	            	// check to see if we have created a file monitor already
	                File parentFolder = xmlFile.getParentFile();

	                // The newMonitor check above must run before this call. This call stores a new
	                // monitor against the context, so a later lookup would never be null and
	                // start() would never be reached.
	                ClosureFileAlterationMonitor fileMonitorWrapper = getOrCreateClosureFileAlterationMonitor( p_mainContext, p_monitorInterval );

	                // A rule evaluated again for the same session and file keeps the listener it added first
	                if ( !fileMonitorWrapper.m_monitoredFiles.add( Arrays.asList( this, formSession, xmlFile ) ) ) {
	                	return;
	                }

	                // now check to see if we have an observer already looking at the parent folder
					FileAlterationObserver observer = null;
					for ( Iterator<FileAlterationObserver> observersIter = fileMonitorWrapper.getObservers().iterator(); observersIter.hasNext(); ) {
						
						FileAlterationObserver next = observersIter.next();
						
						// There is one observer per parent folder, shared by every monitored file
						// in that folder across rules using the same main context.
						if ( next.getDirectory().equals( parentFolder ) ) {
							observer = next;
							break;
						}
					}
					
					if ( observer == null ) {

						// create a new observer
						observer = new FileAlterationObserver( parentFolder.getAbsolutePath() );
						fileMonitorWrapper.addObserver( observer );
					}
	            	
					// create a listener with a reference to the xml file
					FileAlterationListener listener = new FileAlterationListenerAdaptor() {
						
						/**
						 * @see org.apache.commons.io.monitor.FileAlterationListener
						 * @param p_file File
						 */
						public void onFileChange( File p_file ) {
							
							// The observer reports changes for every file in the folder. Only a
							// change to this rule's file triggers a re-read. The adaptor's default
							// handling still runs for every file.
							if ( p_file.equals( xmlFile ) ) {

								if ( formSession.getDebugLevel() >= 3 ) {
									formSession.outputDebugMessage(
											"File changed... re-running XML rule to read document from file: " + xmlFile.getAbsolutePath(),
											"ReadXMLDocument", 3 );
								}

								// set up dynamic attribute handling within this monitor thread so exceptions
								// can be resolved against a context
								boolean handlersSetup = false;
								// The monitor thread has no request thread state. The main
								// session's worker is installed as the dynamic attribute handler
								// so exceptions can be resolved against a context. Without a
								// worker, dynamic handling is switched off for this thread.
								if ( p_formSessionUse.getFormSession().getMainSession().getWorker() != null ) {
									
									// use the main session's worker as the handler
									handlersSetup = true;
									DynamicAttributeHandler.setInitialHandlerWithinThread( p_formSessionUse.getFormSession().getMainSession().getWorker() );
								} else {
									// otherwise disable dynamic attribute handling within this thread
									DynamicAttributeHandler.enableDynamicHandlingWithinThread( false );
								}

								// Failures in the monitor thread are only written to the error
								// output, because there is no caller to receive them.
								try {
									// re-evaluate the rule
									evaluateRealRule( p_formSessionUse, p_dataGroupToReset, true );
								} catch ( Exception ex ) {
									// report the error
									ExceptionUtility.outputErrorToSysErr( formSession, ex );
								} finally {
									// remove the handler
									if ( handlersSetup ) {
										// The handler is removed only when it was installed above,
										// so the thread does not keep a reference to the worker.
										DynamicAttributeHandler.removeInitialHandlerWithinThread();									
									}
								}
							}

							super.onFileChange( p_file );
						}
					};

					observer.addListener( listener );
					
					// if we've created a new monitor then start it
		            if ( newMonitor ) {
		            	// Only the call that created the monitor starts it. Later rules just add
		            	// observers and listeners to the running monitor.
		            	fileMonitorWrapper.start(); 
		            }

	        	} catch ( Throwable t ) {
					ExceptionUtility.outputErrorToLog( formSession, t, 
							"Unable to monitor XML file: " + xmlFile.getAbsolutePath() );
				}
			}
		}
	}

    /* (non-Javadoc)
     * @see com.acquire.intelligentforms.entities.GenericNode#isAttributeApplicable(java.lang.String, java.util.Map, com.acquire.intelligentforms.entities.GenericNode)
     */
    public boolean isAttributeApplicable( String p_attrName, Map<String, Object> p_attrValues, GenericNode p_parentNode ) 
    {
    	// check the attribute
    	if ( ATTR_RESET_DATA_BEFORE_READ.equals( p_attrName ) || ATTR_DATA_GROUP_TO_RESET.equals( p_attrName )
    			|| ATTR_MONITOR_XML_FILE.equals( p_attrName ) || ATTR_MONITOR_INTERVAL.equals( p_attrName ) ) {
    		
    		// only make applicable for a "Read" operation
    		String operation = (String) getAttributeOrDefaultValue( p_attrValues, "Operation" );
        	// The reset and monitor attributes only apply to the Read operation.
        	if ( !"Read".equals( operation ) ) {
        		return false;
        	}
    		
    		// DataGroupToReset is only applicable if the ResetDataBeforeRead is Y 
    		if ( ATTR_DATA_GROUP_TO_RESET.equals( p_attrName ) ) {
    			// DataGroupToReset is only shown when ResetDataBeforeRead is set, and
    			// MonitorInterval only when MonitorXMLFile is set.
    			return getAttributeOrDefaultValueAsBoolean( p_attrValues, ATTR_RESET_DATA_BEFORE_READ );
    			
    		} else if ( ATTR_MONITOR_INTERVAL.equals( p_attrName ) ) {
    			return getAttributeOrDefaultValueAsBoolean( p_attrValues, ATTR_MONITOR_XML_FILE );
    		}
    	}
    	
    	// if we reach here then invoke the default behaiour
    	return super.isAttributeApplicable( p_attrName, p_attrValues, p_parentNode );
    }		

    /**
     * @param p_context
     * @param p_typeName 
     * @param p_attrName
     * @param p_attributes
     * @param p_errors
     * @param p_verifyVariables
     */
    protected void verifyAttribute( ContextObject p_context, String p_typeName, String p_attrName, 
    		Map<String, Object> p_attributes, List<String> p_errors, Map<Object, Object> p_verifyVariables )
    {
    	// Data groups in the main solution belong to another project and cannot be checked here,
    	// so verification is skipped for them.
    	if ( ATTR_DATA_GROUP_TO_RESET.equals( p_attrName ) && isDataStoreLocationMainSolution( getAttribute( ATTR_DATA_STORE ) )) {
    		
    		// we cannot verify data groups that belong to other projects
           	return;
    	}

    	super.verifyAttribute( p_context, p_typeName, p_attrName, p_attributes, p_errors, p_verifyVariables );
    }

    /**
     * @param p_mainContext
     * @param p_monitorInterval
     */
    private ClosureFileAlterationMonitor getOrCreateClosureFileAlterationMonitor( FormContext p_mainContext, int p_monitorInterval )
    {
    	// check to see if we have created a file monitor already
        ClosureFileAlterationMonitor fileMonitorWrapper = (ClosureFileAlterationMonitor) p_mainContext.getInternalClosureVariable( KEY_FILE_MONITOR );
        if ( fileMonitorWrapper == null ) {
        	
        	// create a new monitor
        	fileMonitorWrapper = new ClosureFileAlterationMonitor( p_monitorInterval * 1000  );
        	p_mainContext.setInternalClosureVariable( KEY_FILE_MONITOR, fileMonitorWrapper );
        }

        return fileMonitorWrapper;
    }
    
    /**
     * Wrapper to provide a closure for the file monitor 
     */
    private class ClosureFileAlterationMonitor implements IObjectRequiresClosure 
    {
    	FileAlterationMonitor m_fileAlterationMonitor = null;
    	
    	/** The rule, session and file of each listener added */
    	Set<List<Object>> m_monitoredFiles = ConcurrentHashMap.newKeySet();
    	
    	ClosureFileAlterationMonitor( int p_monitorInterval ) 
    	{
    		m_fileAlterationMonitor = new FileAlterationMonitor( p_monitorInterval );
    	}
    	
		public void close( ContextObject p_context ) 
		{
            // terminate the thread
            if ( m_fileAlterationMonitor != null ) {
                try {
					// Failures while stopping are ignored so closing the context continues.
					m_fileAlterationMonitor.stop();
				} catch ( Exception e ) {
					// ignore
				}
            }
		}
		
		public void addObserver( FileAlterationObserver observer ) 
		{
			m_fileAlterationMonitor.addObserver( observer );
		}
		
    	public Iterable<FileAlterationObserver> getObservers()
    	{
    		return m_fileAlterationMonitor.getObservers();
    	}
    	
    	public void start() throws Exception
    	{
    		m_fileAlterationMonitor.start();
    	}
    }
}
