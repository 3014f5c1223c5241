/*
 * Shared file handling for products. Before patch files are copied in, each existing portal file
 * is backed up into a patching-backup.zip archive under the base path, and files the patch adds
 * are listed in new_files.list inside that archive. Reverting copies archive entries back over
 * portal files, deletes the listed new files and then removes the archive. PathTranslator maps
 * patcher-relative paths to portal paths throughout. Properties files are appended to rather than
 * replaced, and the header is written once per portal file per JVM. The installed patch list is
 * kept as a space-separated text file.
 */
package com.liferay.tools.patching.product;

import com.liferay.tools.patching.Patch;
import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.constants.PatcherConstants;
import com.liferay.tools.patching.constants.StringPool;
import com.liferay.tools.patching.util.FileUtil;
import com.liferay.tools.patching.util.StringUtil;

import de.schlichtherle.io.File;
import de.schlichtherle.io.FileInputStream;
import de.schlichtherle.io.FileOutputStream;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * <p>
 * This is the root of all products.
 * </p>
 *
 */
public abstract class BaseProduct implements Product {

	public static final String INSTALLED_PATCHES_FILE_NAME =
		"/patching-installed-patches.txt";

	/**
	 * Order matters: entries are copied back while the archive is mounted, update/umount then
	 * commit and release it, new files are deleted, and only then is the archive removed. The
	 * finally block releases the archive even when reverting throws. The archive's absolute path
	 * is passed as the prefix, so revertFiles computes paths relative to the archive root.
	 */
	public void revertFilesInFolder(
			String basePath, String backupArchive, PathTranslator translator)
		throws Exception {
		try {
			if (_log.isDebugEnabled()) {
				_log.debug(" Reverting folder: '" + basePath + "'");
			}

			File backupArchiveFile = new File(backupArchive);

			if (backupArchiveFile.exists()) {
				revertFiles(
					backupArchiveFile.getAbsolutePath(), backupArchiveFile,
					translator);

				File.update();
				File.umount();
				removeNewFiles(basePath, translator);
				backupArchiveFile.deleteAll();
			} else {
				if (_log.isDebugEnabled()) {
					_log.debug("There are no backup files.");
				}
			}
		} finally {
			File.update();
			File.umount();

		}
	}

	/**
	 * _propertiesWithHeader is static and keyed by absolute path, so a second patch touching the
	 * same properties file in this JVM gets no second header.
	 */
	protected void appendPropertiesHeader(File portalFile, StringBuffer sb) {
		if (_propertiesWithHeader.contains(portalFile.getAbsolutePath())) {
			return;
		}

		sb.append(
			"##" + StringPool.LINE_SEPARATOR +
			"## Property changes applied by patching tool" +
			StringPool.LINE_SEPARATOR +
			"##" + StringPool.LINE_SEPARATOR +
			StringPool.LINE_SEPARATOR);

		_propertiesWithHeader.add(portalFile.getAbsolutePath());
	}

	protected void appendPropertiesFile(
		File patchedFile, File portalFile, String filename)
		throws IOException {

		// Slashes become dots so the temp name is flat, e.g.
		// "WEB-INF/classes/portal-ext.properties" becomes "WEB-INF.classes.portal-ext.properties"
		// in the system temp directory.
		String filenameForTemp = filename.replace("/", ".");

		File tempFile = new File(
			PatcherConstants.SYSTEM_TMP_DIR, filenameForTemp);

		patchedFile.copyTo(tempFile);

		String propertyFileInPatchContents = FileUtil.read(tempFile);

		// An unreadable or empty patch file still appends two line separators and, the first time,
		// the header.
		if (propertyFileInPatchContents == null) {
			propertyFileInPatchContents = "";
		}

		StringBuffer stringToAppend = new StringBuffer();

		stringToAppend.append(
			StringPool.LINE_SEPARATOR + StringPool.LINE_SEPARATOR);
		appendPropertiesHeader(portalFile, stringToAppend);
		stringToAppend.append(propertyFileInPatchContents);

		// The same temp file is reused. It first held the patch contents for reading. It now holds
		// a copy of the portal file, which receives the built text and is then copied back.
		portalFile.copyTo(tempFile);

		FileUtil.write(tempFile, stringToAppend.toString(), false, true);

		portalFile.copyFrom(tempFile);
	}

	/**
	 * For each patch and each of its files, resolves the portal target and backs it up if it
	 * exists, otherwise records it in newFiles. Its map of [patched file, portal file] pairs has
	 * the shape installFiles reads. Properties entries are keyed "filename#manifestId", e.g.
	 * "portal-ext.properties#12", so each patch contributes its own append. Other files are keyed
	 * by filename alone, so a later patch in the array replaces an earlier one's entry.
	 */
	protected Map<String, File[]> backupFiles(
			String basePath, Patch []patches, Set<String> newFiles,
			PathTranslator pathTranslator)
		throws Exception {

		Map<String, File[]> filesToInstall = new HashMap<String, File[]>();

		File basePathFile = new File(basePath);
		String canonicalBasePath = basePathFile.getCanonicalPath();

		for (Patch patch : patches) {
			if (_log.isDebugEnabled()) {
				_log.debug("Backuping files related to patch '" +
						   patch.getName() + "'.");

				_log.debug(" Backup folder: '" + basePath + "'");
			}

			for (String filename : patch.getFiles(this)) {
				File portalFile = new File(
					pathTranslator.patcherToPortal(filename));

				File patchedFile = null;

				if (isHookableFile(filename)) {
					File hookPortalFile = FileUtil.getPortalJspBackupFile(
						portalFile);

					// When a hook has replaced the file and its original was kept, the original
					// becomes the target, and the warning shows the path relative to the canonical
					// base path when it lies under it.
					if (hookPortalFile.exists()) {
						String hookedFileName = portalFile.getCanonicalPath();

						if (hookedFileName.startsWith(canonicalBasePath)) {
							hookedFileName = hookedFileName.substring(
								canonicalBasePath.length() + 1);
						}

						portalFile = hookPortalFile;
						_log.warn("WARNING: the file " + hookedFileName + " was changed" +
							" by a hook. Only the original version of " +
							"the file will be overridden. Please " +
							"merge the changes to your custom " +
							"development.");
					}
				}

				// Properties files are looked up at their plain path inside the patch; all others
				// sit under getInstallationFolderInPatch().
				if (filename.endsWith(".properties")) {
					patchedFile = patch.getFile(filename);
				} else {
					patchedFile = patch.getFile(getInstallationFolderInPatch() +
						"/" + filename);
				}

				if (portalFile.exists()) {
					backupFile(basePath, portalFile, filename);
				} else {
					newFiles.add(filename);
				}

				if (filename.endsWith(".properties")) {
					filesToInstall.put(
						filename + "#" + patch.getManifestId(),
						new File[] { patchedFile, portalFile });
				} else {
					filesToInstall.put(
						filename, new File[] { patchedFile, portalFile });
				}

				_log.debug(
					"  " + filename + " " + "has been saved.");
			}
		}

		return filesToInstall;
	}

	/**
	 * The path runs through patching-backup.zip as if it were a folder. An existing entry is never
	 * overwritten, so the first backup, taken before any patch, survives repeated installs.
	 */
	protected void backupFile(String basePath, File portalFile, String filename) {
		StringBuffer backupFileName = new StringBuffer();

		backupFileName.append(basePath);

		backupFileName.append("/");
		backupFileName.append(getBackupArchiveRelativePath());

		backupFileName.append("/");
		backupFileName.append("patching-backup.zip");

		backupFileName.append("/");
		backupFileName.append(filename);

		File backupFile = new File(backupFileName.toString());

		if (!backupFile.exists()) {
			backupFile.getParentFile().mkdirs();
			backupFile.copyFrom(portalFile);
		}
	}

	protected void installFiles(
			String basePath, Map<String, File[]> filesToInstall)
		throws Exception{

		if (_log.isDebugEnabled()) {
			_log.debug("Installing files in " +
				Configuration.getProperty("patching.mode") + " mode.");
			_log.debug("Install folder: '" + basePath + "'.");
		}

		for (Map.Entry<String, File[]> fileData :
				filesToInstall.entrySet()) {

			String filename = fileData.getKey();
			// Removes the "#manifestId" suffix added by backupFiles; lastIndexOf keeps any earlier
			// '#' in the name.
			if (filename.contains(".properties#")) {
				filename = filename.substring(
					0, filename.lastIndexOf('#'));
			}

			File patchedFile = fileData.getValue()[0];
			File portalFile = fileData.getValue()[1];

			if (!portalFile.getParentFile().exists()) {
				portalFile.getParentFile().mkdirs();
			}

			// Non-properties files are replaced whole; properties are appended. HashMap order is
			// unspecified, so the order of appends from several patches is not fixed.
			if (!filename.endsWith(".properties")) {
				portalFile.copyFrom(patchedFile);
			} else {
				appendPropertiesFile(patchedFile, portalFile, filename);
			}

			_log.debug(
				"  " + filename + " has " + "been overridden.");
		}
	}

	protected static String[] getInstalledPatches(String path)
		throws Exception {

		String[] installedPatches = new String[0];

		File installedPatchesFile = new File(
			path + INSTALLED_PATCHES_FILE_NAME);

		String installedPatchesValue =
			FileUtil.read(installedPatchesFile);

		// Splitting on a single space means "a  b" yields ["a", "", "b"]; a null or empty read
		// yields an empty array.
		if ((installedPatchesValue != null) &&
			(installedPatchesValue.length() > 0)) {

			installedPatches = installedPatchesValue.split(" ");
		}

		return installedPatches;
	}

	/**
	 * Reads new_files.list from inside the backup archive, one trimmed path per line. It returns
	 * an empty set when the list does not exist, and a blank line adds an empty string.
	 */
	protected Set<String> getNewFiles(String rootPath)
		throws Exception {

		File newFilesFile = getNewFilesFile(rootPath);
		Set<String> newFiles = new HashSet<String>();

		if (!newFilesFile.exists()) {
			return newFiles;
		}

		FileInputStream fis = null;
		BufferedReader br = null;
		InputStreamReader isr = null;

		try {
			fis = new FileInputStream(newFilesFile);
			isr = new InputStreamReader(fis);
			br = new BufferedReader(isr);
			String line = null;

			while ((line = br.readLine()) != null) {
				line = line.trim();
				newFiles.add(line);
			}
		}
		finally {
			if (br != null) {
				br.close();
			}

			if (isr != null) {
				isr.close();
			}

			if (fis != null) {
				fis.close();
			}
		}

		return newFiles;
	}

	protected File getNewFilesFile(String rootPath) {
		StringBuffer newFilesFileName = new StringBuffer();

		newFilesFileName.append(rootPath);

		newFilesFileName.append("/");
		newFilesFileName.append(getBackupArchiveRelativePath());

		newFilesFileName.append("/");
		newFilesFileName.append("patching-backup.zip");

		newFilesFileName.append("/");
		newFilesFileName.append(NEW_FILES_FILE);

		return new File(newFilesFileName.toString());
	}

	protected boolean isHookableFile(String filePath) {
		// Files inside a WEB-INF folder are not treated as hookable.

		if (filePath.contains("/WEB-INF/")) {
			return false;
		}

		return true;
	}

	/**
	 * Arrays.binarySearch needs REVERSION_EXCLUDED_FILES sorted. It keeps new_files.list from
	 * being copied back into the portal.
	 */
	protected boolean isRevertionIncluded(String fileRelativePath) {
		return Arrays.binarySearch(
			REVERSION_EXCLUDED_FILES, fileRelativePath) < 0;
	}

	protected void removeNewFiles(String basePath, PathTranslator translator)
		throws Exception{

		Set<String> newFiles = getNewFiles(basePath);
		for (String fileName : newFiles) {
			File portalFile = new File(translator.patcherToPortal(fileName));
			if (portalFile.exists()) {
				portalFile.delete();
				_log.debug("  " + portalFile.getAbsolutePath() +
						   " has been deleted.");
			}
		}
	}

	/**
	 * Walks the backup archive recursively. Each file's path relative to the archive root comes
	 * from its Unix-normalised absolute path minus the prefix and one separator, e.g.
	 * ".../patching-backup.zip/html/a.jsp" gives "html/a.jsp".
	 */
	protected void revertFiles(
			String folderPrefix, File folder, PathTranslator translator)
		throws Exception{

		if (folder.listFiles() == null) {
			_log.debug("There was a problem with the folder: " +
					   folder.getCanonicalPath());
			return;
		}

		for (java.io.File child : folder.listFiles()) {
			File backupedFile = new File(child);

			if (backupedFile.isFile()) {
				String fileAbsolutePath = StringUtil.pathNormalizeToUnix(
					backupedFile.getAbsolutePath());

				String fileRelativePath = fileAbsolutePath.substring(
					folderPrefix.length() + 1);

				File portalFile = null;
				boolean hookedFile = false;

				if (!isHookableFile(fileRelativePath)) {

					portalFile = new File(
						translator.patcherToPortal(fileRelativePath));
				} else {
					// A file replaced by a hook keeps its original under a
					// ".portal" name. If that file exists, it is reverted
					// instead of the hooked one.

					String fileExtension =
						FileUtil.getExtension(fileRelativePath);

					String portalJspName = fileRelativePath.replaceFirst(
						fileExtension + "$", ".portal" + fileExtension);

					portalFile = new File(
						translator.patcherToPortal(portalJspName));

					if (portalFile.exists()) {
						hookedFile = true;
					} else {
						portalFile = new File(
							translator.patcherToPortal(fileRelativePath));
					}
				}

				if (isRevertionIncluded(fileRelativePath)) {
					// A non-writable target throws and stops the walk; files already copied stay
					// reverted.
					if (!portalFile.canWrite()) {
						throw new IOException(
							"There's no write premission for the following file: " +
							portalFile.getCanonicalPath());
					}

					portalFile.copyFrom(backupedFile);

					if (!hookedFile) {
						_log.debug(
							"  " + fileRelativePath + " has been reverted.");
					} else {
						_log.debug("  Only 'portal' file has been reverted for " +
								   fileRelativePath +
								   ", because it had been replaced by a " +
								   " hook. To avoid this message, " +
								   "please read the " +
								   "documentation.");
					}
				}
			} else {
				revertFiles(folderPrefix, backupedFile, translator);
			}
		}
	}

	protected void setInstalledPatches(String path, Patch [] patches)
		throws Exception {

		// Written with single spaces, the format getInstalledPatches splits.
		String installedPatchesValue = StringUtil.merge(patches, " ");

		File installedPatchesFile = new File(
			path + INSTALLED_PATCHES_FILE_NAME);

		FileUtil.write(installedPatchesFile, installedPatchesValue, true, false);
	}

	protected void updateNewFiles(String basePath, Set<String> newFiles)
		throws Exception {

		File newFilesFile = getNewFilesFile(basePath);

		FileOutputStream fos = null;

		try {
			fos = new FileOutputStream(newFilesFile);

			for (String fileName : newFiles) {
				// Uses the platform line separator and default charset; getNewFiles trims each
				// line, so a trailing carriage return is dropped when it reads the list.
				fos.write(fileName.getBytes());
				fos.write(StringPool.LINE_SEPARATOR.getBytes());
			}
		}
		finally {
			if (fos != null) {
				fos.close();
			}
		}
	}

	/**
	 * Must stay sorted for the binary search in isRevertionIncluded.
	 */
	protected static final String [] REVERSION_EXCLUDED_FILES = new String[] {
		"new_files.list"
	};
	protected static final String NEW_FILES_FILE = "new_files.list";
	protected String buildNumber;
	protected String[] installedPatches;

	private static Set<String> _propertiesWithHeader = new HashSet<String>();
	private static Logger _log = Logger.getLogger(BaseProduct.class);

}
