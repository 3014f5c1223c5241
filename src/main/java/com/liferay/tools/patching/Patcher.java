/*
 * Command-line entry point that turns arguments into a profile name, an action name and the
 * action's own arguments. It loads that profile's configuration, then creates the matching
 * PatchingAction class by reflection and runs it. The int the action returns becomes the process
 * exit code. Any exception, or a profile that is not configured, gives exit code 1 instead.
 * Init.init() runs before anything else, and Configuration.load must come before the isConfigured
 * check.
 */
package com.liferay.tools.patching;

import com.liferay.tools.patching.actions.AutoDiscoveryAction;
import com.liferay.tools.patching.actions.InfoAction;
import com.liferay.tools.patching.actions.InstallAction;
import com.liferay.tools.patching.actions.PatchingAction;
import com.liferay.tools.patching.actions.RevertAction;
import com.liferay.tools.patching.actions.ServerStatusAction;
import com.liferay.tools.patching.actions.UsageAction;
import com.liferay.tools.patching.actions.VersionAction;
import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.init.Init;

import de.schlichtherle.io.ArchiveDetector;
import de.schlichtherle.io.File;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class Patcher {

	/**
	 * Registry of action names: main uses it to tell an action name from a profile name, and
	 * _invoke uses it to find the class, so a new action needs an entry here to be reachable.
	 */
	public static final Map<String, Class<? extends PatchingAction>> ACTIONS =
		new HashMap<String, Class<? extends PatchingAction>>();

	static {
		// Set before any de.schlichtherle File is created, so that later File objects treat
		// recognised archive files, such as the patching-backup.zip path built in BaseProduct, as
		// folders.
		File.setDefaultArchiveDetector(ArchiveDetector.DEFAULT);
		ACTIONS.put(
			"auto-discovery", AutoDiscoveryAction.class);
		ACTIONS.put("info", InfoAction.class);
		ACTIONS.put("install", InstallAction.class);
		ACTIONS.put("revert", RevertAction.class);
		ACTIONS.put("server-status", ServerStatusAction.class);
		ACTIONS.put("usage", UsageAction.class);
		ACTIONS.put("version", VersionAction.class);
	}

	public static void main(String[] args) {
		Init.init();
		// With no arguments, or with one argument that is not an action (so it cannot be "profile
		// action"), usage is printed and the process exits with 1 even if printing usage failed.
		if (args.length == 0 ||
			(args.length == 1 && !ACTIONS.containsKey(args[0]))) {
			try {
				_invoke("usage", null, null);
			} catch (Exception e) {
				_log.error("Problem during showing usage.", e);
			}
			System.exit(1);
		}

		String profileName = null;
		String actionName = null;
		// Index where the action's own arguments begin: 2 for "profile action args...", 1 when the
		// profile is omitted. Example: "install a b" gives profile "default", action "install" and
		// arguments [a, b]; "prod revert" gives profile "prod", action "revert" and arguments [].
		int commanLineIndex = 2;

		if (ACTIONS.containsKey(args[0])) {
			profileName = "default";
			actionName = args[0];
			commanLineIndex = 1;
		} else {
			profileName = args[0];
			actionName = args[1];
		}

		String[] commandLineArguments = new String[args.length -
												   commanLineIndex];
		System.arraycopy(
			args, commanLineIndex, commandLineArguments, 0,
			commandLineArguments.length);

		int state = 0;
		try {
			Configuration.load(profileName);
			// Only auto-discovery and version may run on an unconfigured profile; the error for
			// the others points the user to auto-discovery.
			if (!Configuration.isConfigured() &&
				!actionName.equals("auto-discovery") &&
				!actionName.equals("version")) {
				_log.error(
					"The '" + profileName + "' profile has " +
					"not been configured. Please run " +
					Configuration.getCommandName() + " with " +
					"'auto-discovery' command for automatic " +
					"configuration.");
				state = 1;
			} else {
				state = _invoke(actionName, profileName, commandLineArguments);
			}
		}
		catch (ParameterException pe) {
			_log.error("Unknown action: '" + actionName + "'. Please " +
				"run with 'usage' argument for details.");
			state = 1;
		}
		catch (RequirementsException re) {
			_log.error("Please download the necessary patch(es).");
			state = 1;
		}
		catch (Exception e) {
			_log.error("Error: " + e.getMessage());
			_log.debug("Patching tool stopped because of an exception", e);
			state = 1;
		}

		 if (state == 0) {
			if (!actionName.equals("version") &&
				_log.isDebugEnabled()) {
				_log.debug("The '" + actionName + "' command has been " +
						   "executed successfully.");
			}
		 } else {
			 if (_log.isDebugEnabled()) {
				_log.debug("The '" + actionName + "' command has failed.");
			}
		 }

		System.exit(state);
	}

	/**
	 * Creates a fresh action instance for each call through its no-argument constructor and
	 * returns its run result, which main uses as the exit status; the usage call passes null for
	 * both profile and arguments.
	 */
	private static int _invoke(
		String name, String profileName, String[] commandLineArguments)
		throws Exception {

		Class<? extends PatchingAction> patchingActionClass =
	              ACTIONS.get(name);
		if (patchingActionClass == null) {
			throw new ParameterException();
		}
        PatchingAction action =
	              patchingActionClass.newInstance();
		return action.run(profileName, commandLineArguments);
	}

	private static Logger _log = Logger.getLogger(Patcher.class);

}
