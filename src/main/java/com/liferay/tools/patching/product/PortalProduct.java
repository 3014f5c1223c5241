/*
 * Applies and removes patches on the web application at war.path, with the file work done by
 * BaseProduct methods. Install works out the new files, backs up the files to be replaced, records
 * the new files, copies in the patch files and records the installed list. The backup has to
 * happen before the copy, or the originals would be lost.
 */
package com.liferay.tools.patching.product;

import com.liferay.tools.patching.Patch;

import de.schlichtherle.io.File;

import java.util.Map;
import java.util.Set;

/**
 * The portal web application at "war.path".
 */
public class PortalProduct extends BaseProduct {

	public PortalProduct(String warPath) throws Exception {
		_warPath = warPath;
		_pathTranslator = new PathTranslator(warPath);

		installedPatches = getInstalledPatches(warPath);
	}

	public String getBackupArchiveRelativePath() {
		return "WEB-INF";
	}

	public String getInstallationFolderInPatch() {
		return "war";
	}

	public String[] getInstalledPatches() {
		return installedPatches;
	}

	public void install(Patch[] patches) throws Exception {
		Set<String> newFiles = getNewFiles(_warPath);

		Map<String, File[]> filesToInstall = backupFiles(
			_warPath, patches, newFiles, _pathTranslator);

		updateNewFiles(_warPath, newFiles);
		installFiles(_warPath, filesToInstall);
		setInstalledPatches(_warPath, patches);

		// umount writes out the archive changes made through the archive-aware File.
		File.umount();
	}

	public void revert() throws Exception {
		revertFilesInFolder(
			_warPath,
			_warPath + "/" + getBackupArchiveRelativePath() +
				"/patching-backup.zip",
			_pathTranslator);

		// An empty array records that nothing is installed any more.
		setInstalledPatches(_warPath, new Patch[0]);
	}

	private PathTranslator _pathTranslator;
	private String _warPath;

}
