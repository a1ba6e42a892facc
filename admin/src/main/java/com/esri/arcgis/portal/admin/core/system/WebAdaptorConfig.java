package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.json.JSONSerializable;

/**
 * The configuration that all web adaptors of the portal share, among it the key they use to talk to the portal.
 */
public class WebAdaptorConfig extends JSONObject implements JSONSerializable {
	public static final String SHARED_KEY = "sharedKey";

	public WebAdaptorConfig() {
		super();
	}

	public WebAdaptorConfig(String json) {
		super(json);
	}

	public static WebAdaptorConfig fromJSONString(String json) {
		return new WebAdaptorConfig(json);
	}

	/**
	 * Null when the key was never set.
	 */
	public String getSharedKey() {
		return optString(SHARED_KEY, null);
	}

	public void setSharedKey(String sharedKey) {
		put(SHARED_KEY, sharedKey);
	}

	/**
	 * Returns the object itself, so changes made to the result change this config.
	 */
	@Override
	public JSONObject toJSON() {
		return this;
	}
}
