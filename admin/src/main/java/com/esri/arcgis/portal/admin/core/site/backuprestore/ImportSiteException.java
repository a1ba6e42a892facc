package com.esri.arcgis.portal.admin.core.site.backuprestore;

/**
 * Thrown when a site's configuration or content cannot be imported.
 */
public class ImportSiteException extends Exception {
	private static final long serialVersionUID = 1L;

	public ImportSiteException(String message, Throwable cause) {
		super(message, cause);
	}
}
