/*
 * Logs the war path and the installed patches, then says whether they match the patches folder,
 * comparing the joined name lists. It returns 0 whether or not they match, so the exit code does
 * not reveal a difference.
 */
package com.liferay.tools.patching.actions;

import com.liferay.tools.patching.product.Product;

import org.apache.log4j.Logger;

public class ServerStatusAction extends PatchingAction {

	public int run(String profileName, String[] commandLineArguments)
		throws Exception {

		Product product = getProduct();

		logServer(product);

		if (isInstalled(product, getPatches())) {
			_log.info(
				"The installed patches are the same as the patches " +
					"folder's.");
		} else {
			_log.info(
				"The installed patches differ from the patches folder's. " +
					"Please run install.");
		}

		return 0;
	}

	private static Logger _log = Logger.getLogger(ServerStatusAction.class);

}
