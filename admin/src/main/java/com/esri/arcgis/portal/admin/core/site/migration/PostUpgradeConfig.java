package com.esri.arcgis.portal.admin.core.site.migration;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * What remains to be done after an upgrade, such as upgrading the Living Atlas content.
 */
public class PostUpgradeConfig extends JSONObject {
	public static final String UPGRADE_LIVING_ATLAS = "upgradeLivingAtlasEnabled";

	public PostUpgradeConfig() {
		super();
	}

	public PostUpgradeConfig(String json) {
		super(json);
	}

	/** A new configuration with the defaults (nothing to do). */
	public static PostUpgradeConfig getInstance() {
		return new PostUpgradeConfig();
	}

	public boolean isUpgradeLivingAtlasEnabled() {
		return optBoolean(UPGRADE_LIVING_ATLAS, false);
	}

	public PostUpgradeConfig updateUpgradeLivingAtlasEnabled(boolean enabled) {
		put(UPGRADE_LIVING_ATLAS, enabled);
		return this;
	}
}
