/*
 * Keeps the two identity stores as nested JSON objects under fixed keys and every other top-level
 * key as a security property. getProperties and setProperties read and replace only those other
 * keys, so the stores and the properties can be changed apart.
 */
package com.esri.arcgis.portal.admin.core.security;

import com.esri.arcgis.discovery.admin.security.IdentityStoreConfig;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.json.JSONSerializable;

import java.util.ArrayList;

/**
 * The portal's security configuration: the user and group identity stores and, beside them,
 * the security properties (flags such as disableServicesDirectory).
 */
public class SecurityConfig extends JSONObject implements JSONSerializable {
	public static final String USER_STORE_CONFIG = "userStoreConfig";
	public static final String GROUP_STORE_CONFIG = "groupStoreConfig";

	public SecurityConfig(String json) {
		super(json);
	}

	public SecurityConfig(IdentityStoreConfig userStoreConfig, IdentityStoreConfig groupStoreConfig) {
		super();
		setUserStoreConfig(userStoreConfig);
		setGroupStoreConfig(groupStoreConfig);
	}

	public IdentityStoreConfig getUserStoreConfig() {
		// The nested object is turned back into an IdentityStoreConfig from its JSON text; a
		// missing key gives null.
		return has(USER_STORE_CONFIG) ? IdentityStoreConfig.fromJSONString(get(USER_STORE_CONFIG).toString()) : null;
	}

	public void setUserStoreConfig(IdentityStoreConfig config) {
		// The config is stored as a JSON object parsed from its toString text, so that text has to
		// be valid JSON.
		putOpt(USER_STORE_CONFIG, config == null ? null : new JSONObject(config.toString()));
	}

	public IdentityStoreConfig getGroupStoreConfig() {
		return has(GROUP_STORE_CONFIG) ? IdentityStoreConfig.fromJSONString(get(GROUP_STORE_CONFIG).toString()) : null;
	}

	public void setGroupStoreConfig(IdentityStoreConfig config) {
		putOpt(GROUP_STORE_CONFIG, config == null ? null : new JSONObject(config.toString()));
	}

	/** The security properties: every key but the two identity stores. */
	public JSONObject getProperties() {
		// For example, with userStoreConfig, groupStoreConfig and disableServicesDirectory set,
		// only disableServicesDirectory is returned.
		JSONObject properties = new JSONObject();
		for (String key : keySet()) {
			if (!USER_STORE_CONFIG.equals(key) && !GROUP_STORE_CONFIG.equals(key))
				properties.put(key, get(key));
		}
		return properties;
	}

	/** Replaces the security properties with the given ones; the identity stores stay. */
	public void setProperties(JSONObject properties) {
		// Loops over a copy of the key set because the loop removes keys from this object.
		for (String key : new ArrayList<String>(keySet())) {
			if (!USER_STORE_CONFIG.equals(key) && !GROUP_STORE_CONFIG.equals(key))
				remove(key);
		}
		// Given keys named like the two stores are skipped, so the stores cannot be replaced this
		// way.
		for (String key : properties.keySet()) {
			if (!USER_STORE_CONFIG.equals(key) && !GROUP_STORE_CONFIG.equals(key))
				put(key, properties.get(key));
		}
	}

	@Override
	public JSONObject toJSON() {
		return this;
	}
}
