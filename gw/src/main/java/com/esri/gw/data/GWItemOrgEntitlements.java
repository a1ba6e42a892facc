package com.esri.gw.data;

import com.esri.gw.util.json.JSONObject;

/**
 * The entitlements an organization holds for an item, as their JSON; the
 * optional <code>maxUsers</code> bounds the users they cover.
 */
public class GWItemOrgEntitlements {

	public static final String MAX_USERS = "maxUsers";

	private final JSONObject json;

	private GWItemOrgEntitlements(final JSONObject json) {
		this.json = json;
	}

	public static GWItemOrgEntitlements fromJson(final JSONObject json) {
		if (json == null) {
			throw new IllegalArgumentException("No entitlements");
		}
		// Copies the JSON through its text, so later changes to the caller's object do not reach
		// these entitlements.
		return new GWItemOrgEntitlements(new JSONObject(json.toString()));
	}

	/** The number of users the entitlements cover, or -1 when they set no bound. */
	public int getMaxUsers() {
		return json.optInt(MAX_USERS, -1);
	}

	public JSONObject toJson() {
		// Answers a copy too, so callers cannot change the held JSON.
		return new JSONObject(json.toString());
	}
}
