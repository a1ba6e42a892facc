package com.esri.gw;

/**
 * Response formats of the gateway's requests (the <code>f</code> parameter).
 */
public enum GWFormat {
	json, pjson, html;

	/** The format named by <code>value</code> (any case), or null when it names none. */
	public static GWFormat fromString(final String value) {
		// A null value matches no name, so it returns null.
		for (GWFormat format : values()) {
			if (format.name().equalsIgnoreCase(value)) {
				return format;
			}
		}
		return null;
	}
}
