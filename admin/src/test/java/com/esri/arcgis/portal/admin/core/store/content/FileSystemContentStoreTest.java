/*
 * Drives a file-system content store, made by ConfigUtil from fileStore JSON whose
 * connectionString is a directory, through set-up from zipped templates, URL and helper-service
 * rewrites, backup, export, import, rollback and its refusals. The helpers share the site's
 * directories through the SiteManager singleton. content() empties the first CONTENT directory, so
 * it must run before store() in each test. zip() writes one-entry archives into the template
 * directory for configurePortalSiteContent to unpack.
 */
package com.esri.arcgis.portal.admin.core.store.content;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.security.SiteConfig;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.site.backuprestore.BackupRestoreMode;
import com.esri.arcgis.portal.admin.core.system.ServerDirectoryType;
import com.esri.arcgis.portal.admin.core.system.SystemManager;
import com.esri.arcgis.portal.admin.core.util.ConfigUtil;
import com.esri.arcgis.portal.util.FileUtil;
import com.esri.arcgis.portal.util.PathFinder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

/** The content store on the site's content directory, as ConfigUtil creates it from the content store JSON. */
class FileSystemContentStoreTest {
	private static final String TEMPLATES = PathFinder.getTemplateDir(), OLD_ITEM = "{\"url\":\"https://old/arcgis/home\"}";

	/**
	 * Only the first directory registered for the type is used; an empty array would throw
	 * ArrayIndexOutOfBoundsException here.
	 */
	private static String siteDir(ServerDirectoryType type) {
		return SiteManager.getInstance().getConfigStore().getServerDirectoriesByType(type)[0].getDirectoryPath();
	}

	/** The site's content directory, emptied. */
	private static String content() {
		String content = siteDir(ServerDirectoryType.CONTENT);
		FileUtil.deleteDir(content);
		// Recreated after deletion because a store on a missing directory is refused, as the last
		// test checks.
		new File(content).mkdirs();
		return content;
	}

	private static ContentStore store(String dir) throws Exception {
		return ConfigUtil.validateAndCreateStore("content", new JSONObject().put("type", "fileStore").put("connectionString", dir).toString());
	}

	private static void zip(String name, String entry, String text) throws Exception {
		// Closing the stream in try-with-resources finishes the archive; an archive of the same
		// name is overwritten.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(TEMPLATES + "/" + name))) {
			out.putNextEntry(new ZipEntry(entry));
			out.write(text.getBytes("UTF-8"));
		}
	}

	@Test
	void setsUpAndKeepsThePortalContent() throws Exception {
		String content = content();
		new File(TEMPLATES).mkdirs();
		// The entry's leading folder picks the target: content/items/... lands under the content
		// directory and index/... under the first INDEX directory.
		zip("content.zip", "content/items/abc/item.json", OLD_ITEM);
		zip("index.zip", "index/template-index.txt", "abc");
		ContentStore store = store(content);
		store.configurePortalSiteContent();
		assertTrue(new File(siteDir(ServerDirectoryType.INDEX), "template-index.txt").isFile());
		store.validateSharedContent();

		store.putContent("items/abc/item.json", "changed");
		assertEquals("changed", store.getContent("items/abc/item.json"));
		// With true, the template copy replaces the changed file, so the item reads OLD_ITEM
		// again.
		store.configureInitialPortalContent(true);
		assertEquals(OLD_ITEM, store.getContent("items/abc/item.json"));
		// tokenized-files.csv lists, one per line with backslashes, the content-relative files
		// whose URLs are rewritten; content-items.txt lists comma-separated item ids that end up
		// under INDEX_ITEMS in the index file.
		FileUtil.writeStringToFile(TEMPLATES + "/tokenized-files.csv", "\\items\\abc\\item.json\n", true);
		FileUtil.writeStringToFile(TEMPLATES + "/content-items.txt", "abc,xyz", true);
		store.updateItemUrls("https://new/arcgis", Collections.singletonMap("https://old/arcgis", "https://new/arcgis"));
		assertEquals("{\"url\":\"https://new/arcgis/home\"}", store.getContent("items/abc/item.json"));
		String index = FileUtil.readFileAsString(siteDir(ServerDirectoryType.INDEX) + "/" + SystemManager.INDEX_FILE);
		assertTrue(new JSONObject(index).getJSONArray(SystemManager.INDEX_ITEMS).toList().containsAll(Arrays.asList("abc", "xyz")), index);
		String old = "https://old/arcgis/rest/services";
		store.SavePropertiesJson(new JSONObject().put("helperServices", new JSONObject().put("hostedServices", new JSONObject().put("url", old))));
		store.SaveAccountSettings(new JSONObject().put("settings", new JSONObject().put("helperServices", new JSONObject().put("url", old))));
		// Both URLs keep their /rest/services tail on the new base.
		store.updateHelperServices("https://new/arcgis");
		assertEquals("https://new/arcgis/rest/services", store.getPropertiesJson().getJSONObject("helperServices").getJSONObject("hostedServices").getString("url"));
		assertEquals("https://new/arcgis/rest/services", store.getAccountSettings().getJSONObject("settings").getJSONObject("helperServices").getString("url"));
		store.storeSiteKeyToContent(new SiteConfig("key1", "pw1"));
		assertEquals("key1", store.getSiteKeyJson().getString(SiteConfig.SITE_KEY));

		FileUtil.writeStringToFile(PathFinder.getConfigDir() + "/portal-config.properties", "machines=one", true);
		// Copies the config directory's portal-config.properties into the content, where
		// getPortalConfigProperties reads machines=one back as a key.
		store.storeArchivedPortalConfig();
		assertEquals("one", store.getPortalConfigProperties().getString("machines"));
		// No nodes or HA properties were archived, so both getters give null.
		assertTrue(store.getNodesProperties() == null && store.getPortalHAConfigProperties() == null);
		assertTrue(new File(store.getDBStagingDir()).getParent().equals(content));

		// SiteManager.rollbackHA deletes the HA files; the content stays
		new File(content, "items/portal/retired").mkdirs();
		FileUtil.writeStringToFile(content + "/items/portal/status", "ok", true);
		SiteManager.getInstance().rollbackHA();
		assertFalse(new File(content, "items/portal/retired").exists() || new File(content, "items/portal/status").exists());
		assertTrue(new File(content, "items/abc/item.json").isFile());

		// no-argument form: an empty content dir gets the template folder that etc/portal.properties names
		FileUtil.writeStringToFile(TEMPLATES + "/site/content/items/def/item.json", "{}", true);
		// Backslashes become slashes because a properties file reads a backslash as an escape.
		FileUtil.writeStringToFile(PathFinder.getConfigDir() + "/portal.properties", "templates.dir=" + TEMPLATES.replace('\\', '/') + "/site", true);
		// A sibling of the site's content, so that directory stays untouched; the store is built
		// directly, not through ConfigUtil.
		File fresh = new File(new File(content).getParent(), "fresh/content");
		fresh.mkdirs();
		new FileSystemContentStore(fresh.getPath()).configureInitialPortalContent();
		assertTrue(new File(fresh, "items/def/item.json").isFile());
	}

	/**
	 * Backs up a filled store, exports one item into a second store, imports that export into a
	 * third, then moves the third aside and rolls it back from the backup.
	 */
	@Test
	void backsUpExportsImportsAndRollsBack() throws Exception {
		String content = content(), parent = new File(content).getParent();
		ContentStore store = store(content);
		store.putContent("items/abc/item.json", "{}");
		store.putContent("items/other/item.json", "{}");
		store.SavePropertiesJson(new JSONObject().put("name", "org"));
		store.storeSiteKeyToContent(new SiteConfig("key1", "pw1"));

		// The given backup path is returned as is, and its properties.json is readable through
		// getUpgradeBackupPropertiesJson.
		assertEquals(parent + "/backup", store.backupContentStore(parent + "/backup", null));
		assertEquals("org", store.getUpgradeBackupPropertiesJson(parent + "/backup").getString("name"));

		new File(parent, "export").mkdirs();
		// Only the listed item id is exported, with the org's properties.json; other items and
		// sitekey.json stay behind. The target is created first, since store() refuses a missing
		// directory.
		store.exportContentStore(store(parent + "/export"), null, Collections.singletonList("abc"));
		assertTrue(new File(parent, "export/items/abc/item.json").isFile() && new File(parent, "export/items/org/properties.json").isFile());
		assertFalse(new File(parent, "export/items/other").exists() || new File(parent, "export/sitekey.json").exists());

		// Put into the export to check that import leaves the htmlpopup folder out.
		FileUtil.writeStringToFile(parent + "/export/items/htmlpopup/popup.html", "<p/>", true);
		new File(parent, "imported").mkdirs();
		ContentStore imported = store(parent + "/imported");
		imported.importContentStore(parent + "/export", null);
		assertTrue(new File(parent, "imported/items/abc/item.json").isFile());
		assertFalse(new File(parent, "imported/items/htmlpopup").exists());

		// In FULL mode the current content is moved to a new directory whose path starts with the
		// store's own; the returned fileStore JSON points there.
		JSONObject moved = imported.preImportConfiguration(null, null, BackupRestoreMode.FULL, null);
		assertEquals("fileStore/FileSystem", moved.getString("type") + "/" + moved.getString("provider"));
		assertTrue(moved.getString("connectionString").startsWith(parent + "/imported"));
		assertTrue(new File(moved.getString("connectionString"), "items/abc/item.json").isFile(), "the content was moved aside");
		// The backup keeps its content in a content subfolder; rolling back from it brings
		// sitekey.json, which the import lacked, into the store.
		imported.rollbackContentStore(null, new JSONObject().put("connectionString", parent + "/backup/content"));
		assertTrue(new File(parent, "imported/sitekey.json").isFile());
	}

	@Test
	void refusesPathsOutsideTheContentAndInvalidContentDirectories() throws Exception {
		String content = content();
		ContentStore store = store(content);
		// A relative path that climbs out of the content directory throws on write and reads as
		// null.
		assertThrows(PortalException.class, () -> store.putContent("../escaped.json", "{}"));
		assertNull(store.getContent("../../etc/passwd"));
		store.putContent("dir/file.json", "{}");
		// Writing onto a path that is already a directory throws.
		assertThrows(PortalException.class, () -> store.putContent("dir", "{}"));
		// The stray dir folder is not a content layout, so the store does not validate and
		// validateSharedContent throws.
		assertFalse(store.validateContentStore());
		assertThrows(PortalException.class, store::validateSharedContent);
		assertThrows(PortalException.class, () -> store(content + "/missing"));
		assertThrows(PortalException.class, () -> new FileSystemContentStore("").getDBStagingDir());
		assertThrows(Exception.class, () -> store.exportContentStore(null, null, Collections.<String>emptyList()));
	}
}
