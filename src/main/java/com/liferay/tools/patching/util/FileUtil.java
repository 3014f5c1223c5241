/*
 * Provides file helpers: extension handling used to name hook backup copies, and whole-file read
 * and write using the platform default charset.
 */
package com.liferay.tools.patching.util;

import de.schlichtherle.io.File;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

public class FileUtil {

	/**
	 * "html/a.jsp" gives ".jsp"; a name without a dot gives "".
	 */
	public static String getExtension(String fileName) {
		int pos = fileName.lastIndexOf('.');

		// A dot before the last slash belongs to a folder name, so "v1.2/readme" gives "".
		if ((pos < 0) || (pos < fileName.lastIndexOf('/'))) {
			return "";
		}

		return fileName.substring(pos);
	}

	/**
	 * The copy that a hook keeps of a file it replaced: "a.jsp" gives "a.portal.jsp".
	 */
	public static File getPortalJspBackupFile(File file) {
		String path = file.getPath();
		String extension = getExtension(path);

		// A name with no extension just gets ".portal" appended, so "html/a" gives
		// "html/a.portal".
		return new File(
			path.substring(0, path.length() - extension.length()) +
				".portal" + extension);
	}

	/**
	 * Returns null when the file does not exist.
	 */
	public static String read(java.io.File file) throws IOException {
		if (!file.exists()) {
			return null;
		}

		return new String(Files.readAllBytes(file.toPath()));
	}

	/**
	 * When lazy, a file that already holds exactly the given text is left alone.
	 */
	public static void write(
			java.io.File file, String s, boolean lazy, boolean append)
		throws IOException {

		// read gives null for a missing file, so a lazy write always creates it.
		if (lazy && s.equals(read(file))) {
			return;
		}

		if (append) {
			Files.write(
				file.toPath(), s.getBytes(), StandardOpenOption.CREATE,
				StandardOpenOption.APPEND);
		} else {
			// Without append, Files.write creates the file or truncates an existing one; with
			// append, CREATE makes a missing file and APPEND adds to the end.
			Files.write(file.toPath(), s.getBytes());
		}
	}

}
