/* Plain stand-in for the platform class ComponentID, written from this project's calls. */
package com.acquire.intelligentforms.presentation.workers.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A key that may be qualified by a component path: "C2_5:Name" is the key "Name" of component
 * worker 5 inside component worker 2 of the main session. A plain key is no component.
 */
public class ComponentID
{
	private static final Pattern s_pattern = Pattern.compile("C(\\d+(?:_\\d+)*):(.*)", Pattern.DOTALL);

	private final List<Integer> m_idList;
	private final String m_processedKey;

	private ComponentID(List<Integer> p_idList, String p_processedKey)
	{
		m_idList = p_idList;
		m_processedKey = p_processedKey;
	}

	/** Never null; a key without a component path gives a non-component ID. */
	public static ComponentID getComponentID(String p_key)
	{
		Matcher matcher = p_key == null ? null : s_pattern.matcher(p_key);
		if (matcher == null || !matcher.matches())
		{
			return new ComponentID(null, p_key);
		}
		List<Integer> ids = new ArrayList<Integer>();
		for (String id : matcher.group(1).split("_"))
		{
			ids.add(Integer.valueOf(id));
		}
		return new ComponentID(ids, matcher.group(2));
	}

	public boolean isComponent()
	{
		return m_idList != null;
	}

	public List<Integer> getIDList()
	{
		return m_idList;
	}

	public String getProcessedKey()
	{
		return m_processedKey;
	}
}
