// Plain stand-in for the platform class EnterpriseConnection, written from this project's calls.
package com.acquire.intelligentforms.ide.enterprise;

/** The designer's link to a version-control server; this stand-in has none. */
public class EnterpriseConnection
{
    /** The version-control connection, or null when the designer works on plain files. */
    public static Object getVCConnection()
    {
        return null;
    }
}
