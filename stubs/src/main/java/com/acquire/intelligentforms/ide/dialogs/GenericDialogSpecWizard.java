// Plain stand-in for the platform class GenericDialogSpecWizard, written from this project's calls.
package com.acquire.intelligentforms.ide.dialogs;

import com.acquire.intelligentforms.ContextObject;
import com.acquire.intelligentforms.FormContext;
import com.acquire.intelligentforms.IGenericDialogSpec;
import com.acquire.intelligentforms.entities.GenericAttributeNode;
import com.acquire.intelligentforms.entities.RequiredAttributes;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * A wizard that is its own dialog spec: the attribute table of its class identifier (registered
 * with the same static calls as an entity's, plus the steps: names, descriptions, tabs, images)
 * shown step by step, one step's tabs at a time. Next asks goForwards(step, false) and moves to
 * the next step for which displayNextStep is true, then calls nowDisplayingStep; Back asks
 * goBack and returns to the step shown before; Finish (shown by displayFinishButton) asks
 * goForwards(step, true) and then finish(), and closes the wizard when that is true.
 */
public class GenericDialogSpecWizard extends GenericDialog implements IGenericDialogSpec
{
    private static final long serialVersionUID = 1L;

    private static final Map<String, String[]> s_stepNames = new HashMap<String, String[]>();
    private static final Map<String, String[]> s_stepDescriptions = new HashMap<String, String[]>();
    private static final Map<String, String[][]> s_stepTabs = new HashMap<String, String[][]>();
    private static final Map<String, String[]> s_stepImages = new HashMap<String, String[]>();

    private final transient Map<String, Object> m_attributes = new HashMap<String, Object>();
    private final transient Deque<Integer> m_history = new ArrayDeque<Integer>();
    private String m_classIdentifier;
    private int m_currentStep = -1;
    private final JLabel m_stepLabel = new JLabel();
    private final JButton m_back = new JButton("< Back");
    private final JButton m_next = new JButton("Next >");
    private final JButton m_finish = new JButton("Finish");

    public GenericDialogSpecWizard(JFrame p_parentFrame, FormContext p_context)
    {
        this(p_parentFrame, p_context, true);
    }

    public GenericDialogSpecWizard(JFrame p_parentFrame, ContextObject p_context, boolean p_modal)
    {
        super(p_parentFrame, p_context, p_modal);
        JButton cancel = new JButton("Cancel");
        m_back.addActionListener(e -> back());
        m_next.addActionListener(e -> next());
        m_finish.addActionListener(e -> finishPressed());
        cancel.addActionListener(e -> closeDialog(CLOSE_CANCEL));
        m_buttonPanel.add(m_stepLabel);
        m_buttonPanel.add(m_back);
        m_buttonPanel.add(m_next);
        m_buttonPanel.add(m_finish);
        m_buttonPanel.add(cancel);
    }

    // ---- registration (the entity statics, plus the steps) ------------------------------------

    public static void setRequiredAttributesNames(String p_classIdentifier, String[] p_values)
    {
        GenericAttributeNode.setRequiredAttributesNames(p_classIdentifier, p_values);
    }

    public static void setRequiredAttributesLabel(String p_classIdentifier, String[] p_values)
    {
        GenericAttributeNode.setRequiredAttributesLabel(p_classIdentifier, p_values);
    }

    public static void setRequiredAttributesHelpText(String p_classIdentifier, String[] p_values)
    {
        GenericAttributeNode.setRequiredAttributesHelpText(p_classIdentifier, p_values);
    }

    public static void setRequiredAttributesComponentType(String p_classIdentifier, String[] p_values)
    {
        GenericAttributeNode.setRequiredAttributesComponentType(p_classIdentifier, p_values);
    }

    public static void setRequiredAttributesComponentValue(String p_classIdentifier, Object[] p_values)
    {
        GenericAttributeNode.setRequiredAttributesComponentValue(p_classIdentifier, p_values);
    }

    public static void setRequiredAttributesManadatory(String p_classIdentifier, boolean[] p_values)
    {
        GenericAttributeNode.setRequiredAttributesManadatory(p_classIdentifier, p_values);
    }

    public static void setRequiredAttributesEntityDependence(String p_classIdentifier, Class<?>[] p_values)
    {
        GenericAttributeNode.setRequiredAttributesEntityDependence(p_classIdentifier, p_values);
    }

    public static void setRequiredAttributesListener(String p_classIdentifier, boolean[] p_values)
    {
        GenericAttributeNode.setRequiredAttributesListener(p_classIdentifier, p_values);
    }

    public static void setRequiredAttributesTab(String p_classIdentifier, String[] p_values)
    {
        GenericAttributeNode.setRequiredAttributesTab(p_classIdentifier, p_values);
    }

    public static void setRequiredAttributesDefaultValues(String p_classIdentifier, Object[] p_values)
    {
        GenericAttributeNode.setRequiredAttributesDefaultValues(p_classIdentifier, p_values);
    }

    public static void setRequiredAttributesDisplayOnNewLine(String p_classIdentifier, int[] p_values)
    {
        GenericAttributeNode.setRequiredAttributesDisplayOnNewLine(p_classIdentifier, p_values);
    }

    public static void setRequiredGenericDialogHandler(String p_classIdentifier, String[] p_values)
    {
        GenericAttributeNode.setRequiredGenericDialogHandler(p_classIdentifier, p_values);
    }

    public static void setRequiredTabNames(String p_classIdentifier, String[] p_tabNames)
    {
        GenericAttributeNode.setRequiredTabNames(p_classIdentifier, p_tabNames);
    }

    public static void setGenericDialogHandler(String p_classIdentifier, String p_className)
    {
        GenericAttributeNode.setGenericDialogHandler(p_classIdentifier, p_className);
    }

    public static void setHelpFile(String p_classIdentifier, String p_helpFile)
    {
        GenericAttributeNode.setHelpFile(p_classIdentifier, p_helpFile);
    }

    public static void setWizardAttributesStepNames(String p_classIdentifier, String[] p_names)
    {
        s_stepNames.put(p_classIdentifier, p_names);
    }

    public static void setWizardAttributesStepDescriptions(String p_classIdentifier, String[] p_descriptions)
    {
        s_stepDescriptions.put(p_classIdentifier, p_descriptions);
    }

    public static void setWizardAttributesStepTabs(String p_classIdentifier, String[][] p_tabs)
    {
        s_stepTabs.put(p_classIdentifier, p_tabs);
    }

    public static void setWizardAttributesStepImages(String p_classIdentifier, String[] p_images)
    {
        s_stepImages.put(p_classIdentifier, p_images);
    }

    // ---- the spec: the merged table of the wizard's class chain, changed per class ------------

    @Override
    public RequiredAttributes getRequiredAttributes()
    {
        return GenericAttributeNode.getRequiredAttributesForClass(getClass());
    }

    public ContextObject getContext()
    {
        return m_context;
    }

    public JFrame getParentFrame()
    {
        return getOwner() instanceof JFrame ? (JFrame) getOwner() : null;
    }

    @Override
    public Object getAttribute(String p_attrName)
    {
        return m_attributes.get(p_attrName);
    }

    @Override
    public void setAttribute(String p_attrName, Object p_value)
    {
        m_attributes.put(p_attrName, p_value);
    }

    @Override
    public Object getDisplayComponent(String p_attrName)
    {
        return getField(p_attrName);
    }

    /** A subclass changes its table here (IGenericDialogSpec's change calls, once per class); marks it changed. */
    protected void modifyAttributes()
    {
        setModifiedAttributes(true);
    }

    // ---- steps --------------------------------------------------------------------------------

    /**
     * Opens the wizard of the class identifier at its first step; true when finish() ended it.
     * The callback is the wizard that gets the step calls (this wizard when null).
     */
    public boolean showDialog(String p_classIdentifier, int p_arg, Object p_arg2, Object p_callback, Object p_arg3, boolean p_flag)
    {
        startWizard(p_classIdentifier);
        return openDialog();
    }

    /** Builds the fields and handlers and goes to the first step, without showing the wizard. */
    public void startWizard(String p_classIdentifier)
    {
        m_classIdentifier = p_classIdentifier;
        initialiseDialog();
        m_history.clear();
        displayStep(0);
    }

    private String[] getStepNames()
    {
        String[] names = s_stepNames.get(m_classIdentifier);
        return names == null ? new String[0] : names;
    }

    public int getCurrentStepIndex()
    {
        return m_currentStep;
    }

    public String getCurrentStepName()
    {
        return m_currentStep < 0 ? null : getStepNames()[m_currentStep];
    }

    public int getStepIndex(String p_stepName)
    {
        return Arrays.asList(getStepNames()).indexOf(p_stepName);
    }

    @Override
    protected boolean isTabInView(String p_tab)
    {
        String[][] tabs = s_stepTabs.get(m_classIdentifier);
        return tabs == null || m_currentStep < 0 || m_currentStep >= tabs.length || Arrays.asList(tabs[m_currentStep]).contains(p_tab);
    }

    private void displayStep(int p_step)
    {
        m_currentStep = p_step;
        rebuildTabs();
        String name = getStepNames()[p_step];
        m_stepLabel.setText("Step " + (p_step + 1) + " of " + getStepNames().length + ": " + name);
        m_back.setEnabled(!m_history.isEmpty());
        m_next.setEnabled(p_step < getStepNames().length - 1);
        m_finish.setVisible(displayFinishButton() || displayFinishButtonAlways());
        nowDisplayingStep(name);
    }

    /** Next: true when the wizard moved on. */
    public boolean next()
    {
        String current = getCurrentStepName();
        if (!goForwards(current, false))
        {
            return false;
        }
        for (int step = m_currentStep + 1; step < getStepNames().length; step++)
        {
            if (displayNextStep(getStepNames()[step]))
            {
                m_history.push(m_currentStep);
                displayStep(step);
                return true;
            }
        }
        return false;
    }

    /** Back: true when the wizard went back. */
    public boolean back()
    {
        if (m_history.isEmpty() || !goBack(getCurrentStepName()))
        {
            return false;
        }
        displayStep(m_history.pop());
        return true;
    }

    /** Finish: true when finish() accepted and the wizard closed. */
    public boolean finishPressed()
    {
        if (goForwards(getCurrentStepName(), true) && finish())
        {
            setResult(true);
            closeDialog(CLOSE_OK);
            return true;
        }
        return false;
    }

    // ---- the calls back (a wizard overrides them) ---------------------------------------------

    public boolean goForwards(String p_currentStepName, boolean p_finishRequired)
    {
        return true;
    }

    public boolean goBack(String p_currentStepName)
    {
        return true;
    }

    public boolean displayNextStep(String p_nextStepName)
    {
        return true;
    }

    public void nowDisplayingStep(String p_stepName)
    {
    }

    public boolean finish()
    {
        return true;
    }

    public boolean displayFinishButtonAlways()
    {
        return false;
    }

    /** Finish is shown on the last step unless a wizard says otherwise. */
    protected boolean displayFinishButton()
    {
        return m_currentStep == getStepNames().length - 1;
    }
}
