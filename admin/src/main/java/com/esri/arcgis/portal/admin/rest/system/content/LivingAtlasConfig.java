/*
 * Stores the enabled flag as a JSON object that is also its own serialized form, so toJSON returns
 * this same object and any setEnabled call shows up in it.
 */
package com.esri.arcgis.portal.admin.rest.system.content;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.json.JSONSerializable;

/**
 * Whether the portal's Living Atlas content is enabled.
 */
public class LivingAtlasConfig extends JSONObject implements JSONSerializable {
	public static final String ENABLED = "enabled";

	public LivingAtlasConfig() {
		super();
	}

	public LivingAtlasConfig(String json) {
		super(json);
	}

	public boolean isEnabled() {
		// With the false default, a config that has no enabled key reads as disabled.
		return optBoolean(ENABLED, false);
	}

	public void setEnabled(boolean enabled) {
		put(ENABLED, enabled);
	}

	@Override
	public JSONObject toJSON() {
		return this;
	}
}
