package com.esri.gw.util;

/**
 * String helpers of the gateway.
 */
public class GWStringUtil {

	/** True for null, empty or blank text. */
	public static boolean isEmpty(final String value) {
		// trim removes only characters up to U+0020, so text of non-breaking spaces is not empty.
		return value == null || value.trim().isEmpty();
	}
}
