/*
 * Stores and removes Living Atlas credentials per type, flips the upgrade flag, reads the
 * template's item list, and checks which template ids enabling and disabling add to or drop from
 * the site's index file. The manager singleton is initialised on the config store only after the
 * site is confirmed configured; indexed() reads results straight from the index file.
 */
package com.esri.arcgis.portal.admin.core.system.content;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.admin.core.system.IndexOptions;
import com.esri.arcgis.portal.admin.core.system.ServerDirectoryType;
import com.esri.arcgis.portal.admin.core.system.SystemManager;
import com.esri.arcgis.portal.admin.core.system.content.LivingAtlasAccessCredential.Type;
import com.esri.arcgis.portal.util.FileUtil;
import com.esri.arcgis.portal.util.PathFinder;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The Living Atlas manager on the config store from ConfigStoreFactory, reindexing through the site's SystemManager. */
class LivingAtlasManagerTest {

	/**
	 * Reads the key's array from the index file in the first INDEX directory; a missing file or
	 * key yields an empty list.
	 */
	private static List<Object> indexed(String key) throws Exception {
		File index = new File(SiteManager.getInstance().getConfigStore().getServerDirectoriesByType(ServerDirectoryType.INDEX)[0].getDirectoryPath(), SystemManager.INDEX_FILE);
		JSONArray entries = index.isFile() ? new JSONObject(FileUtil.readFileAsString(index.getPath())).optJSONArray(key) : null;
		return entries == null ? Arrays.asList() : entries.toList();
	}

	@Test
	void keepsCredentialsFlagsAndConfigAndReindexesTheTemplateItems() throws Exception {
		SiteManager.getInstance().assertSiteConfigured();
		LivingAtlasManager manager = LivingAtlasManager.getInstance();
		manager.initialize(ConfigStoreFactory.getConfigStore());

		// One call stores the credential under both types in the comma-separated list, regardless
		// of spaces and case.
		manager.storeLivingAtlasAccessCredentials("subscriber, PREMIUM", "atlas", "secret");
		LivingAtlasAccessCredential premium = manager.getLivingAtlasAccessCredentials(Type.PREMIUM);
		assertEquals("atlas/secret", premium.getUsername() + "/" + premium.getPassword());
		// The stored password field differs from the plain one getPassword returns.
		assertNotEquals("secret", premium.getString(LivingAtlasAccessCredential.PASSWORD));
		// Removing premium, in lower case, leaves the subscriber credential in place.
		manager.removeLivingAtlasAccessCredentials("premium");
		assertNull(manager.getLivingAtlasAccessCredentials(Type.PREMIUM));
		assertEquals("atlas", manager.getLivingAtlasAccessCredentials(Type.SUBSCRIBER).getUsername());

		manager.setUpgradeLivingAtlasEnabled(true);
		assertTrue(manager.isUpgradeLivingAtlasEnabled());
		manager.setUpgradeLivingAtlasEnabled(false);
		assertFalse(manager.isUpgradeLivingAtlasEnabled());

		String templates = PathFinder.getTemplateDir();
		new File(templates, "livingatlas-items.txt").delete();
		assertTrue(manager.readLivingAtlasItems().isEmpty());
		// Commas, spaces, a trailing comma and newlines all separate ids, giving la1, la2 and la3.
		FileUtil.writeStringToFile(templates + "/livingatlas-items.txt", "la1, la2,\nla3\n", true);
		assertEquals(new HashSet<String>(Arrays.asList("la1", "la2", "la3")), manager.readLivingAtlasItems());

		// enabling indexes the enable list, only when disabled; disabling removes the disable list
		String la1 = "la1" + System.nanoTime(), la2 = "la2" + System.nanoTime();
		FileUtil.writeStringToFile(templates + "/livingatlas-enable.txt", la1 + "," + la2, true);
		FileUtil.writeStringToFile(templates + "/livingatlas-disable.txt", la1, true);
		manager.setLivingAtlasConfig(true);
		// With the config already enabled, enabling adds nothing to the index.
		manager.enableLivingAtlasContent();
		assertFalse(indexed(SystemManager.INDEX_ITEMS).contains(la2));
		manager.setLivingAtlasConfig(false);
		assertFalse(manager.getLivingAtlasConfig().isEnabled());
		// Once the config is disabled, enabling indexes both ids of the enable list.
		manager.enableLivingAtlasContent();
		assertTrue(indexed(SystemManager.INDEX_ITEMS).containsAll(Arrays.asList(la1, la2)));
		manager.setLivingAtlasConfig(true);
		// Disabling drops only la1, the one id in the disable list, and keeps la2.
		manager.disableLivingAtlasContent();
		assertEquals(Arrays.asList(false, true), Arrays.asList(indexed(SystemManager.INDEX_ITEMS).contains(la1), indexed(SystemManager.INDEX_ITEMS).contains(la2)));

		// Indexes the group first so that disabling has an entry to remove from INDEX_GROUPS.
		SiteManager.getInstance().getSystemManager().reindex(IndexOptions.GROUP_MODE, "atlasGroup", null, false);
		manager.disableLivingAtlasGroup("atlasGroup");
		assertFalse(indexed(SystemManager.INDEX_GROUPS).contains("atlasGroup"));
	}
}
