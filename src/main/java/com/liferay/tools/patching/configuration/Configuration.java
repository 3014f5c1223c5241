/*
 * Keeps the loaded profile in one static Properties that all actions share. load must run before
 * getProperty, which otherwise returns null for every key. save writes a profile file but does not
 * reload it.
 */
package com.liferay.tools.patching.configuration;

import com.liferay.tools.patching.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Holds the profile, "<profile>.properties" in the working folder.
 */
public class Configuration {

	public static String getCommandName() {
		return "java -jar target/patching-tool.jar";
	}

	public static String getProperty(String key) {
		return _properties.getProperty(key);
	}

	public static boolean isConfigured() {
		// Only war.path decides whether the tool counts as configured.
		return _properties.getProperty("war.path") != null;
	}

	public static void load(String profileName) throws IOException {
		// The Properties is replaced before the existence check, so a missing profile leaves it
		// empty and isConfigured false.
		_properties = new Properties();

		File profileFile = _getProfileFile(profileName);

		if (!profileFile.exists()) {
			return;
		}

		FileInputStream fis = new FileInputStream(profileFile);

		try {
			_properties.load(fis);
		}
		finally {
			fis.close();
		}
	}

	public static void save(String profileName, String content)
		throws IOException {

		FileUtil.write(_getProfileFile(profileName), content, false, false);
	}

	private static File _getProfileFile(String profileName) {
		// The path is relative, so profile "default" resolves to default.properties in the working
		// folder.
		return new File(profileName + ".properties");
	}

	private static Properties _properties = new Properties();

}
