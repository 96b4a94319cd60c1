/*
 * When a data group is picked in the "DataGroupName" chooser and "EndInstance" is still blank,
 * this handler fills "EndInstance" with an expression for that group's last instance. A value
 * already present in "EndInstance" is left as it is.
 */
package com.fendenor.connect.ide.dialoghandlers;

import com.acquire.intelligentforms.IGenericDialogHandler;
import com.acquire.intelligentforms.entities.PropertyGroup;
import com.acquire.intelligentforms.ide.dialoghandlers.BaseDialogHandler;
import com.acquire.intelligentforms.ide.dialoghandlers.GenericDialogHelper;
import com.acquire.intelligentforms.ide.util.ChooserEvent;
import com.acquire.intelligentforms.ide.util.ChooserEventListener;
import com.acquire.util.StringUtils;

public class RepeatDataGroupInstancesInAsyncRuleDialogHandler extends BaseDialogHandler
                                                              implements
                                                                IGenericDialogHandler,
                                                                ChooserEventListener

{
    /**
     * Constructs a new handler.
     */
    public RepeatDataGroupInstancesInAsyncRuleDialogHandler()
    {
        super(false, true);
    }

    /** {@inheritDoc} */
    @Override
    public boolean chooserShowing(ChooserEvent p_chooserEvent)
    {
        // Returns true for every chooser event and places no condition of its own on it.
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public void chooserActionPerformed(ChooserEvent p_chooserEvent)
    {
        // Events that arrive while no dialog object is held are ignored, because the attribute and
        // field lookups below need it.
        if (m_object == null)
        {
            return;
        }

        // The attribute number is mapped to its name so that only the data group chooser triggers
        // the default.
        String attrName = m_object.getAttributeName(p_chooserEvent.getAttributeNumber());

        if ("DataGroupName".equals(attrName))
        {
            String lastInstanceValue = (String) GenericDialogHelper.getFieldValue(m_object, "EndInstance");

            // Only a blank end instance is defaulted, so a value the user typed is not replaced.
            if (StringUtils.isBlank(lastInstanceValue))
            {
                PropertyGroup dataGroup = (PropertyGroup) p_chooserEvent.getChooserObject();

                // A null chosen object leaves "EndInstance" untouched.
                if (dataGroup != null)
                {
                    // Default the end instance to an expression for the last instance of the chosen data group.
                    lastInstanceValue = "$$" + dataGroup.getPropertyGroupKey(null, PropertyGroup.InstanceIndex.CURRENT_INSTANCE) +
                                        ".lastInstance()$";

                    // For example, a group key of "Applicant" gives the value
                    // "$$Applicant.lastInstance()$".
                    GenericDialogHelper.setFieldValue(getContextObject(), m_object, "EndInstance", lastInstanceValue);
                }
            }
        }
    }
}
