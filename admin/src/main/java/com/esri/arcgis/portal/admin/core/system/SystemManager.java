/*
 * Manages the site's system settings held in a ConfigStore: system properties, web adaptors and
 * their shared key, server directories, the database account, the indexer, the license manager,
 * entitlements and the search index file. Each public operation without the Local suffix passes
 * straight to its Local counterpart. The web adaptor, directory and reindex operations are
 * synchronized on the manager, so their read-check-write steps on the store do not interleave.
 * Registering a web adaptor relies on getWebAdaptorConfig to create the shared key on first use.
 * Reindexing needs a registered INDEX directory, whose index.json it reads, merges and rewrites.
 */
package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathLocator;
import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.store.ConfigStore;
import com.esri.arcgis.portal.admin.core.store.FileConfigStore;
import com.esri.arcgis.portal.admin.rest.ResourceNotFoundException;
import com.esri.arcgis.portal.admin.rest.util.KeyUtil;
import com.esri.arcgis.portal.util.FileUtil;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The site's system settings: web adaptors and their shared configuration, server directories, system properties,
 * database account, indexer, license manager, entitlements and the search index. The site has one machine,
 * so each operation applies its change through its ...Local twin.
 */
public class SystemManager {
	/**
	 * Key under which the database administrator's account JSON is written through
	 * FileConfigStore.write.
	 */
	public static final String DB_ADMIN_ACCOUNT = "db-admin-account";
	/**
	 * index.json holds one JSON object with an items array, a groups array and lastUpdated in
	 * milliseconds, and reindex maintains all three.
	 */
	public static final String INDEX_FILE = "index.json";
	public static final String INDEX_ITEMS = "items";
	public static final String INDEX_GROUPS = "groups";
	public static final String INDEX_LAST_UPDATED = "lastUpdated";

	private final ConfigStore configStore;
	private final Logger logger = LoggerFactory.getPortalAdminLogger(PathLocator.getDefaultLogHomeDir(), PathLocator.getEtcDir(false), PathLocator.getDefaultStatsDir());

	public SystemManager(ConfigStore configStore) {
		this.configStore = configStore;
	}

	/** The system properties (empty when none were set). */
	public SystemProperties getSystemProperties() {
		SystemProperties properties = configStore.getSystemProperties();
		// The store may hold no properties yet; callers then get an empty object instead of null.
		return properties == null ? new SystemProperties() : properties;
	}

	public void updateSystemPropertiesLocal(SystemProperties properties) {
		configStore.putSystemProperties(properties);
	}

	// ---- web adaptors -------------------------------------------------------------------------------------

	public WebAdaptor[] getAllWebAdaptors() {
		return configStore.getAllWebAdaptors();
	}

	public WebAdaptor getWebAdaptor(String id) {
		return configStore.getWebAdaptor(id);
	}

	public void registerWebAdaptor(WebAdaptor webAdaptor, boolean clearCache) {
		registerWebAdaptorLocal(webAdaptor, clearCache);
	}

	/** Gives the web adaptor an id (the one it had if its URL is registered already) and stores it. */
	public synchronized void registerWebAdaptorLocal(WebAdaptor webAdaptor, boolean clearCache) {
		String url = webAdaptor.getUrl();
		// A blank URL is rejected before an id is drawn, so no adaptor is stored without a URL.
		if (url == null || url.trim().isEmpty())
			throw new PortalException("The web adaptor URL is required.");
		String id = UUID.randomUUID().toString();
		for (WebAdaptor registered : configStore.getAllWebAdaptors()) {
			if (url.equalsIgnoreCase(registered.getUrl()))
				id = registered.getId();
		}
		webAdaptor.setId(id);
		configStore.putWebAdaptor(webAdaptor);
		// Called for its side effect: on the first registration it creates and stores the
		// configuration with the shared key.
		getWebAdaptorConfig();
		logger.log(Level.INFO, CommonLogCode.NO_CODE, "Web adaptor " + url + " registered with id " + id + ".");
	}

	public void editWebAdaptor(WebAdaptor webAdaptor, boolean clearCache) {
		editWebAdaptorLocal(webAdaptor, clearCache);
	}

	public synchronized void editWebAdaptorLocal(WebAdaptor webAdaptor, boolean clearCache) {
		// An edit only replaces an adaptor that already exists under the id the caller supplies;
		// no id is drawn here.
		if (configStore.getWebAdaptor(webAdaptor.getId()) == null)
			throw new ResourceNotFoundException("Web adaptor '" + webAdaptor.getId() + "' does not exist.");
		configStore.putWebAdaptor(webAdaptor);
	}

	public void unregisterWebAdaptor(String id) {
		unregisterWebAdaptorLocal(id);
	}

	public synchronized void unregisterWebAdaptorLocal(String id) {
		if (configStore.getWebAdaptor(id) == null)
			throw new ResourceNotFoundException("Web adaptor '" + id + "' does not exist.");
		configStore.removeWebAdaptor(id);
		logger.log(Level.INFO, CommonLogCode.NO_CODE, "Web adaptor " + id + " unregistered.");
	}

	/** The web adaptors' configuration; one with a new shared key is stored first if there is none. */
	public synchronized WebAdaptorConfig getWebAdaptorConfig() {
		WebAdaptorConfig config = configStore.getWebAdaptorConfig();
		if (config == null) {
			config = new WebAdaptorConfig();
			// The key is stored at once, so later calls return this same key rather than a new
			// random one.
			config.setSharedKey(newKey());
			configStore.putWebAdaptorConfig(config);
		}
		return config;
	}

	/** Stores the configuration; without a shared key it keeps the current one. */
	public synchronized void updateWebAdaptorConfig(WebAdaptorConfig config) {
		String key = config.getSharedKey();
		// A null or blank key keeps the current one, and getWebAdaptorConfig creates a key first
		// if none was stored, so the stored configuration always ends up with a key.
		if (key == null || key.trim().isEmpty())
			config.setSharedKey(getWebAdaptorConfig().getSharedKey());
		configStore.putWebAdaptorConfig(config);
	}

	private static String newKey() {
		// The 16 random bytes become 32 lowercase hex digits. Each byte is formatted unsigned, so
		// a byte of -1 gives ff and 10 gives 0a.
		byte[] bytes = new byte[16];
		new SecureRandom().nextBytes(bytes);
		StringBuilder key = new StringBuilder();
		for (byte b : bytes) {
			key.append(String.format("%02x", b));
		}
		return key.toString();
	}

	// ---- server directories -------------------------------------------------------------------------------

	public ServerDirectory[] getAllServerDirectories() {
		return configStore.getAllServerDirectories();
	}

	public ServerDirectory getServerDirectory(String name) {
		return configStore.getServerDirectory(name);
	}

	public ServerDirectory[] getServerDirectories(ServerDirectoryType type) {
		return configStore.getServerDirectoriesByType(type);
	}

	/** Registers a new directory; its folder is created and must be writable. */
	public synchronized void registerServerDirectory(ServerDirectory directory) {
		String name = directory.getName();
		// Checks run in the order name, type, duplicate name, path, so no folder is created unless
		// the first three pass.
		if (name == null || name.trim().isEmpty())
			throw new PortalException("The directory name is required.");
		if (directory.getDirectoryType() == null)
			throw new PortalException("The directory type is required.");
		if (configStore.getServerDirectory(name) != null)
			throw new PortalException("The directory '" + name + "' is already registered.");
		checkPath(directory);
		configStore.putServerDirectory(directory);
	}

	public void editDirectory(ServerDirectory directory) {
		editDirectoryLocal(directory);
	}

	/** Changes a registered directory; its type and description stay unless given. */
	public synchronized void editDirectoryLocal(ServerDirectory directory) {
		// The name is the lookup key; an unknown name is refused rather than created, so
		// registerServerDirectory is the only way to add one.
		ServerDirectory registered = configStore.getServerDirectory(directory.getName());
		if (registered == null)
			throw new ResourceNotFoundException("The directory '" + directory.getName() + "' does not exist.");
		// Type and description fall back to the stored values, but the physical path always comes
		// from the request and must be given.
		if (directory.getDirectoryType() == null)
			directory.setDirectoryType(registered.getDirectoryType());
		if (directory.getDescription() == null)
			directory.setDescription(registered.getDescription());
		checkPath(directory);
		configStore.putServerDirectory(directory);
	}

	private static void checkPath(ServerDirectory directory) {
		String path = directory.getDirectoryPath();
		if (path == null || path.trim().isEmpty())
			throw new PortalException("The physical path of the directory '" + directory.getName() + "' is required.");
		// mkdirs does nothing for an existing folder and its result is not checked, because the
		// next test covers both a failed creation and a path that names a file.
		new File(path).mkdirs();
		if (!new File(path).isDirectory() || !FileUtil.canWrite(path))
			throw new PortalException("The directory " + path + " cannot be created or written to.");
	}

	// ---- database, indexer, license manager ----------------------------------------------------------------

	/** Stores the database administrator's account (the password encrypted). */
	public void updateDBAdminAccountLocal(String username, String password) {
		// Only the username and the encrypted password are written, as one JSON string; the cast
		// below requires the store to be a FileConfigStore, otherwise ClassCastException is
		// thrown.
		JSONObject account = new JSONObject();
		account.put("username", username);
		account.put("password", KeyUtil.encryptKey(password, false));
		((FileConfigStore) configStore).write(DB_ADMIN_ACCOUNT, account.toString());
	}

	/** Stores the indexer's settings; its state stays unless given. */
	public void updateIndexerInfoLocal(IndexerInfo info) {
		IndexerInfo current = configStore.getIndexerInfo();
		// Settings sent without a state keep the stored state; if nothing is stored yet, the info
		// is saved as given and getState reports STARTED.
		if (!info.has(IndexerInfo.STATE) && current != null)
			info.setState(current.getState());
		configStore.putIndexerInfo(info);
	}

	public void updateLicenseManagerLocal(LicenseManagerInfo info) {
		configStore.putLicenseManagerInfo(info);
	}

	public LicenseManagerInfo getLicenseManagerInfo() {
		return configStore.getLicenseManagerInfo();
	}

	// ---- licensed apps and entitlements --------------------------------------------------------------------

	@SuppressWarnings("rawtypes")
	public Map getLicensedAppInfoMap() {
		// The resource is read again on each call, and a value other than AUTHORIZATION or
		// ENTITLEMENT makes valueOf throw.
		return LicensedAppsProperties.getLicensedAppInfos();
	}

	/** The app's stored entitlements (an empty list when none are stored). */
	public EntitlementsInfo getEntitlements(String appId) {
		List<JSONObject> entitlements = configStore.getAllOrgEntitlements().get(appId);
		EntitlementsInfo info = new EntitlementsInfo();
		info.setAppId(appId);
		// An app with nothing stored gets an empty list instead of null, so callers can iterate
		// directly.
		info.setEntitlements(entitlements == null ? new ArrayList<JSONObject>() : entitlements);
		return info;
	}

	public void putEntitlements(String appId, List<JSONObject> entitlements) {
		configStore.putOrgEntitlements(appId, entitlements);
	}

	// ---- search index -------------------------------------------------------------------------------------

	/**
	 * Updates the search index kept in index.json in the index directory: FILE_MODE adds (or, with delete,
	 * removes) the item ids listed in the file (a JSON array of ids or of objects with an id, or ids separated by
	 * line breaks, commas or blanks); GROUP_MODE does the same with the group.
	 */
	public synchronized void reindex(IndexOptions mode, String groupId, String file, boolean delete) {
		Set<String> ids = new LinkedHashSet<String>();
		String key;
		// GROUP_MODE uses only groupId and the other branch only file, so FILE_MODE or a null mode
		// both read the file.
		if (mode == IndexOptions.GROUP_MODE) {
			if (groupId == null || groupId.trim().isEmpty())
				throw new PortalException("A group id is required to reindex a group.");
			// The group id is trimmed, so ' g1 ' and 'g1' are the same entry.
			ids.add(groupId.trim());
			key = INDEX_GROUPS;
		} else {
			ids.addAll(readIds(file));
			key = INDEX_ITEMS;
		}
		// Only the first INDEX directory the store returns is used; with none registered the call
		// fails before any file is touched.
		ServerDirectory[] dirs = configStore.getServerDirectoriesByType(ServerDirectoryType.INDEX);
		if (dirs.length == 0)
			throw new PortalException("No index directory is registered.");
		File indexFile = new File(dirs[0].getDirectoryPath(), INDEX_FILE);
		try {
			// A missing index.json starts from an empty object, so the first reindex creates the
			// file.
			JSONObject index = indexFile.isFile() ? new JSONObject(FileUtil.readFileAsString(indexFile.getPath())) : new JSONObject();
			// The LinkedHashSet keeps the existing order and drops duplicates. With items [a,b]
			// and ids {b,c}, adding gives [a,b,c] and deleting gives [a].
			Set<String> entries = new LinkedHashSet<String>();
			JSONArray current = index.optJSONArray(key);
			for (int i = 0; current != null && i < current.length(); i++) {
				entries.add(current.getString(i));
			}
			if (delete)
				entries.removeAll(ids);
			else
				entries.addAll(ids);
			JSONArray updated = new JSONArray();
			for (String entry : entries) {
				updated.put(entry);
			}
			// Only the chosen key's array is replaced; the other array and any other fields are
			// written back unchanged. lastUpdated is refreshed even when nothing changed.
			index.put(key, updated);
			index.put(INDEX_LAST_UPDATED, System.currentTimeMillis());
			indexFile.getParentFile().mkdirs();
			FileUtil.writeStringToFile(indexFile.getPath(), index.toString(), true);
		} catch (Exception e) {
			// Read, parse and write failures are all rethrown as PortalException, with the cause
			// kept.
			throw new PortalException("Unable to update the index " + indexFile + ": " + e.getLocalizedMessage(), e);
		}
		// The count is of the requested ids, not of the entries actually added or removed.
		logger.log(Level.VERBOSE, CommonLogCode.NO_CODE, (delete ? "Removed " : "Indexed ") + ids.size() + " " + key + ".");
	}

	private static Set<String> readIds(String file) {
		Set<String> ids = new LinkedHashSet<String>();
		// A null or missing file is reported before anything is read.
		if (file == null || !new File(file).isFile())
			throw new PortalException("The file " + file + " listing the items to reindex does not exist.");
		try {
			String text = FileUtil.readFileAsString(file).trim();
			// The trimmed text decides the format. A leading [ means JSON; anything else is split
			// on runs of whitespace and commas, so 'a, b' and 'c' on the next line yield a, b and
			// c.
			if (text.startsWith("[")) {
				JSONArray array = new JSONArray(text);
				for (int i = 0; i < array.length(); i++) {
					JSONObject item = array.optJSONObject(i);
					// An object element must carry an id field, otherwise getString throws and the
					// whole read fails. Any other element is taken in its string form, so the
					// number 42 becomes 42.
					ids.add(item != null ? item.getString("id") : array.get(i).toString());
				}
			} else {
				for (String id : text.split("[\\s,]+")) {
					// A leading comma yields an empty first token, which is skipped, and an empty
					// file yields no ids at all.
					if (!id.isEmpty())
						ids.add(id);
				}
			}
		} catch (Exception e) {
			throw new PortalException("Unable to read the items to reindex from " + file + ": " + e.getLocalizedMessage(), e);
		}
		return ids;
	}
}
