package com.fendenor.connect.rules;

import com.acquire.intelligentforms.ContextObject;
import com.acquire.intelligentforms.FormContext;
import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.FormSessionThreadSettings;
import com.acquire.intelligentforms.IObjectRequiresClosure;
import com.acquire.intelligentforms.entities.GenericAttributeNode;
import com.acquire.intelligentforms.entities.NextPhase;
import com.acquire.intelligentforms.entities.Property;
import com.acquire.intelligentforms.entities.meta.ErrorHandlingItem;
import com.acquire.intelligentforms.presentation.ExceptionWithCode;
import com.acquire.intelligentforms.presentation.workers.tools.StartupRulesTools;
import com.acquire.intelligentforms.rules.IComplexRule;
import com.acquire.intelligentforms.rules.ICustomRule;
import com.acquire.intelligentforms.rules.IErrorHandlingRule;
import com.acquire.intelligentforms.rules.INotSupportedInsideAsyncRule;
import com.acquire.intelligentforms.rules.IRule;
import com.acquire.intelligentforms.rules.Rule;
import com.acquire.intelligentforms.rules.RuleBreakoutException;
import com.acquire.intelligentforms.rules.RuleException;
import com.acquire.intelligentforms.rules.RuleList;
import com.acquire.intelligentforms.rules.RuleResult;
import com.acquire.intelligentforms.rules.RulesEngine;
import com.acquire.intelligentforms.util.DynamicAttributeHandler;
import com.acquire.intelligentforms.util.threadpool.ExecutorServiceMonitor;
import com.acquire.intelligentforms.util.threadpool.PoolType;
import com.acquire.intelligentforms.util.threadpool.ThreadPoolMonitor;
import com.acquire.intelligentforms.util.threadpool.ThreadPoolSettings;
import com.acquire.intelligentforms.util.threadpool.ThreadPoolUtility;
import com.acquire.log.UxpLoggerFactory;
import com.acquire.log.UxpLoggerStream;
import com.acquire.util.ConvertUtility;
import com.acquire.util.CustomDefaultThreadFactory;
import com.acquire.util.DetailFormatter;
import com.acquire.util.EdgeSystem;
import com.acquire.util.IDebuggable;
import com.acquire.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.event.Level;

/**
 * The Advanced Async Container Rule allows the running of child True rules asynchronously using threads.<br />
 * This rule can be configured to wait for those threads to finish before returning or optionally just start the threads and continue.<br />
 */
public class AdvancedAsyncContainerRule extends Rule implements IRule, IComplexRule, ICustomRule, IErrorHandlingRule, INotSupportedInsideAsyncRule, IAsyncRuleRunner
{
	private static final Logger LOG = UxpLoggerFactory.getLogger(AdvancedAsyncContainerRule.class);

	private static final String PROP_THREAD_MONITOR_DELAY = "connect.options.asyncRuleThreadMonitorDelay";
	/**
	 * A missing or unparsable property gives -1, which leaves the monitor thread off.
	 */
	private static final int THREAD_MONITOR_DELAY = ConvertUtility.convertToInt(EdgeSystem.getProperty(PROP_THREAD_MONITOR_DELAY), -1);

	public static final String INIT_PARAM_RULE_PREFIX = "RULE";
	public static final String INIT_PARAM_RULE_THREAD_POOL_CONNECTIONS = "RULE_THREAD_POOL_CONNECTIONS";
	public static final String INIT_PARAM_RULE_THREAD_POOL_CORE_SIZE = "RULE_THREAD_POOL_CORE_SIZE";
	public static final String INIT_PARAM_RULE_THREAD_POOL_MAX_SIZE = "RULE_THREAD_POOL_MAX_SIZE";
	public static final String INIT_PARAM_RULE_THREAD_POOL_QUEUE_SIZE = "RULE_THREAD_POOL_QUEUE_SIZE";
	public static final String INIT_PARAM_RULE_THREAD_POOL_KEEP_ALIVE = "RULE_THREAD_POOL_KEEP_ALIVE";
	public static final String INIT_PARAM_RULE_THREAD_POOL_TIMEUNIT = "RULE_THREAD_POOL_TIMEUNIT";
	public static final String INIT_PARAM_RULE_ALLOW_CORE_THREAD_TIMEOUT = "RULE_ALLOW_CORE_THREAD_TIMEOUT";
	public static final String INIT_PARAM_RULE_THREAD_MONITOR = "RULE_THREAD_POOL_MONITOR";

	public static final String RULE_THREAD_POOL_VAR_NAME = "RULE_THREAD_POOL";

	private static final String THREAD_PREFIX = "eCAsyncRule";

	public static final String ATTR_INFO_LABEL = "InfoLabel";
	public static final String ATTR_WAIT_FOR_FINISH = "WaitForRuleFinish";
	public static final String ATTR_THREAD_TIMEOUT = "ThreadTimeout";

	private static final long DEFAULT_THREAD_TIMEOUT = 300000L;	//300 seconds (5 mins)

	public static final String DIALOG_HANDLER = null;

	/**
	 * The class identifier
	 */
	public final static String CLASSNAME = "Advanced Async Container Rule";

	static
	{
		addAttributes(CLASSNAME, "Details");
	}

	/**
	 * @return the class identifier for this class
	 */
	public static String getClassIdentifier()
	{
		return CLASSNAME;
	}

	/**
	 * Register the attributes and some of their properties for this rule
	 * @param p_className Class identifier
	 * @param p_tabName Used for IDE
	 */
	public static void addAttributes(String p_className, final String p_tabName)
	{
		// All setRequiredAttributes arrays below are parallel: index 0 is the label, 1 is wait for
		// finish, 2 is the thread timeout. Each array must keep that order and length.
		setRequiredAttributesNames(p_className, new String[] {ATTR_INFO_LABEL, ATTR_WAIT_FOR_FINISH, ATTR_THREAD_TIMEOUT});
		setRequiredAttributesLabel(p_className, new String[] {"<html><b>"+AdvancedAsyncContainerRule.getClassIdentifier()+"</b><br/><br/>This rule allows you to run any true child rules in an asynchronous manner within their own thread.<br/>You can choose to wait for the rules to finish or allow them to continue running without waiting for them to finish.<br/><br/>You should be very careful with your choice of where the rules save their values to the data store. As your rules will be<br/>running at the same time one rule could be saving data and at the same time another rule resetting that same area.<br/>Ideally you should choose separate areas of the data for each child rule.<br/><br/></html>", "Wait for all Rules to finish", "Thread Timeout"});
		setRequiredAttributesHelpText(p_className, new String[] { "", "Do you want to wait for all the child true rules to finish before this rule returns", "<html>This is the timeout period in milliseconds to wait for the threads to run.<br/>If 0 is specified they will run until they return, however depending on the rule this could possibly be never<br/>so it is always sensible to supply a timeout such as 300,000 milliseconds (5 minutes).</html>"});
		setRequiredAttributesComponentType(p_className, new String[] { "javax.swing.JLabel", "com.acquire.util.FocusCheckbox", "com.acquire.intelligentforms.ide.dialogs.RichTextField|RICH_VALUE" });
		setRequiredAttributesComponentValue(p_className, new Object[] { "", "", "NUMERIC|9" });
		// Defaults: wait for finish ("Y"), and a 300000 ms timeout.
		setRequiredAttributesDefaultValues(p_className, new String[] { "", "Y", Long.toString(DEFAULT_THREAD_TIMEOUT)});
		setRequiredAttributesManadatory(p_className, new boolean[] { false, false, true });
		setRequiredAttributesEntityDependence(p_className, new Class[] { null, null, Property.class });
		setRequiredAttributesListener(p_className, new boolean[] { false, false, false});
		setRequiredAttributesTab(p_className, new String[] { p_tabName, p_tabName, p_tabName });
		setRequiredAttributesDisplayOnNewLine(p_className, new int[] { -1, -1, -1});
		setRequiredGenericDialogHandler(p_className, new String[] { DIALOG_HANDLER, DIALOG_HANDLER, DIALOG_HANDLER });
		setRequiredAttributesUsage(p_className, new int[] { 17, 7, 7 });
	}

	private ThreadPoolSettings m_threadPoolSettings = null;

	/**
	 * Construct a new rule with a given context object
	 * @param p_context ContextObject
	 */
	public AdvancedAsyncContainerRule(ContextObject p_context)
	{
		super(p_context);
		// Called from the constructor, so an override of getThreadPoolSettingsParamPrefix runs
		// before the subclass's own fields are initialised.
		m_threadPoolSettings = new ThreadPoolSettings(p_context, getThreadPoolSettingsParamPrefix());
	}

	/**
	 * Get the prefix used for the init parameters
	 * @return String the prefix for init params
	 */
	protected String getThreadPoolSettingsParamPrefix()
	{
		return INIT_PARAM_RULE_PREFIX;
	}


	/**
	 * @return The display string. Can be overridden by implementing class
	 */
	@Override
	public String getDisplayString()
	{
		StringBuilder displayString = new StringBuilder();
		displayString.append("Run child rules asynchronously ");

		if(this.getAttributeOrDefaultValueAsBoolean(ATTR_WAIT_FOR_FINISH))
		{
			displayString.append("waiting for them all to finish");
		}
		else
		{
			displayString.append("without waiting");
		}

		return displayString.toString();
	}

	/**
	 * Evaluate the rule for the given form session.
	 * @param p_formSession The form session to operate on
	 * @return Result of evaluation
	 * @throws Exception Passed through
	 */
	@Override
	public int evaluate(FormSession p_formSession) throws Exception
	{
		RuleResult ruleResult = evaluate(p_formSession, null, null, 2);
		return ruleResult.getResult();
	}

	/**
	 * Evaluate the rule for the given form session.<br>
	 * @param p_formSession The form session to operate on
	 * @param p_currentPhase The current phase of the form session
	 * @param p_ruleList The list of rules being evaluated
	 * @param p_ruleType the type of the rule being evaluated
	 * @return the result
	 * @throws Exception Passed through
	 */
	@Override
	public RuleResult evaluate(FormSession p_formSession, final NextPhase p_currentPhase, final RuleList p_ruleList, final int p_ruleType) throws Exception
	{
		RuleResult returnResult = new RuleResult(0, true, null);
		List<Rule> childTrueRules = this.getTrueRules();

		// A null list skips everything, including the multi-thread access flag. An empty list
		// still goes through runRulesInAsync, where processing finishes at once.
		if(childTrueRules != null)
		{
			final boolean waitForCompletion = this.getAttributeOrDefaultValueAsBoolean(ATTR_WAIT_FOR_FINISH);
			return runRulesInAsync(p_formSession,  p_currentPhase, p_ruleList, this, waitForCompletion, returnResult);
		}
		else
		{
			if(p_formSession.getDebugLevel() >= 3)
			{
				p_formSession.outputDebugMessage("No child true rules found to run within Advanced Async Container Rule: '"+ this.getName() + "'.", 3);
			}
		}
		return returnResult;
	}

	protected RuleResult runRulesInAsync(FormSession p_formSession, final NextPhase p_currentPhase, final RuleList p_ruleList, final IAsyncRuleRunner p_ruleRunner, final boolean p_waitForCompletion, RuleResult p_defaultResult) throws RuleException, Exception
	{
		RuleThreadPoolExecutor threadPoolExecutor = null;
		RuleThreadPoolService threadPoolService = null;
		Map<Object, RuleFutureTask<RuleInvokeTaskResult>> threadResults = null;
		ThreadExcutorHelper helper = null;
		boolean multiThreadAccessSet = false;

		try
		{
			IAsyncRuleRunner.IRuleIterator ruleIterator = p_ruleRunner.getRuleIterator(p_formSession);
			if(ruleIterator == null)
			{
				throw new RuleException(this, "No rule iterator to use.");
			}

			//get running instance and check if its already running, 
			//if so then throw an error
			if(ThreadExcutorHelper.getRunningInstance(p_formSession, this.getEID()) != null)
			{
				// The helper is stored in the session only for non-waiting runs and is removed
				// when its processing finishes. This refuses to start a run while a previous
				// non-waiting run of the same rule is still active.
				throw new RuleException(this, "A previous instance of this rule is still running.");
			}

			final Object stratupRulesTool = p_formSession.getTools();
			if(stratupRulesTool instanceof StartupRulesTools)
			{
				throw new RuleException(this, "This rule cannot be run within startup rules.");
			}

			//check to see if the current thread has any thread settings
			FormSessionThreadSettings threadSettings = (p_formSession.getMainSession().hasMultiThreadAccessForSession(p_formSession)) ? p_formSession.getThreadSettingsForCurrentThread() : null;

			// Set before any task is submitted, so the session is already marked when workers
			// start using it. The thread settings above are read before this call, so they reflect
			// the caller's state. The last argument is true only when not waiting.
			p_formSession.setMultiThreadAccess(true, this, !p_waitForCompletion);	//setting to true to stop unwanted access to the form session whilst the thread is running.
			multiThreadAccessSet = true;

			threadPoolExecutor = getRuleThreadPoolExecutor(p_formSession);
			threadPoolService = new RuleThreadPoolService(threadPoolExecutor);

			// The timeout attribute may contain substitutions. If the result is not a number, the
			// default of 300000 ms is used.
			long threadTimeout = ConvertUtility.convertToLong(GenericAttributeNode.checkForSubstitution((String) this.getAttributeOrDefaultValue(ATTR_THREAD_TIMEOUT), p_formSession, false), DEFAULT_THREAD_TIMEOUT);
			// Synchronized because the result processing thread and waitForRule callers use the
			// map from other threads. Insertion order keeps tasks in submission order.
			threadResults = Collections.synchronizedMap(new LinkedHashMap<Object, RuleFutureTask<RuleInvokeTaskResult>>());

			addTasksToThreadPool(p_formSession, p_currentPhase, p_ruleList, threadPoolService, ruleIterator, threadResults, threadSettings);

			// Stored in the session only when not waiting, so that getRunningInstance and
			// waitForRule can find the run later.
			helper = ThreadExcutorHelper.newInstance(threadPoolService, threadResults, this, threadTimeout, !p_waitForCompletion, p_formSession);

			//Start result processing thread if not waiting and monitor thread (if required) 
			List<Thread> myThreads = new ArrayList<Thread>();

			if(p_waitForCompletion == false)
			{
				// The last flag is true for every pool type except NO_POOL. The processing thread
				// closes the executor only when it is false.
				myThreads.add(ResultProcessingThread.startProcessingThread(p_formSession, threadPoolService.getThreadPoolExecutor(), helper, this, m_threadPoolSettings.getPoolType() != PoolType.NO_POOL, "AsyncRule-ResultProcessingThread"));
			}

			// Monitoring is started only when the system property is set above zero. A missing or
			// invalid value gives -1, which leaves it off.
			if(THREAD_MONITOR_DELAY > 0)
			{
				myThreads.add(ThreadPoolMonitor.startMonitorThread(threadPoolExecutor, THREAD_MONITOR_DELAY, UxpLoggerStream.getInstance(LOG, Level.INFO), "AsyncRule-MonitorThread"));
			}

			if(!myThreads.isEmpty())
			{
				helper.setThreadsToShutdown(myThreads);
			}

			if(p_waitForCompletion)
			{
				// In wait mode the calling thread blocks here until every task completes or the
				// overall timeout elapses.
				RuleException exceptionFromThread = helper.processThreads(p_formSession);
				if(exceptionFromThread != null)
				{
					throw exceptionFromThread;
				}	
			}
		}
		catch(RuleBreakoutException rbe)
		{
			// A breakout from the calling thread ends the rule with a result that carries the rule
			// list.
			return new RuleResult(rbe.isRunOnReturn() ? 3 : 2, false, p_ruleList);
		}
		finally
		{
			if(p_ruleList != null)
			{
				p_ruleList.clearStack();
			}

			// A NO_POOL executor belongs to this run only. It is closed here in wait mode and by
			// the result processing thread otherwise. Pooled executors are kept for reuse.
			if((m_threadPoolSettings.getPoolType() == PoolType.NO_POOL) && p_waitForCompletion)
			{
				if(threadPoolExecutor != null)
				{
					threadPoolExecutor.close(m_context);
				}
			}

			// If setup failed before the helper existed, cancel any submitted tasks, release the
			// multi-thread access and close a NO_POOL executor here.
			if(multiThreadAccessSet && helper == null)
			{
				ThreadExcutorHelper.newInstance(threadPoolService, threadResults, this, 0, false, p_formSession).shutdownHelperService(p_formSession);
				if((m_threadPoolSettings.getPoolType() == PoolType.NO_POOL) && !p_waitForCompletion && threadPoolExecutor != null)
				{
					threadPoolExecutor.close(m_context);
				}
			}

			if(p_waitForCompletion == true)
			{
				//if wait for completion then 
				//mark thread as completed, if not waiting then
				//the helper thread will do this.
				this.threadsCompleted(p_formSession);
			}
		}

		return p_defaultResult;
	}

	protected void addTasksToThreadPool(FormSession p_formSession, NextPhase p_currentPhase, RuleList p_ruleList, RuleThreadPoolService p_threadPoolService, IAsyncRuleRunner.IRuleIterator p_ruleIterator, Map<Object, RuleFutureTask<RuleInvokeTaskResult>> p_threadResults, FormSessionThreadSettings p_parentThreadSettings) throws Exception
	{
		// Thread locals are captured only when the pool type asks for it. The executor then tidies
		// them after each task.
		boolean processThreadLocals = m_threadPoolSettings.getPoolType().processThreadLocals();
		//loop through true rules, if not disabled then run
		while(p_ruleIterator.hasNext())
		{
			Rule ruleToRun = p_ruleIterator.next();
			// Disabled rules get no task and are not counted by processThreads.
			if(ruleToRun.getRuleDisabled() == false)
			{
				// The task is built on the calling thread, so any captured thread locals come from
				// this thread and not from a worker.
				AsyncRuleInvokerTask task = p_ruleIterator.getAsyncRuleTask(p_formSession, p_currentPhase, p_ruleList, ruleToRun, processThreadLocals, p_parentThreadSettings);

				String taskDescription = task.getDetails(IDebuggable.DebugLevel.LOW);
				if(p_formSession.getDebugLevel() >= 4)
				{
					StringBuilder infoMsg = new StringBuilder("RULE Thread: '");
					infoMsg.append(taskDescription);
					infoMsg.append("' started");
					outputDebugMessage(p_formSession, infoMsg.toString(), 4);
				}

				// Read before submitting, because the task clears it when it ends.
				Object objectToWait = task.getObjectToWait();
				Future<RuleInvokeTaskResult> taskResult = p_threadPoolService.submit(task);
				// Always true with RuleThreadPoolExecutor, because newTaskFor returns
				// RuleFutureTask and the completion service returns that same future.
				if(taskResult instanceof RuleFutureTask)
				{
					((RuleFutureTask) taskResult).setDescription(taskDescription);
					((RuleFutureTask) taskResult).setRule(ruleToRun);
					// Keyed by the rule (getObjectToWait), which is how waitForRule looks up a
					// single rule.
					p_threadResults.put(objectToWait, (RuleFutureTask) taskResult);
				}

			}
		}
	}

	/**
	 * Used only when not waiting: it collects task results in the background and then releases the
	 * executor and the session flag.
	 */
	public static class ResultProcessingThread implements Runnable
	{
		private final FormSession m_formSession;
		private final RuleThreadPoolExecutor m_threadPoolExecutor;
		private final ThreadExcutorHelper m_helper;
		private final AdvancedAsyncContainerRule m_overallRule;
		private final boolean m_useConnectionPool;

		private ResultProcessingThread(FormSession p_formSession, RuleThreadPoolExecutor p_threadPoolExecutor, ThreadExcutorHelper p_helper, AdvancedAsyncContainerRule p_overallRule, boolean p_useConnectionPool)
		{
			m_formSession = p_formSession;
			m_threadPoolExecutor = p_threadPoolExecutor;
			m_helper = p_helper;
			m_overallRule = p_overallRule;
			m_useConnectionPool = p_useConnectionPool;
		}

		static Thread startProcessingThread(FormSession p_formSession, RuleThreadPoolExecutor p_threadPoolExecutor, ThreadExcutorHelper p_helper, AdvancedAsyncContainerRule p_overallRule, boolean p_useConnectionPool, String p_threadName)
		{
			ResultProcessingThread processingResult = new ResultProcessingThread(p_formSession, p_threadPoolExecutor, p_helper, p_overallRule, p_useConnectionPool);
			Thread processingThread = new Thread(processingResult, p_threadName);
			processingThread.start();
			return processingThread;
		}

		@Override
		public void run()
		{
			try 
			{
				// Runs off the calling thread, so there is no caller to throw to. Errors are
				// routed to RulesEngine.handleException instead.
				Exception exceptionFromThread = m_helper.processThreads(m_formSession);
				if(exceptionFromThread != null)
				{
					throw exceptionFromThread;
				}

			}
			//catch any error within the processing thread
			catch (Exception ex) 
			{
				RulesEngine.handleException(m_formSession, m_overallRule, ex);
				return;
			}
			finally
			{
				if(m_useConnectionPool == false)
				{
					if(m_threadPoolExecutor != null)
					{
						// Only a NO_POOL executor is closed. Pooled executors stay open for later
						// runs.
						m_threadPoolExecutor.close(m_formSession.getFormContext());
					}
				}

				if(m_overallRule != null)
				{
					// Runs even after the catch returns, so threadsCompleted is called once
					// processing ends, whether it succeeded or failed.
					m_overallRule.threadsCompleted(m_formSession);
				}
			}
		}
	}

	/**
	 * A Helper class to assist the polling of the completed tasks.
	 */
	public static class ThreadExcutorHelper
	{

		/** The id used to distinguish the threadExcutorHelper in the formSession */
		private static final String VAR_POSTFIX_THREAD_HELPER = "_ThreadExcutorHelper";

		/** The thread pool service used to retrieve completed tasks */
		private volatile RuleThreadPoolService m_threadPoolService;
		/** Map of rule threads in progress */
		private volatile Map<Object, RuleFutureTask<RuleInvokeTaskResult>> m_threadResults;
		/** The rule instance that uses this helper */
		private Rule m_overallRule;
		/** The overall timeout in nanoseconds */
		private long m_overallTimeoutNanos;
		/** The start time, in nanoseconds, of the rule, obtained from System.nanoTime() at time of creation  */
		private long m_startTime;

		private enum TaskFailureType
		{
			FAILED("failed to complete!"),
			CANCELLED("was cancelled!");

			private final String m_displayText;

			TaskFailureType(String p_displayText)
			{
				m_displayText = p_displayText;
			}

			public String getDisplayText()
			{
				return m_displayText;
			}
		}

		private List<Thread> m_threadsToShutdown = null;

		/**
		 * The start time is taken when the helper is created, which happens after all tasks have
		 * been submitted. The overall timeout therefore does not include the time spent building
		 * and submitting tasks.
		 */
		private ThreadExcutorHelper(RuleThreadPoolService p_threadPoolService, Map<Object, RuleFutureTask<RuleInvokeTaskResult>> p_threadResults, Rule p_overallRule, long p_overallTimeout /*millis */)
		{
			m_threadPoolService = p_threadPoolService;
			m_threadResults = p_threadResults;
			m_overallRule = p_overallRule;
			// Millisecond to nanosecond conversion, e.g. the default 300000 ms becomes
			// 300,000,000,000 ns. The attribute allows at most 9 digits (999,999,999 ms, about
			// 1e18 ns), so the product stays inside a long.
			m_overallTimeoutNanos = p_overallTimeout * 1000000; 	//convert to nanos
			m_startTime = System.nanoTime();
		}

		/**
		 * Create a new ThreadExcutorHelper to poll the thread processing
		 * @param p_threadPoolService ThreadPool Service
		 * @param p_threadResults Thread Results map
		 * @param p_overallRule Rule
		 * @param p_overallTimeout Overall Timeout in millis
		 * @param p_store If true, the instance will be stored in the form session
		 * @param p_formSession the Form Session
		 * @return The instantiated ThreadExcutorHelper
		 */
		public static ThreadExcutorHelper newInstance(RuleThreadPoolService p_threadPoolService, Map<Object, RuleFutureTask<RuleInvokeTaskResult>> p_threadResults, Rule p_overallRule, long p_overallTimeout /*millis */, boolean p_store, FormSession p_formSession)
		{
			ThreadExcutorHelper helper = new ThreadExcutorHelper(p_threadPoolService, p_threadResults, p_overallRule, p_overallTimeout);

			if(p_formSession != null && p_store)
			{
				p_formSession.setNonSerializableVariable(p_overallRule.getEID() + VAR_POSTFIX_THREAD_HELPER, helper);
			}

			return helper;
		}

		/**
		 * Retrieve a running instance of the ThreadExcutorHelper from the FormSession.
		 * If no instance is found the null will be returned.
		 * @param p_formSession The form session.
		 * @param p_ruleEID The master rule EID.
		 * @return The ThreadExcutorHelper, if found
		 */
		public static ThreadExcutorHelper getRunningInstance(FormSession p_formSession, String p_ruleEID)
		{
			ThreadExcutorHelper helper = null;

			if(p_formSession != null)
			{
				helper = (ThreadExcutorHelper) p_formSession.getVariable(p_ruleEID + VAR_POSTFIX_THREAD_HELPER);
			}

			return helper;
		}

		void setThreadsToShutdown(List<Thread> p_threads)
		{
			m_threadsToShutdown = p_threads;
		}

		/**
		 * Wait for a rule's thread to complete, or to timeout.
		 * @param p_rule The rule to wait for.
		 * @param p_timeout The maximum time to wait in milliseconds.
		 * @return true if rule completed successfully withing the given timeout, false if timeout elapsed
		 */
		public boolean waitForRule(Rule p_rule, long p_timeout /*millis */)
		{
			// For example, 2000 ms becomes 2,000,000,000 ns; -1 (wait without limit) stays -1.
			long timeoutNanos = (p_timeout == -1) ? -1 : p_timeout * 1000000; 	//convert to nanos

			Map<Object, RuleFutureTask<RuleInvokeTaskResult>> threadResults = m_threadResults;
			if(threadResults != null)
			{
				// The rule is the map key set in addTasksToThreadPool. A rule with no task yields
				// null, which counts as completed.
				if(p_rule != null)
				{
					//wait for single rule
					return testOrWaitForTask(timeoutNanos, threadResults.get(p_rule));
				}
				else
				{
					//=================================================================================================================
					//wait for all rules -- the timeout would be a little bit complicated here as we can't afford for the overall wait
					//to take longer than the given timeout.
					//=================================================================================================================
					boolean overallResult = true;
					List<RuleFutureTask<RuleInvokeTaskResult>> tasks;
					synchronized(threadResults)
					{
						tasks = new ArrayList<RuleFutureTask<RuleInvokeTaskResult>>(threadResults.values());
					}
					Iterator<RuleFutureTask<RuleInvokeTaskResult>> taskIter = tasks.iterator();

					long startTime = System.nanoTime();
					// Waiting stops at the first task that is not done in time. Once the remaining
					// time is clamped to 0, later tasks are only tested and never waited on. A
					// null service means the helper has been shut down.
					long timeToWait = timeoutNanos;

					//keep waiting for threads until all complete, timeout or an unrecoverable error occurs
					while(overallResult && m_threadPoolService != null && taskIter.hasNext())
					{
						//wait for each thread to finish, passing the remaining wait time
						if(testOrWaitForTask(timeToWait, taskIter.next()) == false)
						{
							overallResult = false;	//task failed
						}
						else
						{
							//if a timeout is defined then recalculate time left to wait and keep track of elapse time
							if(timeToWait > 0)
							{
								// The remaining time is only recalculated when a limit is in
								// force. A limit of 0 stays 0.
								long differenceTime = System.nanoTime() - startTime;
								timeToWait = timeoutNanos - differenceTime;
								if(timeToWait < 0)
								{
									timeToWait = 0;
								}
							}
						}
					}

					return overallResult;
				}
			}

			// No map means the helper has already been shut down, so everything counts as
			// finished.
			return true;
		}

		/**
		 * Call task.get(), test if it has finished, and handle any exceptions
		 *  and mapping it to a boolean result.
		 * @param p_timeout Timeout to pass to wait.get()
		 * @param p_task Task to get.
		 * @return true if task finished successfully within timeout, false if timeout hit
		 */
		public boolean testOrWaitForTask(long p_timeout /* Nanos */, RuleFutureTask<RuleInvokeTaskResult> p_task)
		{
			if(p_task != null)
			{
				// Failures and interrupts also give false, so false does not tell a timeout apart
				// from a failed task.
				try
				{
					// Only exactly -1 waits without limit. 0 is a non-blocking test.
					if(p_timeout == -1)
					{
						p_task.get();
					}
					else
					{
						p_task.get(p_timeout, TimeUnit.NANOSECONDS);
					}
				}
				//catch any errors that might occurred with the process
				//including a timeout errors, these will be picked up later in the process
				//meaning that the task must have not completed yet.
				catch(InterruptedException | ExecutionException | TimeoutException | CancellationException e)
				{
					//wait timed out
					return false;
				}
			}
			// A null task counts as finished.
			return true;
		}

		/**
		 * Builds a message indicating that the overall timeout was hit
		 * @param p_count The amount of threads already processed
		 * @return String rep of overall timeout
		 */
		private String getOverallTimeoutMsg(int p_count)
		{
			StringBuilder msg = new StringBuilder("ASYNC RULE Timed out after ");
			msg.append(p_count).append(" task");
			if(p_count != 1)
			{
				msg.append("s");
			}

			msg.append(" and ");
			// Elapsed time since the helper was created, in ms.
			msg.append(((System.nanoTime() - m_startTime) / 1000000));
			msg.append(" ms.");
			return msg.toString();
		}

		public RuleException processThreads(FormSession p_formSession)
		{
			int numThreadsCompletedSuccessfully = 0;
			List<RuleException> exceptionsFromThreads = new ArrayList<RuleException>();

			int processedCount = 0;
			String overallTimeoutError = null;
			// Every submitted task is in the map, because this executor always creates
			// RuleFutureTask instances. The loop ends once it has taken as many completions as
			// there are tasks, or on timeout.
			while(processedCount < m_threadResults.size())
			{
				Future<RuleInvokeTaskResult> result = null;
				//see if the timeout has been reached 
				long elapsed = System.nanoTime() - m_startTime;
				// A timeout of 0 means no overall limit. Otherwise, once the elapsed time reaches
				// the limit, no further result is taken and the run is reported as timed out.
				if(m_overallTimeoutNanos == 0 || elapsed < m_overallTimeoutNanos)
				{
					try
					{
						//wait for timeout - time elapsed OR until finished
						if(m_overallTimeoutNanos == 0)
						{
							// With no limit this blocks until some task completes, in whatever
							// order tasks finish, not submission order.
							result = m_threadPoolService.take();
						}
						else
						{
							// Waits only for the time left, e.g. a 300000 ms limit with 120 s
							// already elapsed waits at most 180 s for the next completed task.
							result = m_threadPoolService.poll(m_overallTimeoutNanos - elapsed, TimeUnit.NANOSECONDS);
						}

						if(result == null)	//null indicates timeout
						{
							//a null return indicates timeout
							overallTimeoutError = getOverallTimeoutMsg(processedCount);
							break;	//exit loop
						}

						processedCount++;

						// The future is already complete here, so get() does not block. call()
						// records rule errors in the result, so get() throws only for failures
						// outside its try block or for a cancelled task.
						RuleInvokeTaskResult invokeResult = result.get();	//get ruleresult from task
						if(invokeResult != null)
						{
							if(invokeResult.ranToSuccessfulCompletion())
							{
								if(p_formSession.getDebugLevel() >= 4)
								{
									StringBuilder infoMsg = new StringBuilder("RULE Thread: '");
									infoMsg.append(invokeResult.getDescription()).append("' completed!");
									p_formSession.outputDebugMessage(infoMsg, 4);
								}	
								numThreadsCompletedSuccessfully++;
							}
							else
							{
								// The task ran, but the rule threw inside call(). The recorded
								// exception is used.
								processFailedRuleResult(p_formSession, exceptionsFromThreads, (result instanceof RuleFutureTask) ? (RuleFutureTask<?>) result : null, invokeResult.getLastException(), TaskFailureType.FAILED);
							}
						}
					}

					//catch the following exceptions
					//InterruptedException - thread interrupted, probably because it was cancelled, continue as normal
					//ExecutionException - will contain any errors that might occurred with the process
					catch(Exception ex)
					{					
						// The finally below clears the task only after this call, so its
						// description and rule are still available for the debug message.
						processFailedRuleResult(p_formSession, exceptionsFromThreads, (result instanceof RuleFutureTask) ? (RuleFutureTask<?>) result : null, ex, TaskFailureType.FAILED);
					}
					finally
					{
						// Can free the task resources
						if(result instanceof RuleFutureTask)
						{
							((RuleFutureTask) result).clear();
						}
					}
				}
				else
				{
					//timeout was reached
					overallTimeoutError = getOverallTimeoutMsg(processedCount);
					break;
				}

			}

			//keep the overall rule, as the shutdown below sets the helper's reference to null
			Rule mainAsyncRule = m_overallRule;

			//some tidying up this will clear up the threadResults
			shutdownHelperService(p_formSession);

			// By this point shutdownHelperService has cancelled unfinished tasks with interrupt,
			// interrupted the helper threads, removed the helper from the session and released
			// multi-thread access. m_overallRule is now null, which is why the rule was copied
			// above.
			if(p_formSession.getDebugLevel() >= 4)
			{
				p_formSession.outputDebugMessage(numThreadsCompletedSuccessfully + " threads returned successfully.", 4);
			}

			// A timeout takes precedence: thread errors collected before it are not returned.
			if(overallTimeoutError != null)
			{
				return new RuleException(mainAsyncRule, overallTimeoutError);
			}
			else //not timed out
			{
				return getExceptionFromThreads(p_formSession, mainAsyncRule, exceptionsFromThreads);
			}
		}

		protected RuleException getExceptionFromThreads(FormSession p_formSession, Rule p_mainAsyncRule, List<RuleException> p_exceptionsFromThreads)
		{
			// No failures means no exception, and the caller treats the run as successful.
			if(p_exceptionsFromThreads.isEmpty())
			{
				return null;
			}

			RuleException runRulesEx = null;
			RuleException gotoErrorEx = null;
			RuleException passUpEx = null;
			FormContext formContext = p_formSession.getFormContext();

			//Find exception with error handling. Choose the highest priority option in the order run, goto, passup.
			//When two options are at the same level, prefer the one which is not the main thread. 
			//This is because the exception specific to that thread should be captured.
			for(RuleException ruleEx : p_exceptionsFromThreads)
			{
				// Exceptions whose error rule is null are never selected. If none has one, null is
				// returned and the failures appear only in the debug output.
				Rule errorRule = ruleEx.getErrorRule(formContext);
				if(errorRule != null)
				{
					// Each category prefers an exception whose error rule is a child rule over one
					// raised for the main async rule. Otherwise the first one found in completion
					// order is kept.
					if((ErrorHandlingItem.runRulesOnError(errorRule) || ErrorHandlingItem.returnFalseOnError(errorRule))
							&& ((runRulesEx == null) || ((errorRule != p_mainAsyncRule) && (runRulesEx.getErrorRule(formContext) == p_mainAsyncRule))))
					{
						runRulesEx = ruleEx;
					}
					else if(ErrorHandlingItem.gotoErrorPhaseOnError(errorRule)
							&& ((gotoErrorEx == null) || ((errorRule != p_mainAsyncRule) && (gotoErrorEx.getErrorRule(formContext) == p_mainAsyncRule))))
					{
						gotoErrorEx = ruleEx;
					}
					else if(ErrorHandlingItem.passUpOnError(errorRule)
							&& ((passUpEx == null) || ((errorRule != p_mainAsyncRule) && (passUpEx.getErrorRule(formContext) == p_mainAsyncRule))))
					{
						passUpEx = ruleEx;
					}
				}
			}

			// Priority order is run rules or return false first, then goto error phase, then pass
			// up.
			return ObjectUtils.firstNonNull(runRulesEx, gotoErrorEx, passUpEx);
		}

		/**
		 * This will extract an exception from the rule result and a message will be 
		 * written to the debug output.
		 * @param p_formSession The formSession
		 * @param p_exceptionsFromThreads the list of exceptions from threads. Exeptions from the current result will be appened to the list.
		 * @param p_ruleResult The rule result.
		 * @param p_ex The exception, if one was thrown
		 * @param p_failType the reason for failure (failed or cancelled)
		 */
		private void processFailedRuleResult(FormSession p_formSession, List<RuleException> p_exceptionsFromThreads, RuleFutureTask<?> p_ruleResult, Throwable p_ex, TaskFailureType p_failType)
		{
			Rule taskRule = null;
			String taskDescription = "";
			if(p_ruleResult != null)
			{
				taskDescription = p_ruleResult.getDescription();
				taskRule = p_ruleResult.getRule();
			}

			if(p_formSession.getDebugLevel() >= 2)
			{
				StringBuilder errorMsg = new StringBuilder("RULE Thread");
				if(StringUtils.isNotEmpty(taskDescription))
				{
					errorMsg.append(": '").append(taskDescription).append("'");
				}
				errorMsg.append(" ").append(p_failType.getDisplayText());
				if(p_ex != null)
				{
					errorMsg.append(" Error: ");
					String exMsg = p_ex.getMessage();
					if(exMsg != null)
					{
						errorMsg.append(exMsg);
					}
					else
					{
						errorMsg.append(p_ex.getClass().getName());
					}
				}
				p_formSession.outputDebugMessage(errorMsg, 2);
			}

			if(p_ex!=null)
			{
				// Only failures that carry an exception are collected. Cancellations are logged
				// only.
				p_exceptionsFromThreads.add( processException(taskRule, p_ex));
			}

		}

		public static RuleException processException(Rule p_rule, Throwable p_exception)
		{
			// A RuleException is returned unchanged and keeps its own rule. An ExceptionWithCode
			// is rewrapped around its cause with its error code. Anything else is wrapped with
			// code "-1" against the task's rule, which may be null.
			if(p_exception instanceof RuleException)
			{
				return (RuleException)p_exception;
			}
			else if(p_exception instanceof ExceptionWithCode)
			{
				return new RuleException(p_rule, p_exception.getCause(), p_exception.getMessage(), ((ExceptionWithCode) p_exception).getErrorCode());
			}
			else if(p_exception!=null)
			{
				return new RuleException(p_rule, p_exception, p_exception.getMessage(), "-1");
			}
			return null;
		}

		/**
		 * Cancels all tasks, interrupts the helper threads and clears up this helper
		 * @param p_formSession the current formSession
		 */
		private void shutdownHelperService(FormSession p_formSession)
		{
			if(m_threadResults != null)
			{
				Iterator<RuleFutureTask<RuleInvokeTaskResult>> taskIter = m_threadResults.values().iterator();
				while(taskIter.hasNext())
				{
					RuleFutureTask<RuleInvokeTaskResult> task = taskIter.next();
					if(task != null)
					{
						//Cancel task - interrupts the thread immediately, even as it is currently running
						boolean taskCancelled = task.cancel(true);
						// cancel returns false for tasks that already finished, so only tasks
						// still queued or running are reported as cancelled.
						if(taskCancelled)
						{
							// A null list is acceptable here only because the exception is null,
							// so processFailedRuleResult never adds to it.
							processFailedRuleResult(p_formSession, null, task, null, TaskFailureType.CANCELLED);
						}
						// Can free the task resources
						task.clear();
					}
				}
			}

			if(m_threadsToShutdown != null)
			{
				for(Thread thread : m_threadsToShutdown)
				{
					// When not waiting, this list includes the result processing thread that is
					// running this shutdown, so that thread's own interrupt flag is set as well.
					thread.interrupt();
				}
			}

			//remove helper
			if(p_formSession != null && m_overallRule != null)
			{
				p_formSession.setNonSerializableVariable(m_overallRule.getEID() + VAR_POSTFIX_THREAD_HELPER, null);
			}

			// Flag reset that multiThread access is now complete
			if(p_formSession != null)
			{
				// Releases the multi-thread access taken in runRulesInAsync before any task was
				// submitted.
				p_formSession.setMultiThreadAccess(false, m_overallRule, false);
			}

			// After this, waitForRule finds no map and returns true, and the map handed in by
			// runRulesInAsync is left empty.
			m_threadPoolService = null;

			if(m_threadResults != null)
			{
				m_threadResults.clear();
				m_threadResults = null;
			}
			m_overallRule = null;
		}
	}

	static class AsyncRuleInvokerTask implements Callable<RuleInvokeTaskResult>, IDebuggable
	{
		private FormSession m_formSession;
		private NextPhase m_currentPhase;
		private RuleList m_ruleList;
		private Rule m_rule;
		private boolean m_hasRunToSuccessfulCompletion = false;
		private Throwable m_lastException = null;
		private Object m_threadLocals;
		private FormSessionThreadSettings m_parentThreadSettings;

		/**
		 * Create a new AsyncRuleInvokerTask Callable object
		 * @param p_formSession FormSession to use
		 * @param p_ruleList RuleList to use
		 * @param p_rule Rule to execute
		 * @param p_parentThreadSettings Parent thread settings giving the parent thread details to pass into the new thread
		 */
		AsyncRuleInvokerTask(FormSession p_formSession, NextPhase p_currentPhase, RuleList p_ruleList, Rule p_rule, boolean p_processThreadLocals, FormSessionThreadSettings p_parentThreadSettings) throws Exception
		{
			m_formSession = p_formSession;
			m_currentPhase = p_currentPhase;
			m_ruleList = p_ruleList;
			m_rule = p_rule;

			// Captured at construction, on the submitting thread, so the values can be copied into
			// the worker later.
			m_threadLocals = p_processThreadLocals ? ThreadPoolUtility.extractThreadLocalsFromCurrentThread(): null;
			m_parentThreadSettings = p_parentThreadSettings;
		}

		public Object getObjectToWait()
		{
			return m_rule;
		}

		/* (non-Javadoc)
		 * @see java.util.concurrent.Callable#call()
		 */
		@Override
		public RuleInvokeTaskResult call() 
		{
			if(m_threadLocals != null)
			{
				// Copied in before setupForThreadAccess, so the session setup runs with the
				// parent's thread locals.
				ThreadPoolUtility.copyThreadLocalsToCurrentThread(m_threadLocals);
			}
			// Reset on every call, so a failure leaves the flag false.
			m_hasRunToSuccessfulCompletion = false;
			//initialise Form Session for use in a thread
			m_formSession.setupForThreadAccess(m_parentThreadSettings);

			Object timer = null;
			String threadDetails = this.getDetails(IDebuggable.DebugLevel.LOW);
			int result = 1;
			try
			{
				DynamicAttributeHandler.setInitialHandlerWithinThread( m_formSession );
				timer = m_formSession.startTimer("ASYNC_RULE", threadDetails, m_rule);

				result = evaluateRule(m_formSession, m_currentPhase, m_ruleList, m_rule);
				m_hasRunToSuccessfulCompletion = true;
			}
			catch(Throwable ex)
			{
				// Every error is recorded instead of thrown, so the future completes normally.
				// processThreads detects the failure through ranToSuccessfulCompletion.
				m_lastException = ex;
			}
			finally
			{
				// Teardown runs whether or not the rule threw. The timer may still be null if the
				// failure happened before it started.
				m_formSession.endTimer(timer);
				DynamicAttributeHandler.removeInitialHandlerWithinThread();
				m_formSession.clearAfterThreadAccess();
			}

			//create task result
			RuleInvokeTaskResult invokeResult = new RuleInvokeTaskResult(threadDetails, result, m_hasRunToSuccessfulCompletion, m_lastException);
			// The result already holds the exception, so clearing drops the session and rule
			// references held by the task.
			clear();
			return invokeResult;
		}

		/**
		 * Evaluates the rule as a true rule using {@link com.acquire.intelligentforms.rules.RulesEngine#evaluateRule(FormSession, NextPhase, RuleList, Rule, int)}.
		 * @param p_formSession FormSession
		 * @param p_currentPhase Current NextPhase
		 * @param p_ruleList RuleList
		 * @param p_rule Rule to execute
		 * @return the result of the rule evaluation
		 * @throws RuleBreakoutException Passed through
		 * @throws Exception Bubbles up any other exceptions
		 */
		protected int evaluateRule(FormSession p_formSession, NextPhase p_currentPhase, RuleList p_ruleList, Rule p_rule) throws RuleBreakoutException, Exception
		{
			return RulesEngine.evaluateRule(p_formSession, p_currentPhase, p_ruleList, p_rule, 3);
		}

		/**
		 * Check if the Rule executed successfully
		 * @return True if the Rule completed without exception
		 */
		public boolean ranToSuccessfulCompletion()
		{
			return m_hasRunToSuccessfulCompletion;
		}

		/**
		 * Get the last exception thrown. If Rule completed without exception, then this will be null.
		 * @return Last Exception
		 */
		public Throwable getLastException()
		{
			return m_lastException;
		}

		@Override
		public String getDetails()
		{
			return IDebuggable.Default.getDetails(this);
		}

		@Override
		public String getDetails(IDebuggable.DebugLevel p_debugLevel)
		{
			return IDebuggable.Default.getDetails(m_rule, p_debugLevel);
		}

		@Override
		public StringBuilder addDetails(StringBuilder p_stringBuilder, IDebuggable.DebugLevel p_debugLevel)
		{
			DetailFormatter.toString(this, p_debugLevel, p_stringBuilder);
			return p_stringBuilder;
		}

		void clear()
		{
			m_formSession = null;
			m_currentPhase = null;
			m_ruleList = null;
			m_rule = null;
			m_lastException = null;
			m_threadLocals = null;
			m_parentThreadSettings = null;
		}
	}

	/**
	 * Internal class used to pass the results of a task back to the main form session. 
	 */
	static class RuleInvokeTaskResult
	{
		private final String m_description;
		private final int m_result;
		private final boolean m_hasRunToSuccessfulCompletion;
		private final Throwable m_lastException;

		public RuleInvokeTaskResult(String p_description, int p_result, boolean p_hasRunToSuccessfulCompletion, Throwable p_lastException)
		{
			m_description = p_description;
			m_result = p_result;
			m_hasRunToSuccessfulCompletion = p_hasRunToSuccessfulCompletion;
			m_lastException = p_lastException;
		}

		public String getDescription()
		{
			return m_description;
		}

		public int getResult()
		{
			return m_result;
		}

		public boolean ranToSuccessfulCompletion()
		{
			return m_hasRunToSuccessfulCompletion;
		}

		public Throwable getLastException()
		{
			return m_lastException;
		}
	}

	/**
	 * A mechanism to add extras to Futures, for instance extra details.
	 * @param <T> The Future type
	 */
	static class RuleFutureTask<T> extends FutureTask<T>
	{
		private Rule m_rule;
		private String m_description;

		public RuleFutureTask(Callable<T> p_callable)
		{
			super(p_callable);
		}

		public RuleFutureTask(Runnable p_runnable, T p_value)
		{
			super(p_runnable, p_value);
		}

		Rule getRule()
		{
			return m_rule;
		}

		void setRule(Rule p_rule)
		{
			m_rule = p_rule;
		}

		String getDescription()
		{
			return m_description;
		}

		void setDescription(String p_description)
		{
			m_description = p_description;
		}

		/**
		 * After this, getRule and getDescription return null, so it is called only once the task's
		 * outcome has been reported.
		 */
		void clear()
		{
			m_rule = null;
			m_description = null;
		}
	}

	/**
	 * Internal ExecutorCompletionService that stores the ThreadPoolExecutor it is using
	 */
	static class RuleThreadPoolService extends ExecutorCompletionService<RuleInvokeTaskResult> implements IObjectRequiresClosure
	{
		final RuleThreadPoolExecutor m_threadPoolExecutor;

		public RuleThreadPoolService(RuleThreadPoolExecutor p_executor)
		{
			super(p_executor);
			m_threadPoolExecutor = p_executor;
		}

		RuleThreadPoolExecutor getThreadPoolExecutor()
		{
			return m_threadPoolExecutor;
		}

		@Override
		public void close(ContextObject p_context)
		{
			m_threadPoolExecutor.close(p_context);
		}
	}

	/**
	 * Internal ThreadPoolExecutor for use with the RuleThreadPoolService class. 
	 * Extends ThreadPoolExecutor and uses methods from ThreadPoolExecutor to 
	 * build the pool and reference the settings used.
	 */
	public static class RuleThreadPoolExecutor extends ThreadPoolExecutor implements IObjectRequiresClosure
	{
		private final ThreadPoolSettings m_threadPoolSettings;
		private final ExecutorServiceMonitor m_executorServiceMonitor;
		private final boolean m_processThreadLocals;

		public RuleThreadPoolExecutor(ThreadPoolSettings p_threadPoolSettings, ThreadFactory p_threadFactory, boolean p_storeSettings)
		{
			super(p_threadPoolSettings.getPoolCoreSize(), p_threadPoolSettings.getPoolMaxSize(), p_threadPoolSettings.getPoolKeepAlive(), p_threadPoolSettings.getPoolTimeUnit(), p_threadPoolSettings.getPoolWorkQueue(), p_threadFactory, p_threadPoolSettings.getRejectionHandler());

			// Settings are kept only when asked. getExistingPool uses them to compare against
			// current settings, and null never equals new settings.
			m_threadPoolSettings = p_storeSettings? p_threadPoolSettings : null;
			m_executorServiceMonitor = p_threadPoolSettings.monitorPool() ? new ExecutorServiceMonitor(this, AdvancedAsyncContainerRule.class) : null;
			m_processThreadLocals = p_threadPoolSettings.getPoolType().processThreadLocals();

			if(p_threadPoolSettings.allowCoreThreadTimeOut())
			{
				allowCoreThreadTimeOut(true);
			}
		}

		public ThreadPoolSettings getThreadPoolSettings()
		{
			return m_threadPoolSettings;
		}

		@Override
		protected void beforeExecute(Thread p_thread, Runnable p_runnable)
		{
			super.beforeExecute(p_thread, p_runnable);
			if(m_executorServiceMonitor!=null) m_executorServiceMonitor.beforeExecute(p_runnable);
		}

		@Override
		public void execute(Runnable p_command)
		{
			// The monitor is told before submission, so it sees a task even if it starts running
			// at once.
			if(m_executorServiceMonitor!=null) m_executorServiceMonitor.execute(p_command);
			super.execute(p_command);
		}

		@Override
		protected void afterExecute(Runnable p_runnable, Throwable p_throwable)
		{
			try 
			{
				if(m_executorServiceMonitor!=null) m_executorServiceMonitor.afterExecute(p_runnable);
			}
			finally
			{
				// Runs even if the monitor throws, so a pooled thread does not carry thread locals
				// into its next task.
				if(m_processThreadLocals)
				{
					ThreadPoolUtility.tidyCurrentThreadForPool();
				}

				super.afterExecute(p_runnable, p_throwable);
			}
		}

		/**
		 * Guarantees that every submitted task is a RuleFutureTask, which addTasksToThreadPool and
		 * processThreads depend on.
		 */
		@Override
		protected <T> RunnableFuture<T> newTaskFor(Callable<T> p_callable)
		{
			return new RuleFutureTask<T>(p_callable);
		}

		@Override
		protected <T> RunnableFuture<T> newTaskFor(Runnable p_runnable, T p_value)
		{
			return new RuleFutureTask<T>(p_runnable, p_value);
		}

		@Override
		public void close(ContextObject p_context)
		{
			// Interrupts running workers and drops queued tasks, so closing a shared pool also
			// stops any work still in it.
			super.shutdownNow();
			if(m_executorServiceMonitor!=null) m_executorServiceMonitor.close();
		}
	}

	protected String getThreadPoolVariableName()
	{
		return RULE_THREAD_POOL_VAR_NAME;
	}

	protected RuleThreadPoolExecutor getRuleThreadPoolExecutor(FormSession p_formSession)
	{
		// Settings are compared only outside runtime, so changed init parameters replace the
		// cached pool.
		boolean compareSettings = !FormContext.isRuntime();

		RuleThreadPoolExecutor existingPool = getExistingPool(p_formSession, compareSettings);
		if(existingPool != null)
		{
			return existingPool;
		}

		RuleThreadPoolExecutor threadPool = createThreadPool(m_threadPoolSettings, compareSettings);
		// Storage depends on the pool type, under the name from getThreadPoolVariableName.
		m_threadPoolSettings.getPoolType().storePool(p_formSession, this.getThreadPoolVariableName(), threadPool);

		return threadPool;
	}

	protected RuleThreadPoolExecutor getExistingPool(FormSession p_formSession, boolean p_compareSettings)
	{
		RuleThreadPoolExecutor existingPool = (RuleThreadPoolExecutor) m_threadPoolSettings.getPoolType().getExistingPool(p_formSession, this.getThreadPoolVariableName());

		if(p_compareSettings && (existingPool != null))
		{
			FormContext mainContext = p_formSession.getMainSession().getFormContext();

			ThreadPoolSettings existingSettings = existingPool.getThreadPoolSettings();
			ThreadPoolSettings newSettings = new ThreadPoolSettings(mainContext, getThreadPoolSettingsParamPrefix());

			if(!newSettings.equals(existingSettings))
			{
				// The field is updated first, so the replacement pool is built from the new
				// settings.
				m_threadPoolSettings = newSettings;
				// Closing uses shutdownNow, so tasks still running in the old pool are
				// interrupted.
				existingPool.close(mainContext);
				existingPool = null;
			}
		}
		return existingPool;
	}

	protected String getThreadPrefix()
	{
		return THREAD_PREFIX;
	}

	protected RuleThreadPoolExecutor createThreadPool(ThreadPoolSettings p_connectionSettings, boolean p_storeSettings)
	{
		return new RuleThreadPoolExecutor(p_connectionSettings, new CustomDefaultThreadFactory(getThreadPrefix()), p_storeSettings);
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public IAsyncRuleRunner.IRuleIterator getRuleIterator(FormSession p_formSession)
	{
		return new TrueRuleIterator(this);
	}

	/**
	 * Called after the tasks are processed: on the calling thread when waiting, otherwise from the
	 * result processing thread.
	 */
	public void threadsCompleted(FormSession p_formSession)
	{
		//do nothing in default implemenatation 
		//might need to handle specific logic in sub classes.
	}

	/**
	 * Iterator used to iterate through the True Rules of a rule. 
	 */
	public class TrueRuleIterator implements IAsyncRuleRunner.IRuleIterator
	{	
		private final Iterator<Rule> m_iter;

		public TrueRuleIterator(Rule p_rule)
		{
			// Takes the true rules when the iterator is created, so later changes to the list are
			// not seen.
			m_iter = p_rule.getTrueRules().iterator();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean hasNext()
		{
			return m_iter.hasNext();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Rule next()
		{
			return m_iter.next();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public AsyncRuleInvokerTask getAsyncRuleTask(FormSession p_formSession, NextPhase p_currentPhase, RuleList p_ruleList, Rule p_ruleToRun, boolean p_processThreadLocals, FormSessionThreadSettings p_parentThreadSettings)throws Exception
		{
			return new AsyncRuleInvokerTask(p_formSession, p_currentPhase, p_ruleList, p_ruleToRun, p_processThreadLocals, p_parentThreadSettings);
		}
	}
}
