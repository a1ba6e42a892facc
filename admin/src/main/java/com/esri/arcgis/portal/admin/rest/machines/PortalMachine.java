package com.esri.arcgis.portal.admin.rest.machines;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.json.JSONSerializable;

/**
 * A machine of the portal site, known by its name and the base URL of its portal.
 */
public class PortalMachine extends JSONObject implements JSONSerializable {
	public static final String MACHINE_NAME = "machineName";
	public static final String BASE_URL = "baseUrl";

	public PortalMachine(String json) {
		super(json);
	}

	public PortalMachine(String machineName, String baseUrl) {
		super();
		put(MACHINE_NAME, machineName);
		put(BASE_URL, baseUrl);
	}

	public String getMachineName() {
		// Null when the key is absent, as for machines built from JSON that lacks it.
		return optString(MACHINE_NAME, null);
	}

	public String getBaseUrl() {
		return optString(BASE_URL, null);
	}

	@Override
	public JSONObject toJSON() {
		// Returns this same instance, so changes made to the returned JSON change the machine.
		return this;
	}
}
