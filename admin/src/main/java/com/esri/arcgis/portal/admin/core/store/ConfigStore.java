/*
 * Declares the contract for reading and writing portal configuration in a backing store, opened
 * with connect and closed with disconnect. Settings that exist once per portal, such as token,
 * security, SSL and site configuration, have a getter with no arguments. Repeated entries are
 * addressed by a key: web adaptors and server directories by id, portal machines by base URL,
 * organization entitlements by item id, and Living Atlas credentials by account type. Every put
 * method returns a String, and only some kinds of entry have a remove method.
 */
package com.esri.arcgis.portal.admin.core.store;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.LogConfig;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This is an interface for the class that stores
 * portal configuration data.
 *
 */
public interface ConfigStore {
    
    /**
     * ConfigStoreConnection is a JSON object that defines key names for username, password, class,
     * connectionString, driver and version, which a caller can set before passing it here.
     */
    void connect(ConfigStoreConnection connectionInfo);
    void disconnect();
    void cleanup();
        
    String putWebAdaptorConfig(WebAdaptorConfig webAdaptorConfig);
    WebAdaptorConfig getWebAdaptorConfig();
    /**
     * Takes no key because there is a single web adaptor configuration; individual web adaptors
     * are removed by id through removeWebAdaptor.
     */
    void removeWebAdaptorConfig();

    String putWebAdaptor(WebAdaptor webAdaptor);
    WebAdaptor getWebAdaptor(String id);
    WebAdaptor[] getAllWebAdaptors();
    void removeWebAdaptor(String id);
    
    String putServerDirectory(ServerDirectory serverDirectory);
    ServerDirectory getServerDirectory(String id);
    ServerDirectory[] getAllServerDirectories();
    ServerDirectory[] getServerDirectoriesByType(ServerDirectoryType type);
    void removeServerDirectory(String id);
    
    String putTokenConfig(TokenConfig tokenConfig);
    TokenConfig getTokenConfig();
    
    String putSecurityConfig(SecurityConfig securityConfig);
    SecurityConfig getSecurityConfig();
    
    String putLanguagesConfig (List<String> languagesConfig);
    List<String> getLanguagesConfig ();
    
    String putIndexerInfo(IndexerInfo indexerInfo);
    IndexerInfo getIndexerInfo();
    
    String putSystemProperties(SystemProperties systemProperties);
    SystemProperties getSystemProperties();
    
    String putLogConfig(LogConfig logConfig);
    LogConfig getLogConfig();
    
    String putLicenseManagerInfo(LicenseManagerInfo licenseManagerInfo);
    LicenseManagerInfo getLicenseManagerInfo();
    
    /**
     * Entitlements are given as a list of JSON objects under a String item id.
     * removeOrgEntilements takes the same kind of id, and getAllOrgEntitlements returns the lists
     * in a map keyed by String.
     */
    String putOrgEntitlements(String itemId, List<JSONObject> entitlements);
    void removeOrgEntilements (String itemId);
    Map<String, List<JSONObject>> getAllOrgEntitlements ();
    
    SSLConfig getSSLConfig();
    String putSSLConfig(SSLConfig sslCertificate);
    /**
     * The key store is passed as raw bytes, separate from the SSLConfig object that getSSLConfig
     * and putSSLConfig handle.
     */
    byte[] getKeyStore () ;
    String putKeyStore(byte[] keyStore);
    
    String putPortalMachine(PortalMachine sm);
    PortalMachine getPortalMachine(String baseUrl);
    /**
     * Unlike getAllWebAdaptors and getAllServerDirectories, which return arrays, this getter
     * returns portal machines as an ArrayList.
     */
    ArrayList<PortalMachine> getAllPortalMachines();
    void removePortalMachine(String baseUrl);
    
    String putSiteConfig(SiteConfig siteConfig) ;
    SiteConfig getSiteConfig();
    
    String putBackupRestoreInfo(BackupRestoreInfo backupRestoreInfo);
    BackupRestoreInfo getBackupRestoreInfo ();
    
    String putContentStoreConfig(String configPath);
    String getContentStoreConfig();

    String putIndexConfig(IndexerConfig indexerConfig);
    IndexerConfig getIndexConfig();
    
    String putLivingAtlasCredential(LivingAtlasAccessCredential credential);
    /**
     * The account type is the key for lookup and removal, while the put method takes the whole
     * credential.
     */
    LivingAtlasAccessCredential getLivingAtlasCredential(LivingAtlasAccessCredential.Type accountType);
    void removeLivingAtlasCredential(LivingAtlasAccessCredential.Type accountType);
    
    String putPostUpgradeConfig(PostUpgradeConfig postUpgradeConfig);
    
    String putLivingAtlasConfig(LivingAtlasConfig liStatus);
    
    LivingAtlasConfig getLivingAtlasConfig();
    
    PostUpgradeConfig getPostUpgradeConfig();
}
