/* Plain stand-in for the platform class MainController, written from this project's calls. */
package com.acquire.intelligentforms.presentation;

import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.entities.IRunRules;

/**
 * The modes a page request can carry. A button, menu or breadcrumb mode is its code followed by
 * the name of the entity clicked, e.g. "BTN_Next"; a table navigation mode is its code, the table
 * name, "__BTN_" and the button, e.g. "TBL_Orders__BTN_Next".
 */
public class MainController
{
	public enum AppModes
	{
		ACTION_BUTTON_MODE("BTN_", "Action Button"),
		NAVIGATION_MENU_MODE("NAV_", "Navigation Menu"),
		BREADCRUMBTRAIL_MODE("BCT_", "Breadcrumb Trail"),
		PREVIOUS_PHASE_MODE("PREV", "Previous Page"),
		FORWARD_PHASE_MODE("NEXT", "Next Page"),
		TABLE_NAVIGATION_MODE("TBL_", "Table Navigation");

		private final String m_code;
		private final String m_displayText;

		AppModes(String p_code, String p_displayText)
		{
			m_code = p_code;
			m_displayText = p_displayText;
		}

		public String code()
		{
			return m_code;
		}

		public String displayText()
		{
			return m_displayText;
		}

		/** The mode whose code is the given text, or null. */
		public static AppModes getEnumByString(String p_code)
		{
			for (AppModes mode : values())
			{
				if (mode.m_code.equals(p_code))
				{
					return mode;
				}
			}
			return null;
		}
	}

	/** The name after a button, menu or breadcrumb mode's code. */
	public static String getButtonNameFromMode(String p_mode)
	{
		return p_mode.substring(p_mode.indexOf('_') + 1);
	}

	/** The project's entity of that name that runs rules when clicked, or null. */
	public static IRunRules getFormButton(FormSession p_formSession, String p_name)
	{
		return (IRunRules)p_formSession.getFormContext().getEntity(p_name, IRunRules.class);
	}
}
