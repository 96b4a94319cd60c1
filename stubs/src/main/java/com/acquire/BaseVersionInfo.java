// Plain stand-in for the platform class BaseVersionInfo, written from this project's calls.
package com.acquire;

/** A part's version: major.minor.release.build.patch and its build date. */
public class BaseVersionInfo
{
    private final int[] m_numbers;
    private final String m_buildDate;

    public BaseVersionInfo(int p_major, int p_minor, int p_release, int p_build, int p_patch, String p_buildDate)
    {
        m_numbers = new int[] { p_major, p_minor, p_release, p_build, p_patch };
        m_buildDate = p_buildDate;
    }

    public String getVersion()
    {
        return m_numbers[0] + "." + m_numbers[1] + "." + m_numbers[2] + "." + m_numbers[3] + "." + m_numbers[4];
    }

    public String toString()
    {
        return getVersion() + " (" + m_buildDate + ")";
    }
}
