/*
 * Creates a single instance at class load that hands fixed major, minor, release, build and patch
 * numbers and a build date string to BaseVersionInfo; the private constructor leaves getInstance
 * as the only way to reach it.
 */
package com.fendenor.connect;

import com.acquire.BaseVersionInfo;

public class VersionInfo extends BaseVersionInfo {
	private static final int s_majorVersion = 7;
	private static final int s_minorVersion = 0;
	private static final int s_releaseVersion = 2;
	private static final int s_buildVersion = 9;
	private static final int s_patchVersion = 1;
	private static final String s_buildDate = "Tue, 17 Nov 2020 08:20:45";
	
	private static VersionInfo s_versionInfo = new VersionInfo();
	
	public static VersionInfo getInstance() {
		return s_versionInfo;
	}
	private VersionInfo() {
		super(s_majorVersion, s_minorVersion, s_releaseVersion, s_buildVersion, s_patchVersion, s_buildDate);
	}
}
