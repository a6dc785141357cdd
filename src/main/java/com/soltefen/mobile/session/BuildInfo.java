package com.soltefen.mobile.session;

/**
 * Build constants for this package. DEBUG is false, which matches the release BUILD_TYPE.
 */
public final class BuildInfo {

	/**
	 * Build package name.
	 */
	public static final String PACKAGE_NAME = "com.soltefen.mobile";

	/**
	 * Build type specifier.
	 */
	public static final String BUILD_TYPE = "release";

	/**
	 * Version name for this build.
	 */
	public static final String VERSION_NAME = "6.698.1";

	/**
	 * Version code for this build.
	 */
	public static final int VERSION_CODE = 68;

	/**
	 * Whether this is a debuggable build.
	 */
	public static final boolean DEBUG = false;
}
