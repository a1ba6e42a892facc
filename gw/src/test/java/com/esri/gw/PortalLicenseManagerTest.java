/*
 * Builds a PortalLicenseManager wired to a new GWDatabase and GWContent and initialized as the
 * servlet does. Without a licence, only the account admin may sign in, and every other licence
 * check throws PortalException. Null inputs answer false, and an app's organization entitlements
 * stay invalid even after a signature entry for its item and org is stored. The second test reads
 * licence manager info that was just written to the site, then inspects the manager's private
 * scheduler and runs its refresh task directly.
 */
package com.esri.gw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.system.LicenseManagerInfo;
import com.esri.gw.content.GWContent;
import com.esri.gw.data.GWItemOrgEntitlementSignature;
import com.esri.gw.data.GWRegisteredApp;
import com.esri.gw.data.GWUser;
import com.esri.gw.data.GWUserLevel;
import com.esri.gw.data.GWUserRole;
import com.esri.gw.db.GWDatabase;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** PortalLicenseManager, joined as GWPortalServlet does, refuses without a licence; its daily task is scheduled. */
class PortalLicenseManagerTest {

	private final GWDatabase database = new GWDatabase();
	private final PortalLicenseManager manager = new PortalLicenseManager();

	/**
	 * JUnit makes a new instance per test, so each test gets a freshly initialized manager. Init
	 * is what schedules the daily task that the second test finds.
	 */
	PortalLicenseManagerTest() {
		GWContent content = new GWContent();
		content.setDatabase(database);
		manager.setDatabase(database);
		manager.setContent(content);
		manager.init();
	}

	@Test
	void refusesWithoutLicenceButTheAccountAdminMaySignIn() {
		GWUser admin = new GWUser("admin", "Admin", "admin@example.com", "org", GWUserRole.account_admin, GWUserLevel.LEVEL2);
		GWUser user = new GWUser("user", "User", "user@example.com", "org", GWUserRole.account_user, GWUserLevel.LEVEL1);
		assertTrue(manager.canAccountLogin(admin));
		assertThrows(PortalException.class, () -> manager.canAccountLogin(user));
		assertThrows(PortalException.class, () -> manager.isLicenseValid());
		assertThrows(PortalException.class, () -> manager.canCreateNewAccount(user));
		assertThrows(PortalException.class, () -> manager.canChangeUserLevel(admin, GWUserLevel.LEVEL1));
		assertThrows(PortalException.class, () -> manager.isLicenseLevel1Only());
		// Null users and null levels are answered with false rather than the PortalException that
		// the licensed checks throw.
		assertFalse(manager.canAccountLogin(null));
		assertFalse(manager.canCreateNewAccount(null));
		assertFalse(manager.canChangeUserLevel(user, null));

		GWRegisteredApp app = new GWRegisteredApp("app", "item");
		// With no stored signature for the app's item and the org, the entitlements are invalid.
		assertFalse(manager.isOrgEntitlementsValid(app, "org"));
		database.putItemOrgEntitlementsSignature(new GWItemOrgEntitlementSignature("item", "org", "{\"maxUsers\":5}", "c2ln"));
		// A stored signature entry for the item and org still leaves them invalid here.
		assertFalse(manager.isOrgEntitlementsValid(app, "org"));
	}

	@Test
	void readsTheSitesLicenseManagerInfoAndSchedulesTheDailyEntitlementsTask() throws Exception {
		// The info is written after init ran in the constructor, so the getter must read the
		// site's current value instead of one cached at init.
		SiteManager.getInstance().getSystemManager()
				.updateLicenseManagerLocal(new LicenseManagerInfo("{\"hostname\":\"lm.example.com\",\"port\":27000}"));
		assertEquals("lm.example.com", manager.getLicenseManagerInfo().getString("hostname"));

		// Reaches through AsyncExecutor's private field to the pool behind it. Exactly one queued
		// task means init scheduled nothing but the entitlements refresh.
		ScheduledThreadPoolExecutor pool = (ScheduledThreadPoolExecutor) field(field(manager, "executor"), "executor");
		assertEquals(1, pool.getQueue().size());
		long delay = ((ScheduledFuture<?>) pool.getQueue().peek()).getDelay(TimeUnit.MILLISECONDS);
		assertTrue(delay <= TimeUnit.DAYS.toMillis(1), "first run within a day: " + delay);

		// Builds the private inner task by reflection and runs it directly, checking that it
		// completes without throwing when no licence is present.
		Constructor<?> task = Class.forName(PortalLicenseManager.class.getName() + "$EntitlementsRefreshTask")
				.getDeclaredConstructor(PortalLicenseManager.class);
		task.setAccessible(true);
		((Runnable) task.newInstance(manager)).run();
	}

	/**
	 * Reads a private field declared on the owner's own class, not on a superclass.
	 */
	private static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}
}
