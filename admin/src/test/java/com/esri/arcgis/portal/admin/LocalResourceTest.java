/*
 * Exercises the /local operations through AdminWebApp, then checks their effects directly in the
 * shared FileConfigStore, the logger configuration, the TomcatController counters and files on
 * disk. Each test reads TomcatController.getRestartRequests first and compares later counts
 * against that baseline, so the assertions hold however many restarts other tests asked for. All
 * tests work on the one SiteManager instance and its store.
 */
package com.esri.arcgis.portal.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.admin.security.IdentityStoreType;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathLocator;
import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.store.FileConfigStore;
import com.esri.arcgis.portal.admin.core.system.IndexOptions;
import com.esri.arcgis.portal.admin.core.system.ServerDirectoryType;
import com.esri.arcgis.portal.admin.core.system.SystemManager;
import com.esri.arcgis.portal.admin.rest.machines.PortalMachine;
import com.esri.arcgis.portal.admin.rest.util.KeyUtil;
import com.esri.arcgis.portal.util.TomcatController;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The /local operations of the admin web app: settings, logs, HA and machine operations, indexer. */
class LocalResourceTest {

	/**
	 * Expects HTTP 200 and a JSON status of success; the whole response goes into the failure
	 * message, so a failing call shows its body.
	 */
	private static void success(AdminWebApp.Response r) {
		assertEquals(200, r.status, r.toString());
		assertEquals("success", r.json().getString("status"), r.toString());
	}

	/**
	 * Expects the given HTTP status together with a JSON status of error, so a refusal with the
	 * wrong code still fails the test.
	 */
	private static void error(int status, AdminWebApp.Response r) {
		assertEquals(status, r.status, r.toString());
		assertEquals("error", r.json().getString("status"), r.toString());
	}

	/**
	 * Fetched on each call, so every check sees whatever store the SiteManager holds at that
	 * moment.
	 */
	private static FileConfigStore store() {
		return SiteManager.getInstance().getFileConfigStore();
	}

	@Test
	void localSettingsPersistAndRequestRestarts() throws Exception {
		String path = "/local/";
		// Baseline for the restart counter: the DB account update adds one, the identity store and
		// security config updates add none, and the five updates after them add one each, giving
		// the restarts + 6 checked after the certificate update.
		int restarts = TomcatController.getRestartRequests();
		success(AdminWebApp.post(path + "updateDataBaseAdminAccount?f=json", "username", "dbadmin1", "password", "Secret42"));
		JSONObject account = new JSONObject(store().read(SystemManager.DB_ADMIN_ACCOUNT));
		assertEquals("dbadmin1", account.getString("username"));
		// The password is stored encrypted; decrypting it with KeyUtil must give back the
		// submitted value.
		assertEquals("Secret42", KeyUtil.decryptKey(account.getString("password")));
		success(AdminWebApp.post(path + "updateIdentityStore?f=json", "userStoreConfig", "{\"type\":\"LDAP\",\"properties\":{\"ldapURLForUsers\":\"ldap://h:389\"}}"));
		assertEquals(IdentityStoreType.LDAP, store().getSecurityConfig().getUserStoreConfig().getType());
		// Only userStoreConfig was posted, so the group store is expected to stay BUILTIN.
		assertEquals(IdentityStoreType.BUILTIN, store().getSecurityConfig().getGroupStoreConfig().getType());
		success(AdminWebApp.post(path + "updateSecurityConfig?f=json", "securityConfig", "{\"allowedProxyHosts\":\"a.b\"}"));
		assertEquals("a.b", store().getSecurityConfig().getProperties().getString("allowedProxyHosts"));
		// Updating the security config must keep the identity store set just before it.
		assertEquals(IdentityStoreType.LDAP, store().getSecurityConfig().getUserStoreConfig().getType());
		assertEquals(restarts + 1, TomcatController.getRestartRequests(), "only the DB account asked for a restart so far");
		success(AdminWebApp.post(path + "updateTokenConfig?f=json", "tokenConfig", "{\"sharedKey\":\"k1\"}"));
		assertEquals("k1", store().getTokenConfig().getString("sharedKey"));
		success(AdminWebApp.post(path + "updateIndexConfig?f=json", "indexerConfig", "{\"maxHeap\":512}"));
		assertEquals(512, store().getIndexerInfo().getInt("maxHeap"));
		success(AdminWebApp.post(path + "updateLicenseManager?f=json", "licenseManagerInfo", "{\"hostname\":\"lm\",\"port\":27000}"));
		assertEquals("lm", SiteManager.getInstance().getSystemManager().getLicenseManagerInfo().getString("hostname"));
		success(AdminWebApp.post(path + "updateSystemProperties?f=json", "properties", "{\"WebContextURL\":\"https://h/portal\"}"));
		assertEquals("https://h/portal", SiteManager.getInstance().getSystemManager().getSystemProperties().getString("WebContextURL"));
		String alias = SiteManager.getInstance().getSSLManager().listCertificates().get(0);
		// The alias from listCertificates is sent upper-cased and is expected to be stored exactly
		// as sent.
		success(AdminWebApp.post(path + "updateWebServerCertificateConfig?f=json", "keyAlias", alias.toUpperCase(), "sslProtocols", "TLSv1.2", "cipherSuites", "TLS_AES_128_GCM_SHA256"));
		assertEquals(alias.toUpperCase(), store().getSSLConfig().getKeyAlias());
		assertEquals("TLSv1.2", store().getSSLConfig().getString("sslProtocols"));
		assertEquals("TLS_AES_128_GCM_SHA256", store().getSSLConfig().getString("cipherSuites"));
		assertEquals(restarts + 6, TomcatController.getRestartRequests());
		// The delay of the most recent restart request, here the one from the certificate update.
		assertEquals(10000, TomcatController.getLastDelay());

		// refused: non-alphanumeric or missing DB account values, bad JSON, empty or unknown key alias
		error(400, AdminWebApp.post(path + "updateDataBaseAdminAccount?f=json", "username", "db-admin", "password", "Secret42"));
		// A password containing '@' is refused like the hyphenated username before it, and so is a
		// request with no password at all.
		error(400, AdminWebApp.post(path + "updateDataBaseAdminAccount?f=json", "username", "dbadmin2", "password", "p@ss"));
		error(400, AdminWebApp.post(path + "updateDataBaseAdminAccount?f=json", "username", "dbadmin2"));
		// None of the refused updates replaced the account saved first.
		assertEquals("dbadmin1", new JSONObject(store().read(SystemManager.DB_ADMIN_ACCOUNT)).getString("username"));
		// Unknown or unreadable configuration values are expected to answer 500 rather than 400.
		error(500, AdminWebApp.post(path + "updateIdentityStore?f=json", "userStoreConfig", "{\"type\":\"NOSUCH\"}"));
		error(500, AdminWebApp.post(path + "updateSecurityConfig?f=json", "securityConfig", "not json"));
		error(500, AdminWebApp.post(path + "updateWebServerCertificateConfig?f=json", "keyAlias", ""));
		error(500, AdminWebApp.post(path + "updateWebServerCertificateConfig?f=json", "keyAlias", "nosuchalias"));
		assertEquals(alias.toUpperCase(), store().getSSLConfig().getKeyAlias());
		assertEquals(restarts + 6, TomcatController.getRestartRequests());
	}

	@Test
	void logsAreEditedQueriedAndCleaned() throws Exception {
		// A directory of its own under portal.home, so that dir.list() counts only the log files
		// this test produces.
		File dir = new File(System.getProperty("portal.home"), "logs-test");
		success(AdminWebApp.post("/local/logEdit?f=json", "logDir", dir.getPath(), "logLevel", "info", "maxLogFileAge", "5"));
		assertEquals(dir.getPath(), LoggerFactory.getLogConfig().getLogDir());
		assertEquals(Level.INFO, store().getLogConfig().getLogLevel());
		assertEquals(5, LoggerFactory.getLogConfig().getMaxLogFileAge());
		// Empties the new directory before any message is logged, so the query counts below start
		// from zero.
		success(AdminWebApp.post("/local/logClean?f=json"));
		Logger logger = LoggerFactory.getPortalAdminLogger(PathLocator.getDefaultLogHomeDir(), null, null);
		// The level is INFO, so this DEBUG message is expected to be dropped, leaving three
		// messages: the warning, the INFO restart entry and the severe one.
		logger.log(Level.DEBUG, CommonLogCode.NO_CODE, "not written below INFO");
		logger.log(Level.WARNING, CommonLogCode.NO_CODE, "first warning");
		// The sleeps put middle strictly after the warning's timestamp and before the restart
		// entry's, so the time window query can split them.
		Thread.sleep(20);
		long middle = System.currentTimeMillis();
		Thread.sleep(20);
		success(AdminWebApp.get("/local/restart?f=json")); // the restart request is logged at INFO
		logger.log(Level.SEVERE, CommonLogCode.NO_CODE, "then severe");
		// Everything logged so far lands in a single file.
		assertEquals(1, dir.list().length);

		JSONArray all = AdminWebApp.get("/local/logQuery?f=json&level=DEBUG").json().getJSONArray("logMessages");
		assertEquals(3, all.length(), all.toString());
		assertEquals("then severe", all.getJSONObject(0).getString("message"), "newest first");
		assertEquals("first warning", all.getJSONObject(2).getString("message"));
		JSONObject warnings = AdminWebApp.get("/local/logQuery?f=json").json();
		assertEquals(2, warnings.getJSONArray("logMessages").length(), "WARNING and above by default");
		// With pageSize 1 only the newest entry at INFO or above comes back, and hasMore signals
		// that further entries exist.
		JSONObject page = AdminWebApp.get("/local/logQuery?f=json&level=INFO&pageSize=1").json();
		assertEquals("then severe", page.getJSONArray("logMessages").getJSONObject(0).getString("message"));
		assertTrue(page.getBoolean("hasMore"));
		// startTime is the newer bound and endTime the older one: the window from now back to
		// middle holds the restart entry and the severe message but not the earlier warning.
		JSONArray recent = AdminWebApp.get("/local/logQuery?f=json&level=INFO&startTime=" + System.currentTimeMillis() + "&endTime=" + middle)
				.json().getJSONArray("logMessages");
		assertEquals(2, recent.length(), recent.toString());
		// The two URL-encoded filters differ only in the log code they list; the first matches all
		// three entries, the second none.
		assertEquals(3, AdminWebApp.get("/local/logQuery?f=json&level=INFO&filter=%7B%22codes%22%3A%5B-1%5D%7D").json().getJSONArray("logMessages").length());
		assertEquals(0, AdminWebApp.get("/local/logQuery?f=json&level=INFO&filter=%7B%22codes%22%3A%5B9001%5D%7D").json().getJSONArray("logMessages").length());

		// A non-numeric startTime is a 400; malformed filter JSON and an unknown level name are
		// 500.
		error(400, AdminWebApp.get("/local/logQuery?f=json&startTime=yesterday"));
		error(500, AdminWebApp.get("/local/logQuery?f=json&filter=%7Bbad"));
		error(500, AdminWebApp.get("/local/logQuery?f=json&level=LOUD"));
		error(500, AdminWebApp.post("/local/logEdit?f=json", "logDir", dir.getPath(), "logLevel", "LOUD"));
		// A non-numeric maxLogFileAge is also refused with 400.
		error(400, AdminWebApp.post("/local/logEdit?f=json", "logDir", dir.getPath(), "logLevel", "INFO", "maxLogFileAge", "old"));

		// Cleaning removes the log file itself and everything a query could return.
		success(AdminWebApp.post("/local/logClean?f=json"));
		assertEquals(0, dir.list().length);
		assertEquals(0, AdminWebApp.get("/local/logQuery?f=json&level=DEBUG").json().getJSONArray("logMessages").length());
		// An empty logDir resets the log directory to the default log home.
		success(AdminWebApp.post("/local/logEdit?f=json", "logDir", "", "logLevel", "WARNING", "maxLogFileAge", "90"));
		assertEquals(PathLocator.getDefaultLogHomeDir(), LoggerFactory.getLogConfig().getLogDir());
	}

	@Test
	void haAndMachineOperationsChangeTheSite() throws Exception {
		// Pausing and resuming switch the SiteManager HA plugin state between its paused and
		// running constants.
		success(AdminWebApp.get("/local/stopHAPlugin?f=json"));
		assertEquals(SiteManager.HA_PLUGIN_PAUSED, SiteManager.getInstance().getHAPluginState());
		success(AdminWebApp.get("/local/resumeHAPlugin?f=json"));
		assertEquals(SiteManager.HA_PLUGIN_RUNNING, SiteManager.getInstance().getHAPluginState());

		// Adds a second machine straight into the store; restore is expected to drop it and keep
		// only this machine.
		store().putPortalMachine(new PortalMachine("other.example", "https://other.example:7443/arcgis"));
		assertEquals(2, store().getAllPortalMachines().size());
		success(AdminWebApp.get("/local/restore?f=json"));
		assertEquals(SiteManager.getMachineName(), store().getAllPortalMachines().get(0).getMachineName());
		assertEquals(1, store().getAllPortalMachines().size());

		File content = new File(store().getServerDirectoriesByType(ServerDirectoryType.CONTENT)[0].getDirectoryPath());
		// HA files live under items/portal of the first CONTENT directory: rollbackHA must remove
		// the retired folder and the status file while portal-config.properties stays.
		File ha = new File(content, "items" + File.separator + "portal");
		assertTrue(new File(ha, "retired").mkdirs());
		Files.write(new File(ha, "status").toPath(), new byte[] {1});
		Files.write(new File(ha, "portal-config.properties").toPath(), new byte[] {1});
		// Baseline before rollbackHA and restart, each of which requests one restart; the last one
		// carries a delay of 20000.
		int restarts = TomcatController.getRestartRequests();
		success(AdminWebApp.get("/local/rollbackHA?f=json"));
		assertEquals("[portal-config.properties]", Arrays.toString(ha.list()), "only the HA files are deleted");
		success(AdminWebApp.get("/local/restart?f=json"));
		assertEquals(restarts + 2, TomcatController.getRestartRequests());
		assertEquals(20000, TomcatController.getLastDelay());

		// last: deleteHA resets this machine (store emptied, DB directory emptied); the next use sets up a new site
		String siteKey = store().getSiteConfig().toString();
		// A file placed in the DB directory, which deleteHA must empty while keeping the directory
		// itself.
		File db = new File(store().getServerDirectoriesByType(ServerDirectoryType.DB)[0].getDirectoryPath());
		Files.write(new File(db, "portal.db").toPath(), new byte[] {1});
		success(AdminWebApp.get("/local/deleteHA?f=json"));
		assertTrue(db.isDirectory());
		assertEquals(0, db.list().length);
		// The site config is expected to differ after deleteHA, and the site to report itself
		// configured again.
		assertNotEquals(siteKey, store().getSiteConfig().toString());
		assertTrue(SiteManager.getInstance().isSiteConfigured());
	}

	@Test
	void indexerStartsStopsAndReindexes() throws Exception {
		// Stopping and starting the indexer are recorded as states in the stored indexer info.
		success(AdminWebApp.get("/local/stopIndexer?f=json"));
		assertEquals("STOPPED", store().getIndexerInfo().getState());
		success(AdminWebApp.get("/local/startIndexer?f=json"));
		assertEquals("STARTED", store().getIndexerInfo().getState());

		SystemManager system = SiteManager.getInstance().getSystemManager();
		File list = new File(System.getProperty("portal.home"), "items.json");
		// Deleting the index file first means the assertions see only what the three reindex calls
		// below write.
		File index = new File(store().getServerDirectoriesByType(ServerDirectoryType.INDEX)[0].getDirectoryPath(), SystemManager.INDEX_FILE);
		Files.deleteIfExists(index.toPath());
		// The file mode reads a JSON array whose entries are item ids or objects with an id field.
		Files.write(list.toPath(), "[\"a1\", {\"id\":\"b2\"}, \"c3\"]".getBytes("UTF-8"));
		system.reindex(IndexOptions.FILE_MODE, null, list.getPath(), false);
		// Group mode takes the group id as its second argument instead of a file path.
		system.reindex(IndexOptions.GROUP_MODE, "g1", null, false);
		// The same ids as plain lines; with the last argument true, b2 and c3 are expected to
		// leave the index, so only a1 remains among the items.
		Files.write(list.toPath(), "b2\nc3".getBytes("UTF-8"));
		system.reindex(IndexOptions.FILE_MODE, null, list.getPath(), true);
		JSONObject json = new JSONObject(new String(Files.readAllBytes(index.toPath()), "UTF-8"));
		assertEquals("[\"a1\"]", json.getJSONArray("items").toString());
		assertEquals("[\"g1\"]", json.getJSONArray("groups").toString());

		// A list file that does not exist and a blank group id both throw PortalException.
		assertThrows(PortalException.class, () -> system.reindex(IndexOptions.FILE_MODE, null, new File(list.getParent(), "none").getPath(), false));
		assertThrows(PortalException.class, () -> system.reindex(IndexOptions.GROUP_MODE, " ", null, false));
	}
}
