// Plain stand-in for the platform class ConnectIDE, written from this project's calls.
package com.acquire.intelligentforms.ide;

import java.io.File;
import java.util.Properties;

/** The designer's statics: its working folder and its saved state. */
public class ConnectIDE
{
    private static final IDEState s_ideState = new IDEState();

    /** The designer's working folder (system property "ide.working.dir", else the current folder). */
    public static String getIdeWorkingDir()
    {
        return System.getProperty("ide.working.dir", new File(".").getAbsolutePath());
    }

    public static IDEState getIDEState()
    {
        return s_ideState;
    }

    private static final LicenseInfo s_licenseInfo = new LicenseInfo();

    /** The features of the designer's licence; a tool switches on those it uses before it reads a project. */
    public static LicenseInfo getLicenseInfo()
    {
        return s_licenseInfo;
    }

    /** The licensed features (no licence is checked here: the stand-in reads none of them). */
    public static class LicenseInfo
    {
        private boolean m_enterprise;
        private boolean m_allowComponents;
        private boolean m_allowDynamicInteraction;
        private boolean m_allowWidgets;

        public void setEnterprise(boolean p_enterprise)
        {
            m_enterprise = p_enterprise;
        }

        public void setAllowComponents(boolean p_allowComponents)
        {
            m_allowComponents = p_allowComponents;
        }

        public void setAllowDynamicInteraction(boolean p_allowDynamicInteraction)
        {
            m_allowDynamicInteraction = p_allowDynamicInteraction;
        }

        public void setAllowWidgets(boolean p_allowWidgets)
        {
            m_allowWidgets = p_allowWidgets;
        }
    }

    /** The designer's saved settings: backups kept on save and the folders last chosen by key. */
    public static class IDEState extends Properties
    {
        private static final long serialVersionUID = 1L;

        public int getNumberOfBackups()
        {
            return Integer.parseInt(getProperty("NumberOfBackups", "1"));
        }
    }
}
