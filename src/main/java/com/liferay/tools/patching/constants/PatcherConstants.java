/*
 * Holds values fixed when the class loads: the JVM temp folder and the tool version.
 */
package com.liferay.tools.patching.constants;

public class PatcherConstants {

	public static final String SYSTEM_TMP_DIR =
		System.getProperty("java.io.tmpdir");

	public static final String VERSION = "1.0.0";

}
