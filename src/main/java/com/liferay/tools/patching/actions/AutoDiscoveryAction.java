/*
 * Searches a folder tree depth first for the first folder that holds both WEB-INF/web.xml and an
 * html folder. It then writes a profile in binary mode that points war.path at that folder and
 * patches.folder at "patches". The profile is written only when a folder is found; otherwise an
 * error naming the searched folder is logged and 1 is returned.
 */
package com.liferay.tools.patching.actions;

import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.constants.StringPool;
import com.liferay.tools.patching.util.StringUtil;

import java.io.File;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * Writes the profile for the first portal web application found under the given folder, or
 * under the parent of the working folder.
 */
public class AutoDiscoveryAction extends PatchingAction {

	public int run(String profileName, String[] commandLineArguments)
		throws Exception {

		// With no argument, the search starts one level above the working folder.
		File folder = new File("").getAbsoluteFile().getParentFile();

		if (commandLineArguments.length > 0) {
			folder = new File(commandLineArguments[0]).getCanonicalFile();
		}

		File warFolder = _findWarFolder(folder);

		if (warFolder == null) {
			_log.error(
				"No portal web application was found in " + folder + ".");

			return 1;
		}

		// Backslashes become slashes, so the written war.path has the same form on every platform.
		String profile =
			"patching.mode=binary" + StringPool.LINE_SEPARATOR +
			"war.path=" +
				StringUtil.pathNormalizeToUnix(warFolder.getPath()) +
			StringPool.LINE_SEPARATOR +
			"patches.folder=patches" + StringPool.LINE_SEPARATOR;

		Configuration.save(profileName, profile);

		_log.info("The '" + profileName + "' profile has been written:");
		_log.info(profile.trim());

		return 0;
	}

	/**
	 * Walks with java.io.File so that archives are not opened as folders.
	 */
	private File _findWarFolder(File folder) {
		// A folder with web.xml but no html is not taken, and its children are still searched.
		if (new File(folder, "WEB-INF/web.xml").isFile() &&
			new File(folder, "html").isDirectory()) {

			return folder;
		}

		File[] children = folder.listFiles();

		// listFiles gives null for a non-folder or on an I/O error; that branch then counts as not
		// found.
		if (children == null) {
			return null;
		}

		// Sorting makes the pick repeatable: of two matches, the one reached first in name order
		// wins.
		Arrays.sort(children);

		for (File child : children) {
			if (child.isDirectory()) {
				File warFolder = _findWarFolder(child);

				if (warFolder != null) {
					return warFolder;
				}
			}
		}

		return null;
	}

	private static Logger _log = Logger.getLogger(AutoDiscoveryAction.class);

}
