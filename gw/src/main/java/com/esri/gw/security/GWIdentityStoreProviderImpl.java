package com.esri.gw.security;

import com.esri.arcgis.discovery.admin.security.IdentityStoreConfig;
import com.esri.arcgis.portal.admin.core.security.SecurityConfig;
import com.esri.arcgis.portal.admin.core.site.SiteManager;

/**
 * Provides the gateway with the portal's identity stores. {@link #init()} reads
 * the user and group stores of the portal's security config (SiteManager) and
 * keeps them; both are null while the site is not initialized.
 */
public class GWIdentityStoreProviderImpl {

	private IdentityStoreConfig userStoreConfig;
	private IdentityStoreConfig groupStoreConfig;

	public synchronized void init() {
		// Gathered in locals and assigned together at the end, so readers never see one store from
		// this init and one from an earlier one, and an init on an uninitialized site clears both.
		IdentityStoreConfig userStore = null;
		IdentityStoreConfig groupStore = null;
		final SiteManager siteManager = SiteManager.getInstance();
		if (siteManager.isSiteInitialized()) {
			// A site without a security config leaves both stores null, as before initialization.
			final SecurityConfig config = siteManager.getSiteSecurityManager().getSecurityConfig();
			if (config != null) {
				userStore = config.getUserStoreConfig();
				groupStore = config.getGroupStoreConfig();
			}
		}
		userStoreConfig = userStore;
		groupStoreConfig = groupStore;
	}

	public synchronized IdentityStoreConfig getUserStoreConfig() {
		return userStoreConfig;
	}

	public synchronized IdentityStoreConfig getGroupStoreConfig() {
		return groupStoreConfig;
	}
}
