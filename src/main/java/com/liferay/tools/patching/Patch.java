/*
 * Reads a patch archive through the archive-aware File from de.schlichtherle.io, which lets
 * entries inside the zip be opened as if it were a folder. The constructor takes the name from the
 * file name, loads the manifest and parses its requirements, and every getter then reads from that
 * loaded manifest. When the archive has no manifest, the constructor returns early with status 1
 * and no requirements, so callers must check getStatus before using the rest.
 */
package com.liferay.tools.patching;

import com.liferay.tools.patching.product.Product;

import de.schlichtherle.io.File;
import de.schlichtherle.io.FileInputStream;

import java.io.IOException;
import java.util.Properties;

/**
 * A patch archive: "manifest.properties" at its root, the files of the web application under
 * "war/", and ".properties" files at the root under their own paths.
 */
public class Patch {

	public Patch(java.io.File archive) throws IOException {
		_archive = new File(archive);

		// Only a trailing ".zip" is removed, so "p1.zip" gives "p1".
		_name = archive.getName().replaceFirst("\\.zip$", "");

		File manifestFile = getFile("manifest.properties");

		if (!manifestFile.exists()) {
			_status = 1;

			return;
		}

		FileInputStream fis = new FileInputStream(manifestFile);

		try {
			_manifest.load(fis);
		}
		finally {
			fis.close();
		}

		String[] requirements = _getList("requirements");

		_requirements = new PatchRequirement[requirements.length];

		for (int i = 0; i < requirements.length; i++) {
			_requirements[i] = new PatchRequirement(requirements[i]);
		}
	}

	public String getComponent() {
		return _manifest.getProperty("component", "").trim();
	}

	public File getFile(String path) {
		return new File(_archive, path);
	}

	public String[] getFiles(Product product) {
		return _getList("files");
	}

	public String[] getFixedIssues() {
		return _getList("fixed-issues");
	}

	public String getManifestId() {
		return _manifest.getProperty("id", "").trim();
	}

	public String getName() {
		return _name;
	}

	/**
	 * This is null when getStatus is 1, because the constructor returned before building it.
	 */
	public PatchRequirement[] getRequirements() {
		return _requirements;
	}

	/**
	 * 0 when the manifest was read, 1 when the archive has none.
	 */
	public int getStatus() {
		return _status;
	}

	/**
	 * If the version is missing or not numeric, this throws.
	 */
	public int getVersion() {
		return Integer.parseInt(_manifest.getProperty("version").trim());
	}

	public String toString() {
		return _name;
	}

	private String[] _getList(String key) {
		String value = _manifest.getProperty(key, "").trim();

		// Splitting "" would give one empty element, so an absent or blank key yields zero
		// elements instead. "ISSUE-1 , ISSUE-2" gives two elements.
		if (value.length() == 0) {
			return new String[0];
		}

		return value.split("\\s*,\\s*");
	}

	private File _archive;
	private Properties _manifest = new Properties();
	private String _name;
	private PatchRequirement[] _requirements;
	private int _status;

}
