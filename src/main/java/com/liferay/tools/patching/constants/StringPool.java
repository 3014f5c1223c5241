/*
 * Holds the platform line separator, read once at class load; profile text is joined with it.
 */
package com.liferay.tools.patching.constants;

public class StringPool {

	public static final String LINE_SEPARATOR =
		System.getProperty("line.separator");

}
