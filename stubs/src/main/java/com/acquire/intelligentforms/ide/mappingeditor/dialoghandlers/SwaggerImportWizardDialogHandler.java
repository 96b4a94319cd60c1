// Plain stand-in for the platform class SwaggerImportWizardDialogHandler, written from this project's calls.
package com.acquire.intelligentforms.ide.mappingeditor.dialoghandlers;

import com.acquire.intelligentforms.ContextObject;
import com.acquire.intelligentforms.IGenericDialogHandler;
import com.acquire.intelligentforms.IGenericDialogSpec;
import com.acquire.intelligentforms.ide.dialoghandlers.BaseDialogHandler;
import com.acquire.intelligentforms.ide.dialoghandlers.GenericDialogHelper;
import com.acquire.intelligentforms.ide.dialogs.GenericDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;

/** The Swagger import wizard's handler: the document's file chooser button only for the source type "File". */
public class SwaggerImportWizardDialogHandler extends BaseDialogHandler implements IGenericDialogHandler, ActionListener
{
	public SwaggerImportWizardDialogHandler()
	{
		super(false, true);
	}

	@Override
	public void initialiseGenericDialog(ContextObject p_context, Object p_dialog, IGenericDialogSpec p_object)
	{
		super.initialiseGenericDialog(p_context, p_dialog, p_object);
		showSourceTypeFields(p_dialog, p_object);
	}

	public void showSourceTypeFields(Object p_dialog, IGenericDialogSpec p_object)
	{
		Object field = p_object.getDisplayComponent("SwaggerDocument");
		Object button = field instanceof JComponent ? ((JComponent) field).getClientProperty(GenericDialog.BUTTON) : null;
		if (button instanceof JComponent)
			((JComponent) button).setVisible("File".equals(GenericDialogHelper.getFieldValue(p_object, "SourceType")));
	}

	@Override
	public void actionPerformed(ActionEvent p_event)
	{
		if ("SourceType".equals(p_event.getActionCommand()))
			showSourceTypeFields(m_dialog, m_object);
	}
}
