package com.esri.arcgis.portal.admin.core.site;

import java.util.Arrays;
import java.util.List;

/**
 * Thrown when a request to the portal or to a server it talks to is refused as bad (wrong credentials, say);
 * carries the details the other side gave.
 */
public class BadRequestException extends Exception {
	private static final long serialVersionUID = 1L;
	private final String[] details;

	public BadRequestException(String message, Throwable cause, String[] details) {
		super(message, cause);
		// A null array becomes empty, so getDetails never answers null.
		this.details = details == null ? new String[0] : details;
	}

	public List<String> getDetails() {
		// A fixed-size list over the array: add and remove throw.
		return Arrays.asList(details);
	}
}
