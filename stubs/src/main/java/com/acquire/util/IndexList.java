/* Plain stand-in for the platform class IndexList, written from this project's calls. */
package com.acquire.util;

import java.util.ArrayList;
import java.util.List;

/** Ordered key/value pairs; a key may repeat. */
public class IndexList
{
	private final List<Object> m_keys = new ArrayList<Object>();
	private final List<Object> m_values = new ArrayList<Object>();

	public void add(Object p_key, Object p_value)
	{
		m_keys.add(p_key);
		m_values.add(p_value);
	}

	public boolean isEmpty()
	{
		return size() == 0;
	}

	public int size()
	{
		return m_keys.size();
	}

	public Object getKey(int p_index)
	{
		return m_keys.get(p_index);
	}

	public Object getValue(int p_index)
	{
		return m_values.get(p_index);
	}

	/** The position of the first pair with this key, or -1. */
	public int getKeyIndex(Object p_key)
	{
		return m_keys.indexOf(p_key);
	}

	/** Removes every pair with this key. */
	public void removeKey(Object p_key)
	{
		for (int i = m_keys.size() - 1; i >= 0; i--)
		{
			if (m_keys.get(i).equals(p_key))
			{
				m_keys.remove(i);
				m_values.remove(i);
			}
		}
	}
}
