package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.json.JSONSerializable;

/**
 * The portal's system properties (its URLs, the web context and the like) as one JSON object.
 */
public class SystemProperties extends JSONObject implements JSONSerializable {

	public SystemProperties() {
		super();
	}

	public SystemProperties(String json) {
		// A null or blank string yields an empty object instead of a parse failure.
		super(json == null || json.trim().isEmpty() ? "{}" : json);
	}

	@Override
	public JSONObject toJSON() {
		return this;
	}
}
