/*
 * Removes the installed patches through the product and logs them. With none installed, it only
 * says so and changes nothing. It returns 0 in both cases.
 */
package com.liferay.tools.patching.actions;

import com.liferay.tools.patching.product.Product;
import com.liferay.tools.patching.util.StringUtil;

import org.apache.log4j.Logger;

public class RevertAction extends PatchingAction {

	public int run(String profileName, String[] commandLineArguments)
		throws Exception {

		Product product = getProduct();

		if (product.getInstalledPatches().length == 0) {
			_log.info("There are no installed patches to revert.");

			return 0;
		}

		product.revert();

		_log.info(
			"Reverted: " +
				StringUtil.merge(product.getInstalledPatches(), " "));

		return 0;
	}

	private static Logger _log = Logger.getLogger(RevertAction.class);

}
