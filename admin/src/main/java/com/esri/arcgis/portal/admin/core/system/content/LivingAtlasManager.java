/*
 * Manages Living Atlas settings for the portal admin through a shared ConfigStore that initialize
 * must supply before any other method can reach it. Access credentials are stored, removed and
 * read one credential type at a time, and the post-upgrade flag is kept inside the stored
 * PostUpgradeConfig. Turning Living Atlas content on or off calls the system manager's reindex
 * with a file of items kept in the template directory. Store failures on the credential and flag
 * readers are logged and turned into null, false or an empty set. The setters and reindex paths
 * instead throw PortalException.
 */
package com.esri.arcgis.portal.admin.core.system.content;

import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathLocator;
import com.esri.arcgis.portal.admin.AdminLogCode;
import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.ResourceManager;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.site.migration.PostUpgradeConfig;
import com.esri.arcgis.portal.admin.core.store.ConfigStore;
import com.esri.arcgis.portal.admin.core.system.IndexOptions;
import com.esri.arcgis.portal.admin.core.system.content.LivingAtlasAccessCredential.Type;
import com.esri.arcgis.portal.admin.rest.system.content.LivingAtlasConfig;
import com.esri.arcgis.portal.util.FileUtil;
import com.esri.arcgis.portal.util.PathFinder;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class LivingAtlasManager implements ResourceManager {
		
	private static final String[] livingAtlasFilePaths = {decode(""), decode(""), decode("")};
	/**
	 * Stays null until initialize runs. Config getters and setters skip their work in that case,
	 * while the credential methods fail inside their try blocks and only log a warning.
	 */
	private ConfigStore configStore = null;
			
	//Singleton design pattern implementation
	private static class InstanceHolder {
		/**
		 * The holder class is loaded on the first getInstance call, so the JVM's class
		 * initialization creates this instance once, lazily and under its own locking; the public
		 * constructor can still make separate instances.
		 */
		private static final LivingAtlasManager instance = new LivingAtlasManager();
	}
	public static LivingAtlasManager getInstance() {
		return InstanceHolder.instance;
	}

	private Logger logger = null;

	public LivingAtlasManager() {
		// Log, etc and stats directories come from the default locations, so every instance logs
		// to the same portal admin log.
		logger = LoggerFactory.getPortalAdminLogger(PathLocator.getDefaultLogHomeDir(), PathLocator.getEtcDir(false), PathLocator.getDefaultStatsDir());
	}

	@Override
	public void initialize(ConfigStore configStore) {
		// No other method works before this call, since it alone sets the store.
		this.configStore = configStore;
	}
	
	/**Accepts comma separated types. Values of this parameter must be from {@link LivingAtlasAccessCredential.Type} */
	public void storeLivingAtlasAccessCredentials(String csvTypes, String username, String password) {
		Type[] types = LivingAtlasAccessCredential.getTypes(csvTypes);

		// Each type gets its own credential object with the same username and password.
		for(Type type : types) {
			try {
				LivingAtlasAccessCredential credential = new LivingAtlasAccessCredential();
				credential.setUsername(username);
				credential.setPassword(password);
				credential.setType(type);
				configStore.putLivingAtlasCredential(credential);
				logger.log(Level.VERBOSE, AdminLogCode.LIVING_ATLAS_ACCESS_CREDENTIAL_STORED_SUCCESSFULLY.params(type.name()));
			} catch (Exception e) {
				logger.debug(e);
				logger.log(Level.WARNING, AdminLogCode.FAILED_TO_STORE_LIVING_ATLAS_ACCESS_CREDENTIAL.params(type.name()), e);
			}
		}
	}
	/**Accepts comma separated types. Values of this parameter must from {@link LivingAtlasAccessCredential.Type} */
	public void removeLivingAtlasAccessCredentials(String csvTypes) {
		Type[] types = LivingAtlasAccessCredential.getTypes(csvTypes);

		// Types are removed one by one, and a failure for one type does not stop removal of the
		// rest.
		for(Type type : types) {
			try {
				configStore.removeLivingAtlasCredential(type);
				logger.log(Level.VERBOSE, AdminLogCode.LIVING_ATLAS_ACCESS_CREDENTIAL_REMOVED_SUCCESSFULLY.params(type.name()));
			} catch (Exception e) {
				logger.debug(e);
				logger.log(Level.WARNING, AdminLogCode.FAILED_TO_REMOVE_LIVING_ATLAS_ACCESS_CREDENTIAL.params(type.name()), e);
			}
		}
	}
	/**Access credential for the given type. Value of type parameter must be from {@link Type}*/
	public LivingAtlasAccessCredential getLivingAtlasAccessCredentials(Type type) {
		LivingAtlasAccessCredential credential = null;
		
		try {
			// The result is null when the store has nothing for this type or when reading fails,
			// so callers must check for null.
			credential = configStore.getLivingAtlasCredential(type);
		} catch (Exception e) {
			logger.debug(e);
			logger.log(Level.WARNING, AdminLogCode.FAILED_TO_GET_LIVING_ATLAS_ACCESS_CREDENTIAL, e);
		}
		
		return credential;
	}

	public boolean isUpgradeLivingAtlasEnabled() {
		// Stays true only when a PostUpgradeConfig exists and reports the flag as enabled; a
		// missing config or any read error gives false.
		boolean success = true;
		
		try {
			PostUpgradeConfig postUpdate = configStore.getPostUpgradeConfig();
			if(postUpdate==null) success = false;
			else success = postUpdate.isUpgradeLivingAtlasEnabled();
		} catch (Exception e) {
			logger.debug(e);
			success = false;
		}
		
		return success;
	}
	public void setUpgradeLivingAtlasEnabled(boolean enableUpgradeLivingAtlas) {

		try {
			PostUpgradeConfig postUpdate = configStore.getPostUpgradeConfig();
			// With no stored config, a fresh one is made so the flag can still be saved.
			if(postUpdate==null) postUpdate = PostUpgradeConfig.getInstance();
			// The returned object, not the original, is the one saved, so the updated value is
			// what reaches the store.
			postUpdate = postUpdate.updateUpgradeLivingAtlasEnabled(enableUpgradeLivingAtlas);
			configStore.putPostUpgradeConfig(postUpdate);
		} catch (Exception e) {
			logger.debug(e);
			// Unlike the reader above, a failure here reaches the caller as PortalException.
			throw new PortalException(e);
		}
	}

	public Set<String> readLivingAtlasItems() {
		Set<String> items = new HashSet<String>();
		
		try {
			String livingAtlasFilePath = PathFinder.getTemplateDir() + File.separator + "livingatlas-items.txt";
			if (StringUtils.isNoneEmpty(livingAtlasFilePath)) {
				String content = FileUtil.readFileAsString(livingAtlasFilePath);
				// The file is one comma-separated list: a content of "a1, b2\n" yields {"a1",
				// "b2"} after trimming. An empty field such as in "a,,b" adds an empty string, and
				// duplicates collapse in the set.
				String[] newItems = content.split(",");
				for (String item : newItems) {
					items.add(item.trim());
				}
			}
		} catch (Exception e) {
			logger.debug(e);
		}

		return items;
	}
	
	/**
	 * Sets the living atlas config object
	 * @param enabled
	 */
	public void setLivingAtlasConfig(boolean enabled) {
	    if (configStore != null) {
	    	// The new config carries only the enabled flag and replaces whatever was stored
	    	// before.
	    	LivingAtlasConfig config = new LivingAtlasConfig();
	    	config.setEnabled(enabled);
	        configStore.putLivingAtlasConfig(config);
	    }
	}
	
    /**
     * Returns {@link LivingAtlasConfig} object
     * @return {@link LivingAtlasConfig}
     */
    public LivingAtlasConfig getLivingAtlasConfig() {         
    	LivingAtlasConfig config = null;
        
        if (configStore != null) {
        	config = configStore.getLivingAtlasConfig();
        }
    
        // Null both before initialize and when no config has been stored.
        return config;
    }
	
	/**
	 * Synchronized together with enableLivingAtlasContent, so two toggles on this instance never
	 * reindex at the same time.
	 */
	public synchronized void disableLivingAtlasContent() {

		try {
			if (configStore != null) {
				// read the current living atlas config
				LivingAtlasConfig config = configStore.getLivingAtlasConfig();
				// Reindexing runs when no config is stored or it says enabled; an already disabled
				// state skips the work.
				if (config == null || config.isEnabled()) {
					// reindex living atlas content
					File file = new File(PathFinder.getTemplateDir() + File.separator + "livingatlas-disable.txt");
					// Runs in file mode with no group id, using the disable item file and the flag
					// set to true.
					SiteManager.getInstance().getSystemManager().reindex(IndexOptions.FILE_MODE, null, file.toString(), true);				
				}
			}
		} catch (Exception e) {
			logger.debug(e);
			throw new PortalException(e);
		}
	}

	public synchronized void enableLivingAtlasContent() {

		try {
			if (configStore != null) {
				// read the current living atlas config
				LivingAtlasConfig config = configStore.getLivingAtlasConfig();
				// The mirror of the disable check: it reindexes only when no config exists or
				// content is currently disabled.
				if (config == null || !config.isEnabled()) {
					// reindex living atlas content
					File file = new File(PathFinder.getTemplateDir() + File.separator + "livingatlas-enable.txt");
					// Same file-mode reindex as disabling, but with the enable item file and the
					// flag set to false.
					SiteManager.getInstance().getSystemManager().reindex(IndexOptions.FILE_MODE, null, file.toString(), false);				
				}
			}
		} catch (Exception e) {
			logger.debug(e);
			throw new PortalException(e);
		}
	}

    public void disableLivingAtlasGroup(String groupId) {
        try {
            // Group mode passes the group id and no file. It does not check configStore and is not
            // synchronized with the content toggles.
            SiteManager.getInstance().getSystemManager().reindex(IndexOptions.GROUP_MODE, groupId, null, true); 
        } catch (Exception e) {
            logger.debug(e);
            throw new PortalException(e);
        }
    }


 // XOR-decodes an obfuscated string constant
 private static String decode(String encoded) {
        // Each character is XORed with key[i % 5], so index 7 uses key[2], the key repeats every
        // five characters, and applying the function twice returns the input.
        int plen = 5; char [] pkey = new char[] {84, 86, 42, 31, 116}; 
        char[] earr = encoded.toCharArray(); 
        for(int i=0; i<earr.length; i++) { 
            earr[i] = (char) (earr[i] ^ pkey[i%plen]); 
        } 
        // Interning makes equal results share one String instance.
        return new String(earr).intern();
    	}

 }
