package com.esri.arcgis.portal.admin.core.security;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.json.JSONSerializable;

/**
 * The settings of the tokens the portal issues, as a JSON object.
 */
public class TokenConfig extends JSONObject implements JSONSerializable {

	public TokenConfig(String json) {
		super(json);
	}

	/**
	 * Answers this object itself, not a copy; its content already is the JSON.
	 */
	@Override
	public JSONObject toJSON() {
		return this;
	}
}
