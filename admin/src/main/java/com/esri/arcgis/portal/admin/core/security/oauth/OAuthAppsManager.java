package com.esri.arcgis.portal.admin.core.security.oauth;

import com.esri.arcgis.portal.admin.core.store.ConfigStore;
import com.esri.arcgis.portal.admin.core.store.FileConfigStore;

/**
 * The OAuth apps registered with the portal, kept in the configuration store's oauth-apps collection keyed by app id.
 */
public class OAuthAppsManager {
	public static final String OAUTH_APPS = "oauth-apps";

	private final ConfigStore configStore;

	public OAuthAppsManager(ConfigStore configStore) {
		this.configStore = configStore;
	}

	/** The app's info, or null if no such app is registered; the owner is not checked when null. */
	public AppsInfo queryAppsInfo(String appId, String owner) {
		// Entries are read through FileConfigStore's collections; with any other store every app
		// looks unregistered.
		if (!(configStore instanceof FileConfigStore))
			return null;
		String text = ((FileConfigStore) configStore).getEntry(OAUTH_APPS, appId);
		if (text == null)
			return null;
		AppsInfo info = new AppsInfo(text);
		// A given owner must equal the stored one; an entry without an owner then never matches.
		return owner == null || owner.equals(info.optString("owner", null)) ? info : null;
	}
}
