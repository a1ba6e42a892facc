/*
 * Holds a web adaptor as a JSON object keyed by the constants below, with typed access to its id,
 * URL, description and ports; the URL is stored under webAdaptorURL.
 */
package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.json.JSONSerializable;

/**
 * A web adaptor registered with the portal: its id, URL, machine and ports.
 */
public class WebAdaptor extends JSONObject implements JSONSerializable {
	public static final String ID = "id";
	public static final String URL = "webAdaptorURL";
	public static final String MACHINE_NAME = "machineName";
	public static final String MACHINE_IP = "machineIP";
	public static final String DESCRIPTION = "description";
	public static final String HTTP_PORT = "httpPort";
	public static final String HTTPS_PORT = "httpsPort";

	public WebAdaptor(String json) {
		super(json);
	}

	public WebAdaptor(String url, String machineName, String machineIP) {
		super();
		putOpt(URL, url);
		putOpt(MACHINE_NAME, machineName);
		putOpt(MACHINE_IP, machineIP);
	}

	/**
	 * Builds on the three-argument constructor, then adds the id, the description (null becomes
	 * empty) and both ports. The ports are always written because they are ints.
	 */
	public WebAdaptor(String id, String machineName, String machineIP, String description, String url, int httpPort, int httpsPort) {
		this(url, machineName, machineIP);
		putOpt(ID, id);
		setDescription(description);
		setHttpPort(httpPort);
		setHttpsPort(httpsPort);
	}

	public String getId() {
		// Returns null until an id is set; SystemManager's registration assigns one.
		return optString(ID, null);
	}

	public void setId(String id) {
		put(ID, id);
	}

	public String getUrl() {
		// Registration requires this to be non-blank and compares it with the stored adaptors'
		// URLs ignoring case.
		return optString(URL, null);
	}

	public void setDescription(String description) {
		// A null description is stored as an empty string.
		put(DESCRIPTION, description == null ? "" : description);
	}

	public void setHttpPort(int httpPort) {
		put(HTTP_PORT, httpPort);
	}

	public void setHttpsPort(int httpsPort) {
		put(HTTPS_PORT, httpsPort);
	}

	@Override
	public JSONObject toJSON() {
		return this;
	}
}
