/* Plain stand-in for the platform class IntegrationErrorsGroup, written from this project's calls. */
package com.acquire.intelligentforms.entities;

/** One error an integration reported: its type, code, text and info (where it applies). */
public class IntegrationErrorsGroup
{
	protected String m_type;
	protected String m_code;
	protected String m_text;
	protected String m_info;

	public IntegrationErrorsGroup(String p_type, String p_code, String p_text, String p_info)
	{
		m_type = p_type;
		m_code = p_code;
		m_text = p_text;
		m_info = p_info;
	}

	public String getType()
	{
		return m_type;
	}

	public String getCode()
	{
		return m_code;
	}

	public String getText()
	{
		return m_text;
	}

	public String getInfo()
	{
		return m_info;
	}

	public boolean isOverride()
	{
		return false;
	}
}
