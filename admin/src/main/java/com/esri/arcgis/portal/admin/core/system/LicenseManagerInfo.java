package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.json.JSONSerializable;

/**
 * Where the portal finds its license manager (host and port) as a JSON object.
 */
public class LicenseManagerInfo extends JSONObject implements JSONSerializable {

	public LicenseManagerInfo(String json) {
		// The string is parsed as given. Unlike IndexerInfo, null or blank input has no "{}"
		// fallback.
		super(json);
	}

	public static LicenseManagerInfo fromJSONString(String json) {
		return new LicenseManagerInfo(json);
	}

	@Override
	public JSONObject toJSON() {
		// Returns the object itself, so later puts on it show up in the serialized form.
		return this;
	}
}
