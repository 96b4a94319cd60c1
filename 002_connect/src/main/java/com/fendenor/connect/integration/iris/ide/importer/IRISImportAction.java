/*
 * Adds a "from IRIS..." entry under the "Generate Project" submenu. When chosen, it opens the IRIS
 * import wizard centred on the IDE window. The project is marked as amended only if the wizard
 * returns true, and the editors are refreshed either way.
 */
package com.fendenor.connect.integration.iris.ide.importer;

import com.acquire.intelligentforms.ide.ProjectIDE;
import com.acquire.intelligentforms.ide.actions.CustomProjectAction;
import com.acquire.util.GuiUtility;

import java.awt.event.ActionEvent;

/**
 * Custom project action for invoking the IRISImportWizard from the Connect IDE.
 */
public class IRISImportAction extends CustomProjectAction {

	private static final long serialVersionUID = 1L;
	private static final String TITLE = "from IRIS...";

	/**
	 * IRISImportAction constructor.
	 */
	public IRISImportAction() {
		super(TITLE, "WebServiceDefinition.gif");
	}


	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent p_event) {

		ProjectIDE ide = (ProjectIDE) (Object) getIDE();
		IRISImportWizard importWizard = new IRISImportWizard(ide, ide.getFormContext());
		GuiUtility.showInTheMiddle(importWizard, ide);
		// A false result, such as a cancel, leaves the amended flag untouched, but the refresh
		// below still runs.
		if (importWizard.showDialog())
	        ide.setAmendedDataFlag(true);
		ide.refreshEditors();
	}


	/* (non-Javadoc)
	 * @see com.acquire.intelligentforms.ide.actions.CustomProjectAction#getSubMenu()
	 */
	public String getSubMenu() {
		return "Generate Project";
	}
}
