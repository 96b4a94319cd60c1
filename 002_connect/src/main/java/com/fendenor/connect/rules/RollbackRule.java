package com.fendenor.connect.rules;

import com.acquire.intelligentforms.FormContext;
import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.entities.Phase;
import com.acquire.intelligentforms.entities.util.PhaseInfo;
import com.acquire.intelligentforms.presentation.workers.ComponentWorker;
import com.acquire.intelligentforms.presentation.workers.IWorkerProcessor;
import com.acquire.intelligentforms.presentation.workers.Worker;
import com.acquire.intelligentforms.presentation.workers.util.WorkerUtility;
import com.acquire.intelligentforms.rules.IAjaxPageRefreshRule;
import com.acquire.intelligentforms.rules.ICustomRule;
import com.acquire.intelligentforms.rules.IRule;
import com.acquire.intelligentforms.rules.Rule;
import com.acquire.intelligentforms.rules.RulesEngine;
import com.acquire.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Rule to rollback to a named phase.
 * 
 */
public class RollbackRule extends Rule implements IAjaxPageRefreshRule, ICustomRule, IRule
{
	public static final String PHASE_DETAILS_TAB = "Phase Details";
	public static final String CLASSNAME         = "Rollback Rule";
	public static final String ATTR_PHASE        = "Phase";

	

	/**
	 * The attribute arrays are parallel: index 0 is the info label and index 1 the phase, so every
	 * array must keep two entries in this order.
	 */
	static
	{
		// Set the Details Tab Attributes
		setRequiredAttributesNames(getClassIdentifier(), new String[]
		{
				"InfoLabel1", ATTR_PHASE
		});
		setRequiredAttributesLabel(getClassIdentifier(),

		new String[]
		{
				"<html><body>This rule will rollback all phases to the specified phase, so removing unused objects, such as components.<br><br><br>"

						+ "However, there must be a <b>Go Forward to a Named Phase</b> Goto rule executed at some point afterwards to complete its execution.<br><br>"

						+ "<br>NB: When running an application via debugging, weak" 
			            + "references appear to be held longer, therefore to evaluate the effectiveness of this rule properly,<br>"
			            + "<b>DON'T run with debugging</b> and also force gc if needed.<br><br><br></body></html>",
						"Phase Name"
		});
		setRequiredAttributesHelpText(getClassIdentifier(), new String[]
		{
				"", "Name of phase to rollback to"
		});
		setRequiredAttributesComponentType(getClassIdentifier(), new String[]
		{
				"javax.swing.JLabel", "com.acquire.intelligentforms.ide.producteditor.PhaseChooser|RICH_VALUES"
		});
		setRequiredAttributesComponentValue(getClassIdentifier(), new Object[]
		{
				"",
				"Phase Chooser|3|true|false|com.acquire.intelligentforms.entities.Phase"
		});
		setRequiredAttributesManadatory(getClassIdentifier(), new boolean[]
		{
				false, true
		});
		setRequiredAttributesEntityDependence(getClassIdentifier(), new Class<?>[]
		{
				null, Phase.class
		});
		setRequiredAttributesListener(getClassIdentifier(), new boolean[]
		{
				false, false
		});
		setRequiredAttributesDefaultValues(getClassIdentifier(), new String[]
		{
				"", ""
		});
		setRequiredAttributesTab(getClassIdentifier(), new String[]
		{
				PHASE_DETAILS_TAB, PHASE_DETAILS_TAB
		});
		setRequiredAttributesUsage(getClassIdentifier(), new int[]
		{
				17, 7
		});
		setRequiredTabNames(getClassIdentifier(), new String[]
		{
				PHASE_DETAILS_TAB
		});
	}

	/**
	 * get the identifer for this class.
	 * 
	 * @return the class identifier.
	 */
	public static String getClassIdentifier()
	{
		return CLASSNAME;
	}

	/**
	 * Constructor
	 * 
	 * @param p_context
	 *            FormContext containing Form
	 */
	public RollbackRule(FormContext p_context)
	{
		super(p_context);
	}

	/**
	 * Evaluates this rule and returns 1 to tell the lower level rule engine to
	 * correctly continue with further rule processing.
	 * 
	 * @param p_formSession
	 *            the form session object.
	 * @exception Exception
	 *                any processing error.
	 * 
	 * @return 1 to continue processing.
	 */
	public int evaluate(FormSession p_formSession) throws Exception
	{
		// The phase name may contain substitution, which is resolved before use.
		String phaseName = getProcessedPhaseName(p_formSession);

		if (p_formSession.getDebugLevel() >= 4)
			outputDebugMessage(p_formSession, "Rolling back to phase: " + phaseName, 4);

		
		// Find all of the currently loaded components and mark them as being
		// handled.
		final List<ComponentWorker> compWorkersToKillOrDisable = new ArrayList<ComponentWorker>();
		WorkerUtility.processChildWorkersInCurrentPhase(p_formSession.getWorker(), true, new IWorkerProcessor() {
			public EResult processWorker(Worker p_worker)
			{
				// Assumes every worker passed here is a ComponentWorker; any other type throws
				// ClassCastException.
				compWorkersToKillOrDisable.add((ComponentWorker) p_worker);
				// Continuing means every worker in the phase is collected, not just the first.
				return EResult.CONTINUE_PROCESSING;
			}
		});


		// Mark the workers as processed so that they don't get processed again
		// when the rollback in performed.
		for (int i = 0; i < compWorkersToKillOrDisable.size(); i++)
		{
			ComponentWorker componentWorker = compWorkersToKillOrDisable.get(i);
			componentWorker.getSettings().setPerformedAction(true);
			componentWorker.getSettings().setPerformedInitialAction(true);
			componentWorker.getSettings().setPerformedSetup(true);
			componentWorker.getSettings().setProcessedModeForAction(true);
			componentWorker.getSettings().setProcessedModeForSecurity(true);
		}

		// Perform the actual rollback
		RulesEngine.returnToNamedPhase(p_formSession, phaseName, false);

		// Prevent further worker processing after the rollback
		p_formSession.setGoForwardToPhase(true);
        //clear any next worker set
        p_formSession.getWorker().setNextWorker(null);

		return 1;
	}

	/**
	 * This method will get the phase name from the attributes, applying any
	 * substitution found in it.
	 * 
	 * @param p_formSession
	 *            The current form session.
	 * @return The phase name.
	 */
	public String getProcessedPhaseName(FormSession p_formSession)
	{
		String phaseName = getPhaseName();

		// Substitution is attempted only when the name contains "$$". A null name is returned as
		// null.
		if ((phaseName != null) && (phaseName.indexOf("$$") >= 0))
		{
			phaseName = checkForSubstitution(phaseName, p_formSession, false);
		}

		return phaseName;
	}

	/**
	 * This method will get the phaseName value of this rule.
	 * 
	 * @return The phaseName value
	 */
	public String getPhaseName()
	{
		return (String) getAttribute(ATTR_PHASE);
	}

	/**
	 * Build the text describing this rule.
	 */
	public String getDisplayString()
	{
		// Shows the raw attribute, before substitution.
		return "Roll back to: " + getPhaseName();
	}

	/**
	 * Adds the phase used by this rule in to the collection passed in.
	 * 
	 * @param p_usedPhases
	 *            collection of used phases, adds to this if necessary.
	 * @param p_phaseInfo
	 *            the phase currently being processed.
	 */
	public void addUsedPhasesInFlow(Collection<String> p_usedPhases, PhaseInfo p_phaseInfo)
	{
		// Only add phases when the rule is enabled
		if (!getRuleDisabled())
		{
			String phaseName = getPhaseName();

			// Blank names add nothing to the collection.
			if (StringUtils.isNotBlank(phaseName))
			{
				// if there's no metadatatype substitution string in the name
				// we can add it straight in, otherwise try to resolve it.
				if (phaseName.indexOf("$$") < 0)
				{
					p_usedPhases.add(phaseName);
				}
				else if (p_phaseInfo != null)
				{
					// Only the $$PROCESS$ and $$PHASE$ tokens are replaced, e.g.
					// "$$PROCESS$_Start" in process Loan gives "Loan_Start". Any other token stays
					// in the name as added. Without phase info, a name containing "$$" is not
					// added at all.
					phaseName = phaseName.replace("$$PROCESS$", p_phaseInfo.getPhaseProcessName());
					phaseName = phaseName.replace("$$PHASE$", p_phaseInfo.getPhaseName());
					p_usedPhases.add(phaseName);
				}
			}
			// Reached only when the rule is enabled, so a disabled rule adds no phases from the
			// superclass either.
			super.addUsedPhasesInFlow(p_usedPhases, p_phaseInfo);
		}
	}

}
