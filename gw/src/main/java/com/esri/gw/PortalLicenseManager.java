/*
 * Enforces the portal's per-level user limits and applies organization entitlements that are
 * stored with a due time. A daily timer task started by init walks the licensed apps. For each one
 * it provisions the app's listing for an account admin, verifies the entitlement signature and
 * records the org entitlements, then writes back the list without the entries it applied. The
 * check methods read the current LicenseInfo from LicenseUtil and compare user levels against its
 * per-level features. The database and content collaborators must be set before init's task runs
 * or before any method that uses them is called.
 */
package com.esri.gw;

import com.esri.arcgis.portal.admin.core.security.oauth.AppsInfo;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.system.EntitlementsInfo;
import com.esri.arcgis.portal.admin.core.system.LicenseInfo;
import com.esri.arcgis.portal.admin.core.system.LicenseManagerInfo;
import com.esri.arcgis.portal.admin.core.system.LicenseUtil;
import com.esri.arcgis.portal.admin.core.system.LicensedAppsProperties;
import com.esri.arcgis.portal.admin.core.system.SystemManager;
import com.esri.arcgis.portal.util.FileUtil;
import com.esri.arcgis.portal.util.StreamUtil;
import com.esri.gw.content.GWContent;
import com.esri.gw.data.GWItemOrgEntitlementSignature;
import com.esri.gw.data.GWItemOrgEntitlements;
import com.esri.gw.data.GWItemProvision;
import com.esri.gw.data.GWListingResource;
import com.esri.gw.data.GWRegisteredApp;
import com.esri.gw.data.GWUser;
import com.esri.gw.data.GWUserLevel;
import com.esri.gw.data.GWUserRole;
import com.esri.gw.db.GWDatabase;
import com.esri.gw.logging.GWLogCode;
import com.esri.gw.logging.Level;
import com.esri.gw.logging.PortalLogger;
import com.esri.gw.security.AsyncExecutor;
import com.esri.gw.util.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class PortalLicenseManager implements GWLicenseManager {
	/**
	 * Scheduled by init once a day. Every failure inside run is caught, so no throwable leaves the
	 * task.
	 */
	private class EntitlementsRefreshTask extends TimerTask {

		@Override
		public void run() {
			try {
				PortalLogger.debug(taskStrings[25]);

				// Until the site is initialized there is no system manager state to read, so the
				// whole run is skipped.
				if (!SiteManager.getInstance().isSiteInitialized()) {
					PortalLogger.debug(taskStrings[23]);
					return;
				}

				Map<?, ?> licensedApps = LicensedAppsProperties
						.getLicensedAppInfos();

				// Each app is handled in its own try. A failure for one app is logged at SEVERE
				// with its key, and the remaining apps are still processed.
				for (Map.Entry<?, ?> entry : licensedApps.entrySet()) {
					try {
						applyScheduledEntitlements((String) entry.getKey());
					} catch (Throwable t) {
						PortalLogger.log(Level.SEVERE,
								GWLogCode.FAILED_TO_APPLY_SCHEDULED_ENTITLEMENTS
										.params(new Object[] { taskStrings[26]
												+ entry.getKey()
												+ taskStrings[24]
												+ t.getLocalizedMessage() }));
					}
				}
			} catch (Throwable t) {
				PortalLogger.debug(t);
			}
		}

		/**
		 * Reads the stored entitlement list for lpId and applies each entry that is due. For each
		 * one it provisions the listing, verifies the signature, records the org entitlements and
		 * confirms a provision exists. If any step throws, the method exits before the write-back,
		 * so entries applied earlier in this run stay in the stored list.
		 */
		private void applyScheduledEntitlements(String lpId) throws Exception {
			SystemManager systemManager = SiteManager.getInstance()
					.getSystemManager();

			EntitlementsInfo entitlementsInfo = systemManager
					.getEntitlements(lpId);

			if (entitlementsInfo == null) PortalLogger.debug(taskStrings[1]);

			List<com.esri.arcgis.discovery.json.JSONObject> entitlementList = entitlementsInfo
					.getEntitlements();

			if (entitlementList == null) PortalLogger.debug(taskStrings[8]);

			List<Integer> removeIndices = new ArrayList<Integer>();

			// Entries without the marker key in their nested object are not scheduled entries and
			// are left untouched.
			for (int i = 0; i < entitlementList.size(); i++) {
				com.esri.arcgis.discovery.json.JSONObject entitlementJson = entitlementList
						.get(i).getJSONObject(taskStrings[3]);

				if (!entitlementJson.has(taskStrings[9])) {
					continue;
				}

				long expMillis = entitlementJson.getLong(taskStrings[12]);

				// Only entitlements due within the next ten minutes are applied
				if (System.currentTimeMillis() + TEN_MINUTES_MILLIS < expMillis) {
					continue;
				}

				PortalLogger.debug(taskStrings[10] + entitlementJson);

				// The signature comes from the outer entry, but it is later checked against the
				// text of the nested entitlement object.
				String signature = entitlementList.get(i).getString(
						taskStrings[7]);

				// The app's item id comes from its OAuth app info. If the app is not registered,
				// the entry cannot be tied to a listing and this app's run stops.
				AppsInfo oauthAppInfo = SiteManager.getInstance()
						.getSiteSecurityManager().getOAuthAppsManager()
						.queryAppsInfo(lpId, null);

				if (oauthAppInfo == null) throw new Exception(
							taskStrings[0] + lpId + taskStrings[13]);
				String itemId = oauthAppInfo.getString(taskStrings[4]);

				GWItemProvision itemProvision = new GWItemProvision();
				itemProvision.setAccountId(taskStrings[20]);
				itemProvision.setPurchaserAccountId(taskStrings[5]);
				itemProvision.setProvisionedItemId(itemId);

				GWListingResource listing = content
						.getListingByItemId(itemId);
				GWUser user = findAccountAdmin();
				PortalLogger.debug(taskStrings[16] + itemId);
				// A provisioning failure whose lowercased message contains the marker from the
				// task table is only logged. The entry then continues to the entitlement steps.
				// Any other failure aborts this app's run.
				try {
					content.provisionPurchase(listing, user, itemProvision);
				} catch (Exception e) {
					if ((e.getLocalizedMessage() != null)
							&& (e.getLocalizedMessage()
									.toLowerCase()
									.contains(taskStrings[15]))) {
						PortalLogger.debug(taskStrings[19] + itemId
								+ taskStrings[17]);
					} else {
						throw e;
					}
				}

				GWRegisteredApp app = content.getRegisteredApp(itemId);
				PortalLogger.debug(taskStrings[21] + app.getItemId());
				// Runs before the entitlements are recorded, so a signature check that throws
				// leaves the entry unapplied and still stored.
				content.provisionOrgEntitlementsVerifySignature(app, signature,
						entitlementJson.toString());
				PortalLogger.debug(taskStrings[11]);

				GWItemProvision provision = content.getItemProvision(listing
						.getItem().getId(), taskStrings[22]);
				GWItemOrgEntitlements orgEntitlements = GWItemOrgEntitlements
						.fromJson(new JSONObject(entitlementJson.toString()));
				// The nested entitlement JSON is copied into this package's JSONObject by a string
				// round trip before it is parsed.
				GWItemProvision oep = content.provisionOrgEntitlements(listing,
						orgEntitlements, provision);

				if (oep == null)
					throw new Exception(taskStrings[14]);

				GWItemProvision ops = content.getItemProvision(listing
						.getItem().getId(), taskStrings[6]);

				if (ops == null)
					throw new Exception(taskStrings[2]);

				PortalLogger.log(Level.INFO, GWLogCode.ENTITLEMENTS_EFFECTIVE_WERE_SUCCESSFULLY_APPLIED.params(new Object[] { new Date(expMillis).toString() }));

				// The index is recorded only after every step above has succeeded, so the list
				// shrinks only by fully applied entries.
				removeIndices.add(i);
			}

			// Remove from the highest index down so earlier removals don't shift later ones
			for (int n = removeIndices.size() - 1; n >= 0; n--) {
				// intValue makes this the index-based remove, not remove of an Integer object,
				// which would match by value.
				entitlementList.remove(removeIndices.get(n).intValue());
			}

			// The list is written back only when at least one entry was applied.
			if (removeIndices.size() > 0) {
				PortalLogger.debug(taskStrings[18] + entitlementList);
				systemManager.putEntitlements(lpId, entitlementList);
			}
		}
	}
    
	private static final long DAY_MILLIS = 86400000L;
	private static final long TEN_MINUTES_MILLIS = 600000L;

	/**
	 * Caches the signing key after its first successful read.
	 */
	private byte[] privateKey = null;
	/**
	 * Holds the key bytes from the most recent read.
	 */
	private byte[] publicKey = null;

	/**
	 * Once set it is returned on every later call. It stays null until the site is initialized and
	 * the system manager returns info.
	 */
	private JSONObject licenseManagerInfoJson = null;

	private long lastUpdate = -1l;

	protected boolean entitlementsSchedulerEnabled = true; 

	protected GWDatabase database;
	protected GWContent content;

	private volatile boolean running;

	private AsyncExecutor executor = new AsyncExecutor(1);

	public PortalLicenseManager() { 
	}

	/**
	 * Starts the daily entitlements task when enabled. The first run is today at 23:55 and later
	 * runs are 24 hours apart. Started at 10:00, the delay is 835 minutes, which is the value the
	 * debug line logs.
	 */
	public void init() {
		try {
			if (entitlementsSchedulerEnabled) {
				PortalLogger.debug(strings[15]);

				// First run today at 23:55, then once a day
				Calendar calendar = new GregorianCalendar();
				calendar.set(calendar.get(Calendar.YEAR),
						calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DAY_OF_MONTH), 23, 55, 0);

				long delay = calendar.getTimeInMillis()
						- System.currentTimeMillis();
				long period = DAY_MILLIS;

				executor.scheduleAtFixedRate(new EntitlementsRefreshTask(),
						delay, period, TimeUnit.MILLISECONDS);

				PortalLogger.debug(strings[13]
						+ (delay/1000/60) + strings[12] + 24L + strings[14]);
			}
		} catch (Exception e) {
			// A scheduling failure is logged instead of thrown, so startup continues without the
			// task.
			PortalLogger.log(Level.SEVERE,
					GWLogCode.ENTITLEMENTS_SCHEDULER_CANNOT_BE_CONFIGURED
							.params(new Object[] { e.getLocalizedMessage() }));
		}
	}

	public boolean isLicenseValid() {
		return LicenseUtil.isLicensed();
	}

	/**
	 * An account with no level is checked as LEVEL2. The result is whether the license has room
	 * for one more user at that level, and a refusal logs the account's name and email.
	 */
	public boolean canCreateNewAccount(GWUser account) {
		if (account == null) return false;
		boolean licensed = false;

		LicenseInfo licenseInfo = LicenseUtil.getLicenseInfo();
		GWUserLevel level = account.getLevel();
		level = level == null ? GWUserLevel.LEVEL2 : level;

		if (licenseInfo == null) return false;

		switch (level) {
		case LEVEL1:
			licensed = licenseInfo.canAddUser(LicenseInfo.LicenseLevel.LEVEL1);
			break;
		case LEVEL2:
			licensed = licenseInfo.canAddUser(LicenseInfo.LicenseLevel.LEVEL2);
			break;
		}
		if (licensed) return true;
		PortalLogger.log(
				Level.SEVERE,
				GWLogCode.FAILED_TO_REGISTER_ACCOUNT_EXCEEDED_LICENSE
						.params(new Object[] { (account != null) ? account.getFullName() : "",
								(account != null) ? account.getEmail() : "" }));
		return false;
	}

	/**
	 * Account admins may always sign in, whatever the license says. Anyone else needs a license
	 * with at least one feature, and every feature must report enough license at its level.
	 */
	public boolean canAccountLogin(GWUser account) {
		if (account == null) return false;
		if ((account != null) && account.getRole() != null
				&& account.getRole().equals(GWUserRole.account_admin)) {
			return true;
		}
		LicenseInfo licenseInfo = LicenseUtil.getLicenseInfo();
		if (licenseInfo == null) return false;
		List<LicenseInfo.Feature> features = licenseInfo.getFeatures();

		if ((features == null) || (features.size() == 0)) return false;
		for (LicenseInfo.Feature feature : features) {
			if ((feature == null) || !licenseInfo.hasEnoughLicense(feature.getLevel())) {
				PortalLogger.log(
						Level.SEVERE,
						GWLogCode.FAILED_TO_SIGN_IN_MEMBER_EXCEEDED_LICENSE
								.params(new Object[] { feature.getLevel().getName() }));
				return false;
			}
		}
		return true;
	}

	/**
	 * Converts the system manager's license manager info into this package's JSONObject and caches
	 * it. Returns null when an exception occurs or when no info is available.
	 */
	public JSONObject getLicenseManagerInfo() {
		try {
			if (licenseManagerInfoJson != null) return licenseManagerInfoJson;

			if (SiteManager.getInstance().isSiteInitialized()) {
				LicenseManagerInfo licenseManagerInfo = SiteManager
						.getInstance().getSystemManager()
						.getLicenseManagerInfo();

				if (licenseManagerInfo != null)
					licenseManagerInfoJson = new JSONObject(licenseManagerInfo
							.toJSON().toString());
			}

			return licenseManagerInfoJson;
		} catch (Exception e) {
			PortalLogger.debug(strings[8] + e.getLocalizedMessage());
		}
		return null;
	}

	/**
	 * Maps each of the two known lpIds to a key resource path. Any other id throws, and the caller
	 * turns that into null.
	 */
	private String resourcePathFor(String lpId) throws Exception {
		if (lpId.equals(strings[5])) {
			return strings[6];
		}

		if (lpId.equals(strings[3])) {
			return strings[4];
		}
		throw new Exception(strings[7]);
	}

	/**
	 * Reads the resource on every call, with no cache check. Returns null when lpId is unknown or
	 * the resource cannot be opened.
	 */
	@Override
	public byte[] getPublicKeyForEntitlementsSignatureVerification(String lpId) {
		try {
			String keyFileName = resourcePathFor(lpId);
			InputStream is = FileUtil.getFileResourceAsStream(
					this.getClass(), keyFileName);

			if (is == null)
				throw new FileNotFoundException(strings[10]);

			if (is != null)
				publicKey = StreamUtil.readBytesFromStream(is);

			return publicKey;
		} catch (Exception e) {
			PortalLogger.debug(strings[11] + e.getLocalizedMessage());
		}
		return null;
	}

	/**
	 * Returns the cached key after the first successful read. Returns null when the resource
	 * cannot be found.
	 */
	@Override
	public byte[] getPrivateKeyForSigningLicenses() {
		try {
			if (privateKey != null) return privateKey;

			InputStream is = FileUtil.getFileResourceAsStream(
					this.getClass(), strings[2]);

			if (is == null)
				throw new FileNotFoundException(strings[1]);

			if (is != null)
				privateKey = StreamUtil.readBytesFromStream(is);

			return privateKey;
		} catch (Exception e) {
			PortalLogger.debug(strings[0] + e.getLocalizedMessage());
		}
		return null;
	}

	/**
	 * Loads the stored entitlement text and signature for the app's item and purchaser. It
	 * verifies them, then checks the counts against the entitlement text. Any exception along the
	 * way yields false.
	 */
	public boolean isOrgEntitlementsValid(GWRegisteredApp app,
			String purchaserAccountId) {
		try {
			GWItemOrgEntitlementSignature itemOrgEntitlementSignature = database
					.getItemOrgEntitlementsSignature(app.getItemId(),
							purchaserAccountId);
			String orgEntitlements = itemOrgEntitlementSignature
					.getEntitlementString();
			String signature = itemOrgEntitlementSignature.getSignature();
			content.provisionOrgEntitlementsVerifySignature(app, signature,
					orgEntitlements);
			return content.validateOrgEntitlementCounts(app.getItemId(),
					purchaserAccountId, orgEntitlements);
		} catch (Exception e) {
			PortalLogger.debug(strings[9] + e.getLocalizedMessage());
		}
		return false;
	}

	/**
	 * Takes the first user returned for the account_admin role at LEVEL2. An empty result throws a
	 * RuntimeException, which in the refresh task aborts that app's run.
	 */
	private GWUser findAccountAdmin() {
		List<GWUser> users = database.getAccountUsers(
				strings[16],
				0,
				1,
				strings[17],
				false,
				null,
				null,
				null,
				null,
				GWUserRole.account_admin,
				GWUserLevel.LEVEL2,
				null,
				null);

		if (users.size() == 0)
			throw new RuntimeException(strings[18]);
		return users.get(0);
	}

	public GWDatabase getDatabase() {
		return database;
	}

	public void setDatabase(GWDatabase database) {
		this.database = database;
	}

	public GWContent getContent() {
		return content;
	}

	public void setContent(GWContent content) {
		this.content = content;
	}

	public boolean isEntitlementsSchedulerEnabled() {
		return entitlementsSchedulerEnabled;
	}

	public void setEntitlementsSchedulerEnabled(
			boolean entitlementsSchedulerEnabled) {
		this.entitlementsSchedulerEnabled = entitlementsSchedulerEnabled;
	}

	/**
	 * Allows the change outright when the target level has room and the other level has registered
	 * users. Otherwise only a LEVEL2 account moving to LEVEL1 gets a second chance. Example: with
	 * LEVEL2 full at 5 users and no LEVEL1 room but a LEVEL1 maximum of 10, a LEVEL2 account may
	 * move to LEVEL1.
	 */
	public boolean canChangeUserLevel(GWUser account, GWUserLevel newUserLevel) {
		if (account == null || newUserLevel == null) return false;
		boolean licensed = false;
		int regUsers = -1;

		LicenseInfo licenseInfo = LicenseUtil.getLicenseInfo();

		if (licenseInfo == null || newUserLevel == null) return false;
		switch (newUserLevel) {
		case LEVEL1:
			licensed = licenseInfo.canAddUser(LicenseInfo.LicenseLevel.LEVEL1);

			LicenseInfo.Feature feature2 = licenseInfo
					.getFeatureByLevel(LicenseInfo.LicenseLevel.LEVEL2);

			// For a move to LEVEL1 the count comes from the LEVEL2 feature, and the LEVEL2 case
			// reads the LEVEL1 feature. A missing feature gives -1, which fails the regUsers > 0
			// test below.
			regUsers = feature2 != null ? feature2.getCurrentRegisteredUsers()
					: -1;

			break;
		case LEVEL2:
			licensed = licenseInfo.canAddUser(LicenseInfo.LicenseLevel.LEVEL2);

			LicenseInfo.Feature feature1 = licenseInfo
					.getFeatureByLevel(LicenseInfo.LicenseLevel.LEVEL1);

			regUsers = feature1 != null ? feature1.getCurrentRegisteredUsers()
					: -1;
			break;
		}
		// With zero or unknown users at the other level, this shortcut does not apply even when
		// the target level has room.
		if (regUsers > 0 && licensed)
			return true;

		if (account.getLevel() != GWUserLevel.LEVEL2)
			return false;
		if (newUserLevel == GWUserLevel.LEVEL1 && licenseInfo != null) {
			if (!licenseInfo.canAddUser(LicenseInfo.LicenseLevel.LEVEL2)
					&& regUsers > 0) {

				LicenseInfo.Feature feature = licenseInfo
						.getFeatureByLevel(LicenseInfo.LicenseLevel.LEVEL1);

				return (feature != null && feature.getMaxRegisteredUsers() > 0) ? true
						: false;
			}
		}
		return false;
	}

	/**
	 * True only when the license has exactly one feature, and that feature is a valid LEVEL1
	 * feature.
	 */
	public boolean isLicenseLevel1Only() {
		LicenseInfo licenseInfo = LicenseUtil.getLicenseInfo(false);
		if (licenseInfo != null) {
			List<LicenseInfo.Feature> features = licenseInfo.getFeatures();

			if ((features != null) && features.size() == 1) {
				LicenseInfo.Feature feature = features.get(0);
				if (feature.getLevel() == LicenseInfo.LicenseLevel.LEVEL1
						&& feature.isValid()) {
					return true;
				}
			}
		}

		return false;
	}

	// Encoded message tables, decoded once at class load
	private static final String[] strings = {
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode("") };

	/**
	 * Used only by the refresh task. Entries are read by position, so reordering them changes
	 * which message or key each use gets.
	 */
	private static final String[] taskStrings = {
			decodeTask(""), decodeTask(""), decodeTask(""), decodeTask(""), decodeTask(""),
			decodeTask(""), decodeTask(""), decodeTask(""), decodeTask(""), decodeTask(""),
			decodeTask(""), decodeTask(""), decodeTask(""), decodeTask(""), decodeTask(""),
			decodeTask(""), decodeTask(""), decodeTask(""), decodeTask(""), decodeTask(""),
			decodeTask(""), decodeTask(""), decodeTask(""), decodeTask(""), decodeTask(""),
			decodeTask(""), decodeTask("") };

	/**
	 * XORs character m with entry m mod 5 of a fixed five-value key, then interns the result so
	 * equal decoded strings share one instance.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int m = 0; m < chars.length; m++)
			chars[m] = (char) (chars[m] ^ (m % 5 == 0 ? 46 : m % 5 == 1 ? 2 : m % 5 == 2 ? 26 : m % 5 == 3 ? 105 : 116));
		return new String(chars).intern();
	}

	/**
	 * Uses the same scheme as decode with a different five-value key, for the task table.
	 */
	private static String decodeTask(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int m = 0; m < chars.length; m++)
			chars[m] = (char) (chars[m] ^ (m % 5 == 0 ? 57 : m % 5 == 1 ? 41 : m % 5 == 2 ? 107 : m % 5 == 3 ? 21 : 91));
		return new String(chars).intern();
	}
}
