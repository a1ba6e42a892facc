package com.esri.arcgis.portal.util;

import java.util.Locale;

/**
 * String helpers.
 */
public class StringUtil {

	public enum NormalizationType {
		LOWER, UPPER
	}

	/** The string in the given case (locale independent); null stays null. */
	public static String normalize(String value, NormalizationType type) {
		if (value == null) {
			return null;
		}
		// Locale.ENGLISH keeps the result the same under any default locale, e.g. "TITLE" becomes
		// "title" even under a Turkish default. Any type but UPPER lowercases.
		return type == NormalizationType.UPPER ? value.toUpperCase(Locale.ENGLISH) : value.toLowerCase(Locale.ENGLISH);
	}
}
