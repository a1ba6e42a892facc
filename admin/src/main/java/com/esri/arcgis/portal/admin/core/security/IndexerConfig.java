package com.esri.arcgis.portal.admin.core.security;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * The settings of the index service, as a JSON object.
 */
public class IndexerConfig extends JSONObject {

	public IndexerConfig(String json) {
		super(json);
	}
}
