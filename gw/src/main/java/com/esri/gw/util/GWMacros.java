package com.esri.gw.util;

import com.esri.commons.web.rest.HttpException;
import com.esri.gw.GWFormat;

import java.util.Arrays;

import javax.servlet.http.HttpServletResponse;

/**
 * Checks shared by the gateway's operations.
 */
public class GWMacros {

	/**
	 * Throws an {@link HttpException} with the code 400 (bad request) when
	 * <code>format</code> is not one of <code>allowed</code>.
	 */
	public static void throwInvalidFormatHE(final GWFormat format, final GWFormat[] allowed) {
		// A null format or a null list is refused like any unlisted format.
		if (format != null && allowed != null && Arrays.asList(allowed).contains(format)) {
			return;
		}
		// For a null list the detail reads "Allowed formats: null".
		throw new HttpException(HttpServletResponse.SC_BAD_REQUEST, "Invalid format '" + format + "'", null,
				new String[] { "Allowed formats: " + Arrays.toString(allowed) });
	}
}
