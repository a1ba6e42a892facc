package com.esri.arcgis.portal.admin.core.security;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * The site's own key and password, generated when the site is set up; the portal machines share them.
 */
public class SiteConfig extends JSONObject {
	public static final String SITE_KEY = "siteKey";
	public static final String SITE_PASSWORD = "sitePassword";

	public SiteConfig(String json) {
		super(json);
	}

	/**
	 * Both values are stored as given. The site password also opens the portal keystore.
	 */
	public SiteConfig(String siteKey, String sitePassword) {
		super();
		put(SITE_KEY, siteKey);
		put(SITE_PASSWORD, sitePassword);
	}

	public String getSiteKey() {
		return optString(SITE_KEY, null);
	}

	public String getSitePassword() {
		return optString(SITE_PASSWORD, null);
	}
}
