// Plain stand-in for the platform class OperationRequirementsDialog, written from this project's calls.
package com.acquire.intelligentforms.ide.dialogs;

import com.acquire.util.IndexList;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Lists the version-controlled items an operation needs checked out and asks whether to go on.
 * This stand-in has no version-control server, so it cannot check anything out: going on fails.
 */
public class OperationRequirementsDialog extends JDialog
{
    private static final long serialVersionUID = 1L;

    private int m_buttonClicked = 1;

    public OperationRequirementsDialog(JFrame p_parent)
    {
        super(p_parent, true);
    }

    public void show(IndexList p_items, String p_operation, boolean p_flag1, boolean p_flag2)
    {
        m_buttonClicked = JOptionPane.showConfirmDialog(getOwner(), p_operation + ": " + p_items.size()
            + " item(s) must be checked out first.\nCheck them out?", p_operation, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION ? 0 : 1;
    }

    /** 0 to go on, 1 when stopped. */
    public int getButtonClicked()
    {
        return m_buttonClicked;
    }

    /** Whether the items were checked out: never, without a version-control server. */
    public boolean getSuccessIndicator()
    {
        return false;
    }
}
