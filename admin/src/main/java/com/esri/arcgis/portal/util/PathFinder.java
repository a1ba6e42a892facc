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
		// The property wins when set, even if relative; getAbsolutePath resolves it against the
		// working folder, so callers always get an absolute path with no trailing separator.
		return new File(System.getProperty(PORTAL_HOME_PROPERTY, System.getProperty("user.dir") + File.separator + "portal-home")).getAbsolutePath();
	}

	public static String getConfigDir() {
		return getPortalHomeDir() + File.separator + "etc";
	}

	public static String getTemplateDir() {
		return getPortalHomeDir() + File.separator + "templates";
	}

	/**
	 * The folder that holds the web apps (ends with a separator): system property <code>portal.webapps</code>,
	 * default the admin module's <code>src/main</code>, where its web app folder <code>webapp</code> lies,
	 * under the working folder when that is the admin module (its tests, <code>mvn jetty:run</code> there), else
	 * under the working folder's admin folder (a run from the project's root).
	 */
	public static String getWebAppsDir() {
		String dir = System.getProperty("portal.webapps");
		if (dir == null) {
			File module = new File(System.getProperty("user.dir"));
			// A src/main/webapp folder marks the working folder as the admin module; from the
			// project root, e.g. /work/proj, the result is /work/proj/admin/src/main.
			if (!new File(module, "src" + File.separator + "main" + File.separator + "webapp").isDirectory()) {
				module = new File(module, "admin");
			}
			dir = new File(module, "src" + File.separator + "main").getPath();
		}
		// The trailing separator lets callers append a web app folder name directly.
		return new File(dir).getAbsolutePath() + File.separator;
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
			// Parent folders are created too; an existing folder is left as it is.
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}
}
