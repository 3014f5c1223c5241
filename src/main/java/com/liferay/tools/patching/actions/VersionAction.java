/*
 * Logs the tool version from PatcherConstants.VERSION and returns 0; it reads nothing from the
 * profile.
 */
package com.liferay.tools.patching.actions;

import com.liferay.tools.patching.constants.PatcherConstants;

import org.apache.log4j.Logger;

public class VersionAction extends PatchingAction {

	public int run(String profileName, String[] commandLineArguments) {
		_log.info("Patching tool version: " + PatcherConstants.VERSION);

		return 0;
	}

	private static Logger _log = Logger.getLogger(VersionAction.class);

}
