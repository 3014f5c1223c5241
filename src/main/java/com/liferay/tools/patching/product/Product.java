/*
 * Implemented by PortalProduct. getBackupArchiveRelativePath is the folder inside the war that
 * holds the backup zip, and getInstallationFolderInPatch is the archive folder whose files are
 * installed.
 */
package com.liferay.tools.patching.product;

import com.liferay.tools.patching.Patch;

/**
 * What the actions and BaseProduct call on the product being patched.
 */
public interface Product {

	public String getBackupArchiveRelativePath();

	public String getInstallationFolderInPatch();

	public String[] getInstalledPatches() throws Exception;

	public void install(Patch[] patches) throws Exception;

	public void revert() throws Exception;

}
