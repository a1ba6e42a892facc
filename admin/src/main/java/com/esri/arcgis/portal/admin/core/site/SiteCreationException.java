package com.esri.arcgis.portal.admin.core.site;

/**
 * Thrown when an operation needs the portal site but the site is not set up (or could not be).
 * Unchecked: resources that only declare URISyntaxException call {@link SiteManager#assertSiteConfigured()}.
 */
public class SiteCreationException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public SiteCreationException(String message) {
		super(message);
	}

	/**
	 * The cause may be null: assertSiteConfigured passes the setup failure only if there was one.
	 */
	public SiteCreationException(String message, Throwable cause) {
		super(message, cause);
	}
}
