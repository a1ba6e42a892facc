package com.esri.arcgis.portal.admin.core.site;

import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.admin.security.IdentityStoreConfig;
import com.esri.arcgis.discovery.admin.security.IdentityStoreType;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathLocator;
import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.federation.ServerFederationManager;
import com.esri.arcgis.portal.admin.core.log.LogManager;
import com.esri.arcgis.portal.admin.core.security.SSLManager;
import com.esri.arcgis.portal.admin.core.security.SecurityConfig;
import com.esri.arcgis.portal.admin.core.security.SiteConfig;
import com.esri.arcgis.portal.admin.core.security.SiteSecurityManager;
import com.esri.arcgis.portal.admin.core.store.ConfigStore;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreConnection;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.admin.core.store.FileConfigStore;
import com.esri.arcgis.portal.admin.core.store.content.FileSystemContentStore;
import com.esri.arcgis.portal.admin.core.system.IndexerInfo;
import com.esri.arcgis.portal.admin.core.system.ServerDirectory;
import com.esri.arcgis.portal.admin.core.system.ServerDirectoryType;
import com.esri.arcgis.portal.admin.core.system.SystemManager;
import com.esri.arcgis.portal.admin.core.system.SystemProperties;
import com.esri.arcgis.portal.admin.rest.machines.PortalMachine;
import com.esri.arcgis.portal.util.FileUtil;
import com.esri.arcgis.portal.util.PathFinder;

import java.io.File;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.UUID;

/**
 * The portal site on this machine. At first use it connects the configuration store and, if the store holds no
 * site yet, sets one up: a site config with a generated key and password, this machine as the site's portal
 * machine, the content, db, index and temp directories under the portal's home, the built-in identity stores and
 * a self-signed certificate. It holds the site's managers.
 */
public class SiteManager {
	/** Toggles that the resources flip; nothing here reads them. */
	public static boolean stateFlag;
	public static boolean toggleFlag;
	public static boolean stateToggle;

	public static final String HA_PLUGIN = "ha-plugin";
	public static final String HA_PLUGIN_STATE = "state";
	public static final String HA_PLUGIN_RUNNING = "RUNNING";
	public static final String HA_PLUGIN_PAUSED = "PAUSED";

	private static SiteManager instance = null;

	private final Logger logger = LoggerFactory.getPortalAdminLogger(PathLocator.getDefaultLogHomeDir(), PathLocator.getEtcDir(false), PathLocator.getDefaultStatsDir());
	private ConfigStore configStore = null;
	private Exception failure = null;
	private SystemManager systemManager;
	private SiteSecurityManager siteSecurityManager;
	private ServerFederationManager serverFederationManager;
	private SSLManager sslManager;
	private LogManager logManager;

	/**
	 * Locks the class, as resetMachine does. Setup runs once per instance; a failure is logged and
	 * kept, not thrown, so later calls get the same unconfigured instance until resetMachine
	 * clears it.
	 */
	public static synchronized SiteManager getInstance() {
		if (instance == null) {
			instance = new SiteManager();
			instance.initialize();
		}
		return instance;
	}

	private void initialize() {
		try {
			configStore = ConfigStoreFactory.getConfigStore();
			systemManager = new SystemManager(configStore);
			siteSecurityManager = new SiteSecurityManager(configStore);
			// Throws unless the store is a FileConfigStore, and that fails the whole setup.
			serverFederationManager = new ServerFederationManager(getFileConfigStore());
			sslManager = new SSLManager(configStore);
			logManager = new LogManager(configStore);
			// The managers are built first because createSite uses sslManager.
			if (configStore.getSiteConfig() == null)
				createSite();
			logManager.applyStoredConfiguration();
		} catch (Exception e) {
			// The store is dropped so isSiteInitialized answers false; the failure feeds
			// assertSiteConfigured's message.
			failure = e;
			configStore = null;
			logger.log(Level.SEVERE, CommonLogCode.NO_CODE, "Unable to set up the portal site: " + e.getLocalizedMessage());
		}
	}

	private void createSite() throws Exception {
		SecureRandom random = new SecureRandom();
		// The first argument is a UUID without dashes, 32 hex digits. The second joins two random
		// longs with the sign bit cleared, in base 36: up to 13 digits each and never a minus
		// sign.
		configStore.putSiteConfig(new SiteConfig(UUID.randomUUID().toString().replace("-", ""), Long.toString(random.nextLong() & Long.MAX_VALUE, 36) + Long.toString(random.nextLong() & Long.MAX_VALUE, 36)));
		String machineName = getMachineName();
		configStore.putPortalMachine(new PortalMachine(machineName, "https://" + machineName + ":7443/arcgis"));
		for (ServerDirectoryType type : ServerDirectoryType.values()) {
			String name = type.name().toLowerCase();
			// E.g. CONTENT becomes <portal home>/arcgisportal/content; the name is also the
			// directory's key.
			File dir = new File(PathFinder.getPortalHomeDir() + File.separator + "arcgisportal" + File.separator + name);
			dir.mkdirs();
			configStore.putServerDirectory(new ServerDirectory(name, dir.getAbsolutePath(), type));
		}
		configStore.putSecurityConfig(new SecurityConfig(new IdentityStoreConfig(IdentityStoreType.BUILTIN, null, null), new IdentityStoreConfig(IdentityStoreType.BUILTIN, null, null)));
		configStore.putSystemProperties(new SystemProperties());
		// Each step is stored as it runs; if this one fails, the site config is already stored, so
		// the next start skips createSite.
		sslManager.createSelfSignedCertificate(machineName);
		logger.log(Level.INFO, CommonLogCode.NO_CODE, "The portal site was set up on " + machineName + ".");
	}

	/** This machine's host name (localhost if it has none). */
	public static String getMachineName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			return "localhost";
		}
	}

	/** Whether the configuration store is connected. */
	public boolean isSiteInitialized() {
		return configStore != null;
	}

	/** Whether the site is set up: a site config and a content directory are stored. */
	public boolean isSiteConfigured() {
		// rollbackHA relies on the content directory this checks for.
		return isSiteInitialized() && configStore.getSiteConfig() != null && configStore.getServerDirectoriesByType(ServerDirectoryType.CONTENT).length > 0;
	}

	public void assertSiteConfigured() {
		if (!isSiteConfigured())
			throw new SiteCreationException("The portal site has not been configured." + (failure == null ? "" : " " + failure.getLocalizedMessage()), failure);
	}

	public ConfigStore getConfigStore() {
		return configStore;
	}

	/** The configuration store, which must be a FileConfigStore for what the ConfigStore interface does not hold. */
	public FileConfigStore getFileConfigStore() {
		if (!(configStore instanceof FileConfigStore))
			throw new PortalException("The configuration store is not a " + FileConfigStore.class.getSimpleName() + ".");
		return (FileConfigStore) configStore;
	}

	public SystemManager getSystemManager() {
		return systemManager;
	}

	public SiteSecurityManager getSiteSecurityManager() {
		return siteSecurityManager;
	}

	public ServerFederationManager getServerFederationManager() {
		return serverFederationManager;
	}

	public SSLManager getSSLManager() {
		return sslManager;
	}

	public LogManager getLogManager() {
		return logManager;
	}

	// ---- HA and machine operations ------------------------------------------------------------------------

	public void pauseHAPluginLocal() {
		setHAPluginState(HA_PLUGIN_PAUSED);
	}

	public void resumeHAPluginLocal() {
		setHAPluginState(HA_PLUGIN_RUNNING);
	}

	private void setHAPluginState(String state) {
		assertSiteConfigured();
		JSONObject plugin = new JSONObject();
		plugin.put(HA_PLUGIN_STATE, state);
		// Overwrites ha-plugin.json with e.g. {"state":"PAUSED"}.
		getFileConfigStore().write(HA_PLUGIN, plugin.toString());
		logger.log(Level.INFO, CommonLogCode.NO_CODE, "The HA plugin is " + state.toLowerCase() + ".");
	}

	/** RUNNING unless it was paused. */
	public String getHAPluginState() {
		// Not guarded by assertSiteConfigured: with no store connected, getFileConfigStore throws
		// PortalException.
		String text = getFileConfigStore().read(HA_PLUGIN);
		return text == null ? HA_PLUGIN_RUNNING : new JSONObject(text).optString(HA_PLUGIN_STATE, HA_PLUGIN_RUNNING);
	}

	/**
	 * Takes this machine out of its site: empties the configuration store that the connection names and the
	 * database directory, and forgets the site, so that the next use sets up a new one.
	 */
	public void resetMachine(ConfigStoreConnection connection, String dbDirectory) {
		synchronized (SiteManager.class) {
			// A fresh store from the given connection, not the one this site uses; cleanup runs on
			// that one.
			ConfigStore store = ConfigStoreFactory.connect(connection);
			store.cleanup();
			store.disconnect();
			// Only an existing directory is emptied, by deleting and recreating it.
			if (dbDirectory != null && !dbDirectory.isEmpty() && new File(dbDirectory).isDirectory()) {
				FileUtil.deleteDir(dbDirectory);
				new File(dbDirectory).mkdirs();
			}
			// The factory's own store is disconnected, and the connection file is read again on
			// next use.
			ConfigStoreFactory.reset();
			configStore = null;
			// The next getInstance builds a new SiteManager, which sets up a new site if the store
			// is empty; this object is left without a store.
			instance = null;
			logger.log(Level.INFO, CommonLogCode.NO_CODE, "This machine was reset.");
		}
	}

	/** Makes this machine the only machine of the site. */
	public void restoreToStandAlonePortal() {
		assertSiteConfigured();
		String machineName = getMachineName();
		// The list is read before the loop, so removing entries does not disturb it. Host names
		// compare ignoring case, and entries are removed by base URL, their key.
		for (PortalMachine machine : configStore.getAllPortalMachines()) {
			if (!machineName.equalsIgnoreCase(machine.getMachineName()))
				configStore.removePortalMachine(machine.getBaseUrl());
		}
		logger.log(Level.INFO, CommonLogCode.NO_CODE, "The portal was restored to a stand-alone portal.");
	}

	/** Deletes the HA files of the content store. */
	public void rollbackHA() throws Exception {
		assertSiteConfigured();
		// Index 0 is the content directory with the lowest name, as entries come in key order;
		// assertSiteConfigured ensures there is one.
		new FileSystemContentStore(configStore.getServerDirectoriesByType(ServerDirectoryType.CONTENT)[0].getDirectoryPath()).deleteHAConfigFiles();
		logger.log(Level.INFO, CommonLogCode.NO_CODE, "The HA configuration files were deleted.");
	}

	public void stopIndexer() {
		setIndexerState(IndexerInfo.STOPPED);
	}

	public void startIndexer() {
		setIndexerState(IndexerInfo.STARTED);
	}

	private void setIndexerState(String state) {
		assertSiteConfigured();
		IndexerInfo info = configStore.getIndexerInfo();
		// With no indexer info stored yet, a default one is created and stored.
		if (info == null)
			info = new IndexerInfo();
		info.setState(state);
		configStore.putIndexerInfo(info);
		logger.log(Level.INFO, CommonLogCode.NO_CODE, "The indexer is " + state.toLowerCase() + ".");
	}
}
