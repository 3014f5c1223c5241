/*
 * merge joins elements with String.valueOf, so null shows as "null" and a Patch shows its name; an
 * empty array gives "". pathNormalizeToUnix turns backslashes into slashes.
 */
package com.liferay.tools.patching.util;

public class StringUtil {

	public static String merge(Object[] array, String delimiter) {
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < array.length; i++) {
			if (i > 0) {
				sb.append(delimiter);
			}

			sb.append(String.valueOf(array[i]));
		}

		return sb.toString();
	}

	public static String pathNormalizeToUnix(String path) {
		return path.replace('\\', '/');
	}

}
