/*
 * Holds one federated server as a JSON object, with keys for its id, name, URLs, hosted flag,
 * type, role and function; this object itself is what ServerFederationManager stores and reads
 * back under the server's id.
 */
package com.esri.arcgis.portal.admin.core.federation;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.json.JSONSerializable;

/**
 * An ArcGIS Server federated with the portal: its id, URLs, role and function (no credentials).
 */
public class Server extends JSONObject implements JSONSerializable {
	public static final String ID = "id";
	public static final String NAME = "name";
	public static final String URL = "url";
	public static final String ADMIN_URL = "adminUrl";
	public static final String IS_HOSTED = "isHosted";
	public static final String SERVER_TYPE = "serverType";
	public static final String SERVER_ROLE = "serverRole";
	public static final String SERVER_FUNCTION = "serverFunction";

	public Server(String json) {
		super(json);
	}

	/**
	 * A newly federated server starts as not hosted, of type ArcGIS, with the role
	 * FEDERATED_SERVER and an empty function.
	 */
	public Server(String id, String name, String url, String adminUrl) {
		super();
		put(ID, id);
		put(NAME, name);
		put(URL, url);
		put(ADMIN_URL, adminUrl);
		put(IS_HOSTED, false);
		put(SERVER_TYPE, "ArcGIS");
		put(SERVER_ROLE, ServerRole.FEDERATED_SERVER.toString());
		put(SERVER_FUNCTION, "");
	}

	public String getId() {
		return optString(ID, null);
	}

	public String getUrl() {
		return optString(URL, null);
	}

	public String getAdminUrl() {
		return optString(ADMIN_URL, null);
	}

	public boolean isHosted() {
		return optBoolean(IS_HOSTED, false);
	}

	public void setHosted(boolean hosted) {
		put(IS_HOSTED, hosted);
	}

	/**
	 * A missing role reads as FEDERATED_SERVER; a stored name that is not a ServerRole constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	public ServerRole getServerRole() {
		return ServerRole.valueOf(optString(SERVER_ROLE, ServerRole.FEDERATED_SERVER.name()));
	}

	public void setServerRole(ServerRole role) {
		put(SERVER_ROLE, role.toString());
	}

	public String getServerFunction() {
		return optString(SERVER_FUNCTION, "");
	}

	public void setServerFunction(String serverFunction) {
		put(SERVER_FUNCTION, serverFunction == null ? "" : serverFunction);
	}

	/**
	 * Returns this object itself, so changes to the returned JSON change the server.
	 */
	@Override
	public JSONObject toJSON() {
		return this;
	}
}
