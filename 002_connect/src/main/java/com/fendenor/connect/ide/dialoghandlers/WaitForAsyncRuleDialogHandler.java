/*
 * Drives the wait-for-async-rule dialog. On initialisation it installs one shared rules chooser
 * configurator on both the "AsyncRule" and "RuleToWaitFor" choosers, then sets field visibility; a
 * later change to "WaitFor" or "WaitType" runs the matching visibility pass again. Each time a
 * chooser opens, the configurator roots it at the project's products or rules according to
 * "ChooserType", adds a filtering view for a rules root, and returns the previous view so it can
 * be put back. Validation treats "AsyncRule" as mandatory only while "WaitFor" is "ALL".
 */
package com.fendenor.connect.ide.dialoghandlers;

import com.acquire.intelligentforms.ContextObject;
import com.acquire.intelligentforms.FormContext;
import com.acquire.intelligentforms.IGenericDialogHandler;
import com.acquire.intelligentforms.IGenericDialogSpec;
import com.acquire.intelligentforms.entities.GenericNode;
import com.acquire.intelligentforms.entities.Project;
import com.acquire.intelligentforms.entities.RulesRoot;
import com.acquire.intelligentforms.ide.dialoghandlers.BaseDialogHandler;
import com.acquire.intelligentforms.ide.dialoghandlers.GenericDialogHelper;
import com.acquire.intelligentforms.ide.dialogs.GenericDialog;
import com.acquire.intelligentforms.ide.editor.GenericChooser;
import com.acquire.intelligentforms.ide.ruleseditor.trees.view.MasterRulesFilterView;
import com.acquire.intelligentforms.ide.trees.GenericTree;
import com.acquire.intelligentforms.ide.trees.view.ITreeViewModel;
import com.acquire.intelligentforms.ide.util.ChooserObject;
import com.acquire.intelligentforms.ide.util.INodeChooser;
import com.acquire.intelligentforms.ide.util.INodeChooserConfigurator;
import com.acquire.util.StringUtils;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

/**
 * Class for customising the WaitForAsyncRule dialog in the solution editor.
 */
public class WaitForAsyncRuleDialogHandler extends BaseDialogHandler
                                           implements
                                             IGenericDialogHandler,
                                             ItemListener
{
    /**
     * Constructs a new handler.
     */
    public WaitForAsyncRuleDialogHandler()
    {
        super(false, true);
    }

    /** {@inheritDoc} */
    @Override
    public void initialiseGenericDialog(ContextObject p_context, Object p_dialog, IGenericDialogSpec p_object)
    {
        super.initialiseGenericDialog(p_context, p_dialog, p_object);

        // Create configurator for the rules chooser.
        // The chooser root is set depending on the value of the "ChooserType" field.
        RulesChooserConfigurator expandedChooser = new RulesChooserConfigurator(p_object);

        // Configure the chooser.
        ChooserObject rulesChooser = GenericDialogHelper.getChooserObject((GenericDialog) p_dialog, p_object, "AsyncRule");

        // A null chooser object is skipped, so a dialog lacking either chooser still initialises.
        if (rulesChooser != null)
        {
            rulesChooser.setChooserConfigurator(expandedChooser);
        }

        rulesChooser = GenericDialogHelper.getChooserObject((GenericDialog) p_dialog, p_object, "RuleToWaitFor");

        if (rulesChooser != null)
        {
            rulesChooser.setChooserConfigurator(expandedChooser);
        }

        // Update fields.
        showWaitForFields(p_dialog, p_object);
        // Both visibility passes run once here, so the dialog opens matching the stored values
        // rather than waiting for the first selection change.
        showWaitFields(p_dialog, p_object);
    }

    /** {@inheritDoc} */
    @Override
    public void itemStateChanged(ItemEvent p_event)
    {
        // Item events fired while the dialog is still being built are ignored; visibility for that
        // stage is set at the end of initialisation instead.
        if (!GenericDialogHelper.isInitialised(m_dialog))
        {
            return;
        }

        // A Swing selection change also fires a DESELECTED event for the old item; acting only on
        // SELECTED avoids running the same pass twice.
        if ((m_object != null) && (p_event.getStateChange() == ItemEvent.SELECTED))
        {
            if (p_event.getSource() == m_object.getDisplayComponent("WaitFor"))
            {
                showWaitForFields(m_dialog, m_object);
            }
            else if (p_event.getSource() == m_object.getDisplayComponent("WaitType"))
            {
                showWaitFields(m_dialog, m_object);
            }
        }
    }

    /**
     * Toggles the "AsyncRule" and "RuleToWaitFor" fields depending on the value of the "WaitFor" field.
     *
     * @param p_dialog A Swing component.
     * @param p_object The object.
     */
    private void showWaitForFields(Object p_dialog, IGenericDialogSpec p_object)
    {
        String waitFor = (String) GenericDialogHelper.getFieldValue(p_object, "WaitFor");

        // "AsyncRule" shows for any real choice, such as "ALL" or "SPECIFIC". It is hidden when
        // "WaitFor" is empty or still holds the "- Please Choose" placeholder.
        GenericDialogHelper.showField(p_dialog, p_object, "AsyncRule", StringUtils.isNotEmpty(waitFor) &&
            !"- Please Choose".equals(waitFor));

        boolean waitForSpecificRule = "SPECIFIC".equals(waitFor);

        // With "SPECIFIC", "RuleToWaitFor" appears and the "AsyncRule" label switches to the
        // non-mandatory style below; any other choice hides "RuleToWaitFor" and shows the label as
        // mandatory.
        GenericDialogHelper.showField(p_dialog, p_object, "RuleToWaitFor", waitForSpecificRule);

        // Toggle whether label is displayed in bold black font or a grey font.
        GenericDialogHelper.setFieldMandatoryLabel(p_object, "AsyncRule", !waitForSpecificRule);
    }

    /**
     * Toggles the "TimeToWait" fields depending on the value of the "WaitType" field.
     *
     * @param p_dialog A Swing component.
     * @param p_object The object.
     */
    private void showWaitFields(Object p_dialog, IGenericDialogSpec p_object)
    {
        String waitType = (String) GenericDialogHelper.getFieldValue(p_object, "WaitType");

        // "TimeToWait" appears only when "WaitType" is exactly "TIME"; any other value, or null,
        // hides it.
        GenericDialogHelper.showField(p_dialog, p_object, "TimeToWait", "TIME".equals(waitType));
    }

    /**
     * A chooser configurator for selecting rules.
     */
    private static class RulesChooserConfigurator implements INodeChooserConfigurator
    {
        /** The object. */
        private final IGenericDialogSpec m_object;

        /**
         * Constructs a new expanded rules chooser configurator.
         *
         * @param p_object The object.
         */
        RulesChooserConfigurator(IGenericDialogSpec p_object)
        {
            // The dialog object is kept so that "ChooserType" is read each time a chooser opens,
            // not when the configurator is built.
            this.m_object = p_object;
        }

        /** {@inheritDoc} */
        @Override
        public Object configureChooser(INodeChooser p_chooser, ChooserObject p_chooserObject)
        {
            // The chooser must be a GenericChooser; any other implementation fails this cast with
            // a ClassCastException.
            GenericTree genTree = ((GenericChooser) p_chooser).getTree();

            // Get the existing view.
            ITreeViewModel originalModel = genTree.getTreeViewModel();

            // "PROCESS_EDITOR" roots the chooser at the project's products and "RULES_EDITOR" at
            // its rules. Any other type, or a context that is not a FormContext, leaves the root
            // null.
            String chooserType = (String) GenericDialogHelper.getFieldValue(m_object, "ChooserType");
            Project project = null;
            ContextObject context = p_chooserObject.getContextObject();

            if (context instanceof FormContext)
            {
                project = ((FormContext) context).getProject();
            }

            Object o = null;

            if ("PROCESS_EDITOR".equals(chooserType))
            {
                if (project != null)
                {
                    o = project.getProducts();
                }
            }
            else if ("RULES_EDITOR".equals(chooserType))
            {
                if (project != null)
                {
                    o = project.getRules();
                }
            }

            // The chooser object and the chooser receive the same root, which may be null.
            p_chooserObject.setRoot((GenericNode) o);
            p_chooser.setRoot((GenericNode) o);

            // The filtering view is installed only for a RulesRoot; a products root or a null root
            // keeps the original view.
            if (o instanceof RulesRoot)
            {
                // Create the filtering view.
                MasterRulesFilterView masterRulesView = new MasterRulesFilterView(originalModel);

                masterRulesView.setEnabled(true);

                // Install the filtering view.
                genTree.setTreeModel(masterRulesView);
            }

            // The current view is to be restored when the chooser is taken off screen.
            return originalModel;
        }

        /** {@inheritDoc} */
        @Override
        public void restoreChooser(INodeChooser p_chooser, ChooserObject p_chooserObject, Object p_restoreData)
        {
            ((GenericChooser) p_chooser).getTree().setTreeModel((ITreeViewModel) p_restoreData);
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean callOnValidateAttributeValue(ContextObject p_context, Object p_dialog, IGenericDialogSpec p_object, String p_attrName)
    {
        // Returning true makes "AsyncRule" go through validateAttributeValue, where its mandatory
        // check depends on "WaitFor". Other attributes defer to the base handler.
        if ("AsyncRule".equals(p_attrName))
        {
            return true;
        }

        return super.callOnValidateAttributeValue(p_context, p_dialog, p_object, p_attrName);
    }

    /** {@inheritDoc} */
    @Override
    public List<String> validateAttributeValue(ContextObject p_context, Object p_dialog, IGenericDialogSpec p_object, String p_attrName, Object p_attrField,
        Object p_attrValue)
    {
        if ("AsyncRule".equals(p_attrName))
        {
            String waitFor = (String) GenericDialogHelper.getFieldValue(p_object, "WaitFor");

            // For example, "WaitFor" set to "ALL" with a null or "" value fails this check. With
            // "SPECIFIC", an empty "AsyncRule" passes it and goes on to base validation.
            if ("ALL".equals(waitFor) && ((p_attrValue == null) || ((p_attrValue instanceof String) && (((String) p_attrValue).length() < 1))))
            {
                // Invalid - mandatory attribute needs to have a value.
                List<String> errors = new ArrayList<>();

                // The label is looked up through the attribute index so the message names the
                // field as the user sees it.
                errors.add("Please supply a value for " + p_object.getAttributeLabel(p_object.getAttributeIndex(p_attrName)));

                // Highlight the field.
                return GenericDialogHelper.performFormatValidationForAttribute(p_context, (GenericDialog) p_dialog, p_object, p_attrName, p_attrField, p_attrValue, errors);
            }
        }

        // Other attributes, and "AsyncRule" values that pass the check above, are validated by the
        // base handler.
        return super.validateAttributeValue(p_context, p_dialog, p_object, p_attrName, p_attrField, p_attrValue);
    }
}
