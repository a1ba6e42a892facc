/*
 * Wraps the indexer's settings JSON object and reads and writes its state field, which reads as
 * STARTED when absent.
 */
package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.json.JSONSerializable;

/**
 * The indexer's settings and its state (started or stopped).
 */
public class IndexerInfo extends JSONObject implements JSONSerializable {
	public static final String STATE = "state";
	public static final String STARTED = "STARTED";
	public static final String STOPPED = "STOPPED";

	public IndexerInfo() {
		super();
	}

	public IndexerInfo(String json) {
		// Null or blank text parses as an empty object, so missing stored settings do not make
		// construction fail.
		super(json == null || json.trim().isEmpty() ? "{}" : json);
	}

	public String getState() {
		return optString(STATE, STARTED);
	}

	public void setState(String state) {
		put(STATE, state);
	}

	@Override
	public JSONObject toJSON() {
		return this;
	}
}
