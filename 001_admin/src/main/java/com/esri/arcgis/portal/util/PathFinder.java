package com.esri.arcgis.portal.util;

import java.io.File;

/**
 * Finds the folders and files of the portal under its home folder,
 * which the system property <code>portal.home</code> names
 * (default: <code>portal-home</code> under the working folder).
 */
public class PathFinder {

	public static final String PORTAL_HOME_PROPERTY = "portal.home";

	public static String getPortalHomeDir() {
		return new File(System.getProperty(PORTAL_HOME_PROPERTY, System.getProperty("user.dir") + File.separator + "portal-home")).getAbsolutePath();
	}

	public static String getConfigDir() {
		return getPortalHomeDir() + File.separator + "etc";
	}

	public static String getTemplateDir() {
		return getPortalHomeDir() + File.separator + "templates";
	}

	public static String getWebAppsDir() {
		return getPortalHomeDir() + File.separator + "webapps" + File.separator;
	}

	public static String getGwConfigPropertiesFilePath() {
		return getConfigDir() + File.separator + "gw-config.properties";
	}

	public static String getGWConfigPortalXmlFilePath() {
		return getConfigDir() + File.separator + "gw-config-portal.xml";
	}

	public static String getTokenizedFilesDir(boolean create) {
		File dir = new File(getPortalHomeDir() + File.separator + "tokenized");
		if (create) {
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}
}
