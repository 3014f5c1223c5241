/*
 * Checks every patch before touching the server: a patch without a manifest ends the run with 1.
 * Unmet requirements are all logged first, and then RequirementsException is thrown, so in both
 * cases the web application is left as it was. Only after that is the product opened. If the
 * installed list already equals the folder's, nothing is done; otherwise the previous patches are
 * reverted before the folder's patches are installed.
 */
package com.liferay.tools.patching.actions;

import com.liferay.tools.patching.Patch;
import com.liferay.tools.patching.PatchRequirement;
import com.liferay.tools.patching.RequirementsException;
import com.liferay.tools.patching.product.Product;
import com.liferay.tools.patching.util.StringUtil;

import org.apache.log4j.Logger;

/**
 * Installs the patches of the patches folder in place of the installed ones.
 */
public class InstallAction extends PatchingAction {

	public int run(String profileName, String[] commandLineArguments)
		throws Exception {

		Patch[] patches = getPatches();
		boolean requirementsMet = true;

		for (Patch patch : patches) {
			if (patch.getStatus() != 0) {
				_log.error(
					patch.getName() + " is not a valid patch: it has no " +
						"manifest.");

				return 1;
			}

			// All failures are gathered rather than stopping at the first, so every missing
			// requirement of every patch is logged in one run.
			for (PatchRequirement requirement : patch.getRequirements()) {
				if (!requirement.checkRequirements(patches, patch)) {
					_log.error(patch.getName() + ": " + requirement);
					requirementsMet = false;
				}
			}
		}

		if (!requirementsMet) {
			throw new RequirementsException();
		}

		Product product = getProduct();

		if (isInstalled(product, patches)) {
			_log.info(
				"The installed patches are the same as the patches " +
					"folder's. Nothing has been changed.");

			return 0;
		}

		// The installed set is always replaced as a whole: the previous patches are removed before
		// the new set goes in.
		if (product.getInstalledPatches().length > 0) {
			product.revert();
			_log.info(
				"Reverted: " +
					StringUtil.merge(product.getInstalledPatches(), " "));
		}

		product.install(patches);

		_log.info("Installed: " + StringUtil.merge(patches, " "));

		return 0;
	}

	private static Logger _log = Logger.getLogger(InstallAction.class);

}
