package com.esri.arcgis.portal.admin.rest.log;

import com.esri.commons.web.rest.HttpException;

/**
 * Helpers for the log operations' parameters.
 */
public class LogResource {

	/** A time parameter in milliseconds since the epoch; null when blank, an HttpException when not a number. */
	public static Long getValidatedTime(String value, String name) {
		if (value == null || value.trim().isEmpty())
			return null;
		try {
			// Surrounding spaces are ignored, so " 42 " gives 42L; decimals, or values beyond the
			// long range such as 9223372036854775808, end in a 400.
			return Long.valueOf(value.trim());
		} catch (NumberFormatException e) {
			throw new HttpException(400, "Invalid value '" + value + "' for the parameter " + name + ": a time in milliseconds is expected.", e, null);
		}
	}
}
