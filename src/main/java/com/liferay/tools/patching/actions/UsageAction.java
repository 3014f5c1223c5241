/*
 * Prints the command line syntax, with the optional profile before the command, and the list of
 * commands. The command names are plain text here, so they need editing whenever an action is
 * added or renamed.
 */
package com.liferay.tools.patching.actions;

import com.liferay.tools.patching.configuration.Configuration;

import org.apache.log4j.Logger;

public class UsageAction extends PatchingAction {

	/**
	 * This method itself always returns 0.
	 */
	public int run(String profileName, String[] commandLineArguments) {
		_log.info(
			"Usage: " + Configuration.getCommandName() +
				" [profile] <command> [arguments]");
		_log.info("Commands:");
		_log.info(
			"  auto-discovery [folder]  finds the portal web application " +
				"and writes the profile");
		_log.info("  info                     shows the patches and the server");
		_log.info(
			"  install                  installs the patches of the " +
				"patches folder");
		_log.info("  revert                   removes the installed patches");
		_log.info(
			"  server-status            shows the patches installed on " +
				"the server");
		_log.info("  usage                    shows this help");
		_log.info("  version                  shows the version of the tool");

		return 0;
	}

	private static Logger _log = Logger.getLogger(UsageAction.class);

}
