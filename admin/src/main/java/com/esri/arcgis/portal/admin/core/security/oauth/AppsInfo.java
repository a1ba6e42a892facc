package com.esri.arcgis.portal.admin.core.security.oauth;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * What the portal knows of a registered OAuth app (its client id, item id and so on).
 */
public class AppsInfo extends JSONObject {

	/**
	 * The text must hold a JSON object, as stored in the oauth-apps collection.
	 */
	public AppsInfo(String json) {
		super(json);
	}
}
