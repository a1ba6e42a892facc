package com.esri.arcgis.portal.util;

import java.io.File;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * A properties file that keeps its values as written (no list splitting at commas)
 * and may not exist yet: it is then empty, and {@link #save()} creates it.
 */
public class EnhancedProperties extends PropertiesConfiguration {

	public EnhancedProperties(String fileName) throws ConfigurationException {
		super();
		// Must be set before load; after that, "a,b" stays one value instead of a list.
		setDelimiterParsingDisabled(true);
		setFile(new File(fileName));
		// A missing file leaves the configuration empty and is not an error.
		if (getFile().exists()) {
			load();
		}
	}
}
