/*
 * Base of the command classes: subclasses implement run and use these helpers to read the patches
 * folder and open the product at the profile's war.path. The helpers read Configuration, so the
 * profile must be loaded before run is called.
 */
package com.liferay.tools.patching.actions;

import com.liferay.tools.patching.Patch;
import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.product.PortalProduct;
import com.liferay.tools.patching.product.Product;
import com.liferay.tools.patching.util.StringUtil;

import java.io.File;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * A command of the patching tool. Patcher creates each one by reflection.
 */
public abstract class PatchingAction {

	public abstract int run(String profileName, String[] commandLineArguments)
		throws Exception;

	/**
	 * Every "*.zip" of the patches folder, sorted by name.
	 */
	protected Patch[] getPatches() throws Exception {
		File[] archives = new File(
			Configuration.getProperty("patches.folder")).listFiles(
				(folder, name) -> name.endsWith(".zip"));

		// listFiles gives null when the patches folder does not exist, which is treated as an
		// empty folder.
		if (archives == null) {
			return new Patch[0];
		}

		// Sorting fixes the order that isInstalled compares and that install receives.
		Arrays.sort(archives);

		Patch[] patches = new Patch[archives.length];

		for (int i = 0; i < archives.length; i++) {
			patches[i] = new Patch(archives[i]);
		}

		return patches;
	}

	protected Product getProduct() throws Exception {
		return new PortalProduct(Configuration.getProperty("war.path"));
	}

	protected boolean isInstalled(Product product, Patch[] patches)
		throws Exception {

		// Compares the joined names. For example, folder patches p1 and p2 give "p1 p2", which
		// equals an installed list "p1 p2", while the same names in another order differ. An empty
		// folder with nothing installed gives "" on both sides and counts as installed.
		return StringUtil.merge(patches, " ").equals(
			StringUtil.merge(product.getInstalledPatches(), " "));
	}

	/**
	 * Prints the war path and the patches installed on it.
	 */
	protected void logServer(Product product) throws Exception {
		String[] installedPatches = product.getInstalledPatches();

		_log.info("War path: " + Configuration.getProperty("war.path"));

		if (installedPatches.length == 0) {
			_log.info("There are no installed patches.");
		} else {
			_log.info(
				"Installed patches: " +
					StringUtil.merge(installedPatches, " "));
		}
	}

	private static Logger _log = Logger.getLogger(PatchingAction.class);

}
