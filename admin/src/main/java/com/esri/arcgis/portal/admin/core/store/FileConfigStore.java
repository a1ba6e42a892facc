/*
 * Maps each configuration name to a file named after it with ".json" appended, inside the folder
 * that connect sets; every read or write fails with a PortalException until connect has run and
 * again after disconnect. Single configurations go through put, which stores the object's toString
 * text, and get, which hands the stored text to the type's constructor or parser. Collections are
 * one JSON object per file, read whole, changed and written back whole inside a method
 * synchronized on the store, so two changes through the same store do not lose each other's
 * entries. All writes go through writeBytes, and the key store is kept as raw bytes, not JSON.
 */
package com.esri.arcgis.portal.admin.core.store;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.security.IndexerConfig;
import com.esri.arcgis.portal.admin.core.security.SSLConfig;
import com.esri.arcgis.portal.admin.core.security.SecurityConfig;
import com.esri.arcgis.portal.admin.core.security.SiteConfig;
import com.esri.arcgis.portal.admin.core.security.TokenConfig;
import com.esri.arcgis.portal.admin.core.site.backuprestore.BackupRestoreInfo;
import com.esri.arcgis.portal.admin.core.site.migration.PostUpgradeConfig;
import com.esri.arcgis.portal.admin.core.system.IndexerInfo;
import com.esri.arcgis.portal.admin.core.system.LicenseManagerInfo;
import com.esri.arcgis.portal.admin.core.system.ServerDirectory;
import com.esri.arcgis.portal.admin.core.system.ServerDirectoryType;
import com.esri.arcgis.portal.admin.core.system.SystemProperties;
import com.esri.arcgis.portal.admin.core.system.WebAdaptor;
import com.esri.arcgis.portal.admin.core.system.WebAdaptorConfig;
import com.esri.arcgis.portal.admin.core.system.content.LivingAtlasAccessCredential;
import com.esri.arcgis.portal.admin.rest.machines.PortalMachine;
import com.esri.arcgis.portal.admin.rest.system.content.LivingAtlasConfig;
import com.esri.arcgis.portal.util.FileUtil;
import com.esri.arcgis.portal.util.PathFinder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Function;

/**
 * The configuration store kept in a folder (the connection string; a relative path lies under the portal's home):
 * each configuration is one JSON file, each collection (web adaptors, directories, machines ...) one JSON file
 * whose keys are the ids. A configuration that was never stored reads back as null.
 */
public class FileConfigStore implements ConfigStore {
	private static final String WEB_ADAPTOR_CONFIG = "webadaptor-config";
	private static final String WEB_ADAPTORS = "webadaptors";
	private static final String SERVER_DIRECTORIES = "server-directories";
	private static final String TOKEN_CONFIG = "token-config";
	private static final String SECURITY_CONFIG = "security-config";
	private static final String LANGUAGES_CONFIG = "languages-config";
	private static final String INDEXER_INFO = "indexer-info";
	private static final String SYSTEM_PROPERTIES = "system-properties";
	private static final String LOG_CONFIG = "log-config";
	private static final String LICENSE_MANAGER_INFO = "license-manager-info";
	private static final String ORG_ENTITLEMENTS = "org-entitlements";
	private static final String SSL_CONFIG = "ssl-config";
	/**
	 * A full file name, not a base name: getKeyStore and putKeyStore use it as is, so no ".json"
	 * is appended.
	 */
	private static final String KEY_STORE = "keystore.p12";
	private static final String PORTAL_MACHINES = "portal-machines";
	private static final String SITE_CONFIG = "site-config";
	private static final String BACKUP_RESTORE_INFO = "backup-restore-info";
	private static final String CONTENT_STORE_CONFIG = "content-store-config";
	private static final String INDEX_CONFIG = "index-config";
	private static final String LIVING_ATLAS_CREDENTIALS = "living-atlas-credentials";
	private static final String POST_UPGRADE_CONFIG = "post-upgrade-config";
	private static final String LIVING_ATLAS_CONFIG = "living-atlas-config";

	/**
	 * Null until connect and again after disconnect; getFolder throws while it is null, which
	 * guards every file operation.
	 */
	private File folder = null;

	@Override
	public synchronized void connect(ConfigStoreConnection connectionInfo) {
		// A missing connection string gives "", which is relative, so the store folder becomes the
		// portal's home folder itself.
		String path = connectionInfo.optString(ConfigStoreConnection.CONNECTION_STRING, "");
		File dir = new File(path);
		if (!dir.isAbsolute())
			dir = new File(PathFinder.getPortalHomeDir(), path);
		// An existing folder skips mkdirs; otherwise a failed mkdirs stops the connect before
		// folder is set, so the store stays unconnected.
		if (!dir.isDirectory() && !dir.mkdirs())
			throw new PortalException("Unable to create the configuration store folder " + dir);
		folder = dir;
	}

	@Override
	public synchronized void disconnect() {
		folder = null;
	}

	/** Removes every configuration from the store. */
	@Override
	public synchronized void cleanup() {
		// listFiles answers null when the folder cannot be listed, so nothing is deleted then;
		// subfolders are left, only plain files go.
		File[] files = getFolder().listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isFile())
					file.delete();
			}
		}
	}

	/** The store's folder. */
	public synchronized File getFolder() {
		if (folder == null)
			throw new PortalException("The configuration store is not connected.");
		return folder;
	}

	// ---- files -------------------------------------------------------------------------------------------

	/** The text of a configuration, or null when it was never stored. */
	public synchronized String read(String name) {
		// "site-config" is read from "site-config.json"; the isFile check makes a missing file
		// read as null instead of throwing.
		File file = new File(getFolder(), name + ".json");
		try {
			return file.isFile() ? FileUtil.readFileAsString(file.getPath()) : null;
		} catch (IOException e) {
			throw new PortalException(e);
		}
	}

	/** Stores a configuration's text; answers its name. */
	public synchronized String write(String name, String text) {
		writeBytes(name + ".json", text.getBytes(StandardCharsets.UTF_8));
		return name;
	}

	public synchronized void delete(String name) {
		new File(getFolder(), name + ".json").delete();
	}

	/**
	 * The bytes go first to a sibling file with ".tmp" appended, such as "site-config.json.tmp",
	 * and are then moved over the target. If writing fails, the target keeps its old content.
	 */
	private void writeBytes(String fileName, byte[] bytes) {
		File file = new File(getFolder(), fileName);
		File temp = new File(getFolder(), fileName + ".tmp");
		try {
			Files.write(temp.toPath(), bytes);
			Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new PortalException(e);
		}
	}

	/**
	 * read runs synchronized, the parsing of its text does not; a never-stored configuration gives
	 * null without calling the parser.
	 */
	private <T> T get(String name, Function<String, T> parser) {
		return parse(read(name), parser);
	}

	private static <T> T parse(String text, Function<String, T> parser) {
		return text == null ? null : parser.apply(text);
	}

	/**
	 * A null config writes nothing and answers null, so a file stored earlier under that name
	 * stays in place.
	 */
	private String put(String name, Object config) {
		return config == null ? null : write(name, config.toString());
	}

	// ---- collections: one JSON object per file, keyed by id -----------------------------------------------

	private JSONObject collection(String name) {
		// A collection never written reads as an empty object, so the first putEntry creates its
		// file.
		String text = read(name);
		return text == null ? new JSONObject() : new JSONObject(text);
	}

	/** Stores an entry of a collection under its key; answers the key. */
	public synchronized String putEntry(String collection, String key, Object value) {
		// The value's toString text is parsed again as a JSONObject, so the value must serialize
		// to a JSON object; an existing entry with the same key is replaced.
		JSONObject entries = collection(collection);
		entries.put(key, new JSONObject(value.toString()));
		write(collection, entries.toString());
		return key;
	}

	/** The JSON text of an entry, or null. */
	public synchronized String getEntry(String collection, String key) {
		JSONObject entries = collection(collection);
		// A null key or a key not present answers null; a found entry is serialized back to text
		// for the caller to parse.
		return key != null && entries.has(key) ? entries.get(key).toString() : null;
	}

	/** The JSON texts of a collection's entries, ordered by key. */
	public synchronized List<String> getEntries(String collection) {
		JSONObject entries = collection(collection);
		List<String> values = new ArrayList<String>();
		// Keys are sorted in natural string order, so keys "b" and "a" give the entry of "a"
		// first, whatever the file's order.
		for (String key : new TreeSet<String>(entries.keySet())) {
			values.add(entries.get(key).toString());
		}
		return values;
	}

	public synchronized void removeEntry(String collection, String key) {
		JSONObject entries = collection(collection);
		// The file is rewritten only when the key was present, so removing an unknown key changes
		// nothing on disk.
		if (key != null && entries.remove(key) != null)
			write(collection, entries.toString());
	}

	// ---- ConfigStore -------------------------------------------------------------------------------------

	@Override
	public String putWebAdaptorConfig(WebAdaptorConfig webAdaptorConfig) {
		return put(WEB_ADAPTOR_CONFIG, webAdaptorConfig);
	}

	@Override
	public WebAdaptorConfig getWebAdaptorConfig() {
		return get(WEB_ADAPTOR_CONFIG, WebAdaptorConfig::new);
	}

	@Override
	public void removeWebAdaptorConfig() {
		delete(WEB_ADAPTOR_CONFIG);
	}

	@Override
	public String putWebAdaptor(WebAdaptor webAdaptor) {
		// Web adaptors are keyed by id: storing one with an id already present replaces it.
		return putEntry(WEB_ADAPTORS, webAdaptor.getId(), webAdaptor);
	}

	@Override
	public WebAdaptor getWebAdaptor(String id) {
		return parse(getEntry(WEB_ADAPTORS, id), WebAdaptor::new);
	}

	@Override
	public WebAdaptor[] getAllWebAdaptors() {
		List<WebAdaptor> list = new ArrayList<WebAdaptor>();
		for (String text : getEntries(WEB_ADAPTORS)) {
			list.add(new WebAdaptor(text));
		}
		return list.toArray(new WebAdaptor[list.size()]);
	}

	@Override
	public void removeWebAdaptor(String id) {
		removeEntry(WEB_ADAPTORS, id);
	}

	@Override
	public String putServerDirectory(ServerDirectory serverDirectory) {
		// Directories are keyed by name, so two directories with the same name replace each other
		// even if their types differ.
		return putEntry(SERVER_DIRECTORIES, serverDirectory.getName(), serverDirectory);
	}

	@Override
	public ServerDirectory getServerDirectory(String id) {
		return parse(getEntry(SERVER_DIRECTORIES, id), ServerDirectory::fromJSONString);
	}

	@Override
	public ServerDirectory[] getAllServerDirectories() {
		// A null type matches every entry in getServerDirectoriesByType.
		return getServerDirectoriesByType(null);
	}

	@Override
	public ServerDirectory[] getServerDirectoriesByType(ServerDirectoryType type) {
		List<ServerDirectory> list = new ArrayList<ServerDirectory>();
		for (String text : getEntries(SERVER_DIRECTORIES)) {
			ServerDirectory directory = ServerDirectory.fromJSONString(text);
			// Each entry is parsed before its type is compared, so all directories are parsed even
			// when only one type is wanted.
			if (type == null || type == directory.getDirectoryType())
				list.add(directory);
		}
		return list.toArray(new ServerDirectory[list.size()]);
	}

	@Override
	public void removeServerDirectory(String id) {
		removeEntry(SERVER_DIRECTORIES, id);
	}

	@Override
	public String putTokenConfig(TokenConfig tokenConfig) {
		return put(TOKEN_CONFIG, tokenConfig);
	}

	@Override
	public TokenConfig getTokenConfig() {
		return get(TOKEN_CONFIG, TokenConfig::new);
	}

	@Override
	public String putSecurityConfig(SecurityConfig securityConfig) {
		return put(SECURITY_CONFIG, securityConfig);
	}

	@Override
	public SecurityConfig getSecurityConfig() {
		return get(SECURITY_CONFIG, SecurityConfig::new);
	}

	@Override
	public String putLanguagesConfig(List<String> languagesConfig) {
		// An empty list is stored as "[]", which reads back as an empty list rather than null.
		JSONArray array = new JSONArray();
		for (String language : languagesConfig) {
			array.put(language);
		}
		return put(LANGUAGES_CONFIG, array);
	}

	@Override
	public List<String> getLanguagesConfig() {
		// Languages never stored answer null, not an empty list.
		String text = read(LANGUAGES_CONFIG);
		if (text == null)
			return null;
		JSONArray array = new JSONArray(text);
		List<String> languages = new ArrayList<String>();
		for (int i = 0; i < array.length(); i++) {
			languages.add(array.getString(i));
		}
		return languages;
	}

	@Override
	public String putIndexerInfo(IndexerInfo indexerInfo) {
		return put(INDEXER_INFO, indexerInfo);
	}

	@Override
	public IndexerInfo getIndexerInfo() {
		return get(INDEXER_INFO, IndexerInfo::new);
	}

	@Override
	public String putSystemProperties(SystemProperties systemProperties) {
		return put(SYSTEM_PROPERTIES, systemProperties);
	}

	@Override
	public SystemProperties getSystemProperties() {
		return get(SYSTEM_PROPERTIES, SystemProperties::new);
	}

	@Override
	public String putLogConfig(LogConfig logConfig) {
		return put(LOG_CONFIG, logConfig);
	}

	@Override
	public LogConfig getLogConfig() {
		return get(LOG_CONFIG, LogConfig::new);
	}

	@Override
	public String putLicenseManagerInfo(LicenseManagerInfo licenseManagerInfo) {
		return put(LICENSE_MANAGER_INFO, licenseManagerInfo);
	}

	@Override
	public LicenseManagerInfo getLicenseManagerInfo() {
		return get(LICENSE_MANAGER_INFO, LicenseManagerInfo::fromJSONString);
	}

	@Override
	public synchronized String putOrgEntitlements(String itemId, List<JSONObject> entitlements) {
		// The whole entitlement array of the item is replaced; entitlements of other items in the
		// file are kept.
		JSONObject all = collection(ORG_ENTITLEMENTS);
		JSONArray array = new JSONArray();
		for (JSONObject entitlement : entitlements) {
			array.put(entitlement);
		}
		all.put(itemId, array);
		write(ORG_ENTITLEMENTS, all.toString());
		return itemId;
	}

	@Override
	public void removeOrgEntilements(String itemId) {
		// Works through removeEntry because entitlements use the same layout as other collections:
		// one object keyed by item id.
		removeEntry(ORG_ENTITLEMENTS, itemId);
	}

	@Override
	public synchronized Map<String, List<JSONObject>> getAllOrgEntitlements() {
		JSONObject all = collection(ORG_ENTITLEMENTS);
		Map<String, List<JSONObject>> map = new LinkedHashMap<String, List<JSONObject>>();
		for (String itemId : new TreeSet<String>(all.keySet())) {
			// Each array and each of its elements is rebuilt from its text; items come out in
			// natural key order through the LinkedHashMap.
			JSONArray array = new JSONArray(all.get(itemId).toString());
			List<JSONObject> entitlements = new ArrayList<JSONObject>();
			for (int i = 0; i < array.length(); i++) {
				entitlements.add(new JSONObject(array.get(i).toString()));
			}
			map.put(itemId, entitlements);
		}
		return map;
	}

	@Override
	public SSLConfig getSSLConfig() {
		return get(SSL_CONFIG, SSLConfig::new);
	}

	@Override
	public String putSSLConfig(SSLConfig sslCertificate) {
		return put(SSL_CONFIG, sslCertificate);
	}

	@Override
	public synchronized byte[] getKeyStore() {
		File file = new File(getFolder(), KEY_STORE);
		try {
			// The key store is returned as the stored bytes, or null when it was never stored.
			return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
		} catch (IOException e) {
			throw new PortalException(e);
		}
	}

	@Override
	public synchronized String putKeyStore(byte[] keyStore) {
		writeBytes(KEY_STORE, keyStore);
		return KEY_STORE;
	}

	@Override
	public String putPortalMachine(PortalMachine sm) {
		// Machines are keyed by base URL, so removePortalMachine and getPortalMachine take that
		// URL, not the machine name.
		return putEntry(PORTAL_MACHINES, sm.getBaseUrl(), sm);
	}

	@Override
	public PortalMachine getPortalMachine(String baseUrl) {
		return parse(getEntry(PORTAL_MACHINES, baseUrl), PortalMachine::new);
	}

	@Override
	public ArrayList<PortalMachine> getAllPortalMachines() {
		ArrayList<PortalMachine> machines = new ArrayList<PortalMachine>();
		for (String text : getEntries(PORTAL_MACHINES)) {
			machines.add(new PortalMachine(text));
		}
		return machines;
	}

	@Override
	public void removePortalMachine(String baseUrl) {
		removeEntry(PORTAL_MACHINES, baseUrl);
	}

	@Override
	public String putSiteConfig(SiteConfig siteConfig) {
		return put(SITE_CONFIG, siteConfig);
	}

	@Override
	public SiteConfig getSiteConfig() {
		return get(SITE_CONFIG, SiteConfig::new);
	}

	@Override
	public String putBackupRestoreInfo(BackupRestoreInfo backupRestoreInfo) {
		return put(BACKUP_RESTORE_INFO, backupRestoreInfo);
	}

	@Override
	public BackupRestoreInfo getBackupRestoreInfo() {
		return get(BACKUP_RESTORE_INFO, BackupRestoreInfo::new);
	}

	@Override
	public String putContentStoreConfig(String configPath) {
		// The path is wrapped as an object with one "path" member, because put stores toString
		// text and getContentStoreConfig unwraps it.
		JSONObject config = new JSONObject();
		config.put("path", configPath);
		return put(CONTENT_STORE_CONFIG, config);
	}

	@Override
	public String getContentStoreConfig() {
		String text = read(CONTENT_STORE_CONFIG);
		// A stored object without "path" answers null, the same as a configuration never stored.
		return text == null ? null : new JSONObject(text).optString("path", null);
	}

	@Override
	public String putIndexConfig(IndexerConfig indexerConfig) {
		return put(INDEX_CONFIG, indexerConfig);
	}

	@Override
	public IndexerConfig getIndexConfig() {
		return get(INDEX_CONFIG, IndexerConfig::new);
	}

	@Override
	public String putLivingAtlasCredential(LivingAtlasAccessCredential credential) {
		// Credentials are keyed by their type's name, so the store holds at most one credential
		// per type and storing another replaces it.
		return putEntry(LIVING_ATLAS_CREDENTIALS, credential.getType().name(), credential);
	}

	@Override
	public LivingAtlasAccessCredential getLivingAtlasCredential(LivingAtlasAccessCredential.Type accountType) {
		return parse(getEntry(LIVING_ATLAS_CREDENTIALS, accountType.name()), LivingAtlasAccessCredential::new);
	}

	@Override
	public void removeLivingAtlasCredential(LivingAtlasAccessCredential.Type accountType) {
		removeEntry(LIVING_ATLAS_CREDENTIALS, accountType.name());
	}

	@Override
	public String putPostUpgradeConfig(PostUpgradeConfig postUpgradeConfig) {
		return put(POST_UPGRADE_CONFIG, postUpgradeConfig);
	}

	@Override
	public String putLivingAtlasConfig(LivingAtlasConfig liStatus) {
		return put(LIVING_ATLAS_CONFIG, liStatus);
	}

	@Override
	public LivingAtlasConfig getLivingAtlasConfig() {
		return get(LIVING_ATLAS_CONFIG, LivingAtlasConfig::new);
	}

	@Override
	public PostUpgradeConfig getPostUpgradeConfig() {
		return get(POST_UPGRADE_CONFIG, PostUpgradeConfig::new);
	}
}
