/*
 * Adds an IDE action to the Generate Project submenu that opens the IRIS API import wizard in the
 * middle of the IDE window. The project is flagged as amended only when the wizard's dialog
 * returns true, and the editors are refreshed after either outcome.
 */
package com.fendenor.connect.integration.irisapi.ide;

import com.acquire.intelligentforms.ide.ProjectIDE;
import com.acquire.intelligentforms.ide.actions.CustomAction;
import com.acquire.util.GuiUtility;
import com.fendenor.connect.integration.irisapi.ide.dialogs.IRISAPIImportWizard;

import java.awt.event.ActionEvent;

/**
 * Specialist IRISAPI import action that opens the IRIS API import wizard.
 * 
 * @see IRISAPIImportWizard
 */
public class IRISAPIImportAction extends CustomAction<ProjectIDE> {
	private static final long serialVersionUID = 1L;

	private static final String TITLE = "from IRIS API...";
	
	public IRISAPIImportAction() {
		super(TITLE,"SwaggerDefinition.gif");
	}
	
	@Override
	public String getSubMenu() {
	  return "Generate Project";
	}
	
	public void actionPerformed(ActionEvent p_event)
	{		
		ProjectIDE ide = getIDE();
		// With no IDE attached the action does nothing.
		if (ide != null)
		{
	      IRISAPIImportWizard importWizard = new IRISAPIImportWizard(ide, ide.getFormContext());
		
	      GuiUtility.showInTheMiddle(importWizard, ide);
	      if (importWizard.showDialog())
	      {
	    	  ide.setAmendedDataFlag(true);
	      }
	      ide.refreshEditors();
		}
	}
}
