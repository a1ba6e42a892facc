package com.esri.gw.content;

import com.esri.arcgis.portal.admin.core.security.oauth.AppsInfo;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.system.LicensedAppsProperties;
import com.esri.gw.data.GWItemOrgEntitlements;
import com.esri.gw.data.GWItemProvision;
import com.esri.gw.data.GWListingResource;
import com.esri.gw.data.GWRegisteredApp;
import com.esri.gw.data.GWUser;
import com.esri.gw.db.GWDatabase;
import com.esri.gw.pro.GWProConfig;
import com.esri.gw.security.comm.GWSignatureVerifier;
import com.esri.gw.util.json.JSONObject;

import java.security.GeneralSecurityException;
import java.util.List;

/**
 * The gateway's content: the proxy URLs it hands out, the registered apps (the
 * portal's licensed apps, found through its OAuth apps by item id), and the
 * provisions of items and organization entitlements, which it keeps in its
 * {@link GWDatabase} (in memory: this repository has no item database).
 * Entitlements' signatures are verified with the {@link GWProConfig}'s verifier;
 * without one they are refused.
 */
public class GWContent {

	public static final String ITEM_ID = "itemId";

	/**
	 * These are volatile, so a URL set by one thread is seen by later readers without the lock.
	 */
	private volatile String proxyServerBaseUrl;
	private volatile String proxyServerBaseUrlHttps;
	/**
	 * Starts as an empty in-memory database; setDatabase swaps it for every later call.
	 */
	private GWDatabase database = new GWDatabase();
	private GWProConfig proConfig;

	/** The listing of the item (the portal has no listings of its own: the item). */
	public GWListingResource getListingByItemId(final String itemId) {
		// Null and empty ids are refused here, so a listing made through this method always
		// carries an item id.
		if (itemId == null || itemId.isEmpty()) {
			throw new IllegalArgumentException("No item id");
		}
		return new GWListingResource(itemId);
	}

	/** Provisions the listed item to the provision's purchaser account; refused if it is provisioned already. */
	public synchronized void provisionPurchase(final GWListingResource listing, final GWUser user,
			final GWItemProvision provision) {
		if (listing == null || provision == null || user == null) {
			throw new IllegalArgumentException("A listing, a user and a provision are needed");
		}
		final String itemId = listing.getItem().getId();
		// The check and the put run under this object's lock. Of two concurrent provisions of one
		// item to one account, only the first is stored.
		if (database.getItemProvision(itemId, provision.getPurchaserAccountId()) != null) {
			throw new IllegalStateException("The item " + itemId + " is already provisioned to the account "
					+ provision.getPurchaserAccountId());
		}
		// Provisions are keyed by item id and purchaser account id, so the item id must be set
		// before the put.
		provision.setProvisionedItemId(itemId);
		database.putItemProvision(provision);
	}

	/** The licensed app whose OAuth app is registered for the item, or null. */
	public GWRegisteredApp getRegisteredApp(final String itemId) {
		final SiteManager siteManager = SiteManager.getInstance();
		// Before the site is initialized there is no OAuth apps manager to ask.
		if (itemId == null || !siteManager.isSiteInitialized()) {
			return null;
		}
		// The first licensed app whose OAuth app names this item wins. Later matches are not
		// looked at.
		for (Object appId : LicensedAppsProperties.getLicensedAppInfos().keySet()) {
			final AppsInfo info = siteManager.getSiteSecurityManager().getOAuthAppsManager()
					.queryAppsInfo((String) appId, null);
			// With the null default, an app without an item id never matches.
			if (info != null && itemId.equals(info.optString(ITEM_ID, null))) {
				return new GWRegisteredApp((String) appId, itemId);
			}
		}
		return null;
	}

	/** Verifies the signature of the app's entitlements; throws if there is no verifier or it does not match. */
	public void provisionOrgEntitlementsVerifySignature(final GWRegisteredApp app, final String signature,
			final String entitlements) throws GeneralSecurityException {
		if (app == null || signature == null || entitlements == null) {
			throw new IllegalArgumentException("An app, a signature and entitlements are needed");
		}
		// Without a configuration nothing can be verified, so the entitlements are refused rather
		// than accepted.
		if (proConfig == null) {
			throw new GeneralSecurityException("No signature verifier is configured");
		}
		final GWSignatureVerifier verifier = proConfig.getOrgEntitlementsSignatureVerifier(app.getAppId());
		if (verifier == null) {
			throw new GeneralSecurityException("No signature verifier for the app " + app.getAppId());
		}
		if (!verifier.verify(entitlements, signature)) {
			throw new GeneralSecurityException("The signature of the entitlements of the app " + app.getAppId()
					+ " is not valid");
		}
	}

	/** The item's provision to the purchaser account, or null. */
	public GWItemProvision getItemProvision(final String itemId, final String purchaserAccountId) {
		return database.getItemProvision(itemId, purchaserAccountId);
	}

	/** Adds the organization's entitlements to the item's provision and answers it. */
	public synchronized GWItemProvision provisionOrgEntitlements(final GWListingResource listing,
			final GWItemOrgEntitlements orgEntitlements, final GWItemProvision provision) {
		if (listing == null || orgEntitlements == null || provision == null) {
			throw new IllegalArgumentException("The item is not provisioned");
		}
		// The put replaces any provision already stored for this item and purchaser account.
		provision.setProvisionedItemId(listing.getItem().getId());
		provision.setOrgEntitlements(orgEntitlements);
		database.putItemProvision(provision);
		return provision;
	}

	/**
	 * Whether the item is provisioned to the purchaser account and the account
	 * has no more users than the entitlements cover (their maxUsers, if set).
	 */
	public boolean validateOrgEntitlementCounts(final String itemId, final String purchaserAccountId,
			final String orgEntitlements) {
		// An item not provisioned to the account never validates, whatever the entitlements say.
		if (database.getItemProvision(itemId, purchaserAccountId) == null) {
			return false;
		}
		// A missing maxUsers gives -1, meaning no bound. A maxUsers of 0 allows no users.
		final int maxUsers = GWItemOrgEntitlements.fromJson(new JSONObject(orgEntitlements)).getMaxUsers();
		// All of the account's users in one page: start 0, at most Integer.MAX_VALUE, with no
		// other filter.
		final List<GWUser> users = database.getAccountUsers(purchaserAccountId, 0, Integer.MAX_VALUE, null, true,
				null, null, null, null, null, null, null, null);
		// For example, maxUsers 5 passes with 5 users and fails with 6. Any negative maxUsers
		// passes every count.
		return maxUsers < 0 || users.size() <= maxUsers;
	}

	public String getProxyServerBaseUrl() {
		return proxyServerBaseUrl;
	}

	public void setProxyServerBaseUrl(final String proxyServerBaseUrl) {
		this.proxyServerBaseUrl = proxyServerBaseUrl;
	}

	public String getProxyServerBaseUrlHttps() {
		return proxyServerBaseUrlHttps;
	}

	public void setProxyServerBaseUrlHttps(final String proxyServerBaseUrlHttps) {
		this.proxyServerBaseUrlHttps = proxyServerBaseUrlHttps;
	}

	public GWDatabase getDatabase() {
		return database;
	}

	public void setDatabase(final GWDatabase database) {
		this.database = database;
	}

	public GWProConfig getProConfig() {
		return proConfig;
	}

	public void setProConfig(final GWProConfig proConfig) {
		this.proConfig = proConfig;
	}
}
