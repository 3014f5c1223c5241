/*
 * Opens the product, logs its war path and installed patches, then lists every archive of the
 * patches folder. Each entry shows its component, version, fixed issues and whether its name is in
 * the installed list, followed by its unmet requirements. The method always returns 0, since unmet
 * requirements are only reported here.
 */
package com.liferay.tools.patching.actions;

import com.liferay.tools.patching.Patch;
import com.liferay.tools.patching.PatchRequirement;
import com.liferay.tools.patching.product.Product;
import com.liferay.tools.patching.util.StringUtil;

import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Shows the server and each patch of the patches folder with its unmet requirements.
 */
public class InfoAction extends PatchingAction {

	public int run(String profileName, String[] commandLineArguments)
		throws Exception {

		Product product = getProduct();

		logServer(product);

		List<String> installedPatches = Arrays.asList(
			product.getInstalledPatches());
		Patch[] patches = getPatches();

		_log.info("Patches in the patches folder:");

		for (Patch patch : patches) {
			// This check comes first because getRequirements is null for an archive without a
			// manifest.
			if (patch.getStatus() != 0) {
				_log.info(
					"  " + patch.getName() + ": not a valid patch, it has " +
						"no manifest");

				continue;
			}

			String installed = "not installed";

			// Patches are matched by archive name, for example "p1", against the names the product
			// reports.
			if (installedPatches.contains(patch.getName())) {
				installed = "installed";
			}

			_log.info(
				"  " + patch.getName() + ": " + patch.getComponent() +
					" version " + patch.getVersion() + ", fixes [" +
						StringUtil.merge(patch.getFixedIssues(), ", ") +
							"], " + installed);

			for (PatchRequirement requirement : patch.getRequirements()) {
				// Each requirement is checked against the whole folder's patches, and a failure is
				// only logged.
				if (!requirement.checkRequirements(patches, patch)) {
					_log.info("    unmet requirement: " + requirement);
				}
			}
		}

		return 0;
	}

	private static Logger _log = Logger.getLogger(InfoAction.class);

}
