/* Plain stand-in for the platform class IReadDataHandler, written from this project's calls. */
package com.acquire.intelligentforms.data.util;

import java.util.Map;

/** Told by a serialiser what it reads: the groups it enters and leaves and each value it sets. */
public interface IReadDataHandler
{
	boolean canReadGroup(String p_groupName);

	void notifyEndGroup(String p_groupName);

	void notifySetValue(String p_elemName, String p_value);

	String getElementName(String p_name);

	void setGroupToLastInstanceMap(Map<String, Integer> p_groupToLastInstanceLookup);

	void setLastInstanceForGroup(String p_dataGroupPath, int p_lastInstance);

	void setProcessMetadata(boolean p_processMetadata);
}
