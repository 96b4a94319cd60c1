/* Plain stand-in for the platform class DeviceInfo, written from this project's calls. */
package com.acquire.intelligentforms.presentation.util;

import com.acquire.intelligentforms.FormSession;

/**
 * The device a session runs on, when it runs inside the platform's device container. This
 * stand-in serves browsers only, so no session has device info.
 */
public class DeviceInfo
{
	public static DeviceInfo getDeviceInfo(FormSession p_formSession)
	{
		return null;
	}

	public String getProperty(String p_name, FormSession p_formSession)
	{
		return null;
	}
}
