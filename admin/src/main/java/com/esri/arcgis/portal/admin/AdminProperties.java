package com.esri.arcgis.portal.admin;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The settings of the portal administration that ship with it: the class path resource
 * <code>admin.properties</code>, read once.
 */
public class AdminProperties {
	public static final String RESOURCE = "/admin.properties";
	/**
	 * Read while the class initializes. An IllegalStateException from load then surfaces as
	 * ExceptionInInitializerError, and the class stays unusable for the rest of the run.
	 */
	private static final Properties properties = load(RESOURCE);

	/** The value of the key; null for a key the file does not have (or null). */
	public static String get(String key) {
		return key == null ? null : properties.getProperty(key);
	}

	/** Reads a class path properties resource of the admin; empty when it is not there. */
	public static Properties load(String resource) {
		Properties props = new Properties();
		// The leading slash in RESOURCE makes the lookup start at the class path root, not at this
		// package.
		InputStream is = AdminProperties.class.getResourceAsStream(resource);
		if (is != null) {
			try {
				props.load(is);
			} catch (IOException e) {
				throw new IllegalStateException("Cannot read " + resource, e);
			} finally {
				try {
					// A failed close is ignored because the properties have already been read in
					// full.
					is.close();
				} catch (IOException ignored) {
				}
			}
		}
		return props;
	}
}
