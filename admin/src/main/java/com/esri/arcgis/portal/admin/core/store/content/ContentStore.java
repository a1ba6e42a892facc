/*
 * Declares operations on the portal's content store, covering several kinds of work. It seeds
 * initial and site content. It reads and saves portal, high-availability and node properties as
 * EnhancedProperties, and reads and writes JSON settings. It moves content through backup, export,
 * import and rollback. Raw content is read and written as Strings by path, and getObjectStore
 * exposes the underlying IObjectStore. Many methods declare a checked Exception, so callers of
 * those methods must handle it.
 */
package com.esri.arcgis.portal.admin.core.store.content;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.persistence.objectstore.IObjectStore;
import com.esri.arcgis.portal.admin.core.security.SiteConfig;
import com.esri.arcgis.portal.admin.core.site.backuprestore.BackupRestoreMode;
import com.esri.arcgis.portal.admin.core.site.backuprestore.ImportSiteException;
import com.esri.arcgis.portal.util.EnhancedProperties;

import java.util.List;
import java.util.Map;

public interface ContentStore {
  
  public void configureInitialPortalContent(boolean overWrite);
  
  public void configureInitialPortalContent();
  
  public void configurePortalSiteContent();
  
  public void configureSharingAPI();
  
  public void storeArchivedPortalConfig();
  
  public void deleteHAConfigFiles()
    throws Exception;
  
  public EnhancedProperties getPortalConfigProperties();
  
  public void updateHelperServices(String baseUrl)
    throws Exception;
  
  public void updateItemUrls(String baseUrl, Map<String, String> patterns)
    throws Exception;
  
  public EnhancedProperties getNodesProperties();
  
  public void validateSharedContent()
    throws Exception;
  
  public void savePortalConfigProperties(EnhancedProperties properties);
  
  public void savePortalHAConfigProperties(EnhancedProperties properties);
  
  public EnhancedProperties getPortalHAConfigProperties();
  
  public void saveNodesProperties(EnhancedProperties properties);
  
  public JSONObject getPropertiesJson()
    throws Exception;
  
  public void SavePropertiesJson(JSONObject propertiesJson)
    throws Exception;
  
  public void updateProductConfiguration()
    throws Exception;
  
  public boolean validateContentStore();
  
  public JSONObject getSiteKeyJson();
  
  public void storeSiteKeyToContent(SiteConfig siteConfig);
  
  /**
   * preImportConfiguration, importContentStore and rollbackContentStore all report failure as
   * ImportSiteException and take content store JSON. The first two take it as a String, while
   * rollback takes a JSONObject together with a backup key prefix.
   */
  public JSONObject preImportConfiguration(String backupPath, String objectStore, BackupRestoreMode mode, String contentStoreJson)
    throws ImportSiteException;
  
  public void importContentStore(String contentImportPath, String contentStoreJson)
    throws ImportSiteException;
  
  public void rollbackContentStore(String backupKeyPrefix, JSONObject backupContentStoreJson)
    throws ImportSiteException, Exception;
  
  public boolean isDirUpdateRequired(String backupPath);
  
  /**
   * The destination is itself a ContentStore, so export works between any two implementations of
   * this interface.
   */
  public void exportContentStore(ContentStore destContentStore, String prefix, List<String> updatedItemIds)
    throws Exception;
  
  public String getContent(String path)
    throws Exception;
  
  public void putContent(String path, String content)
    throws Exception;
  
  public String getDBStagingDir()
    throws Exception;
  
  /**
   * Takes the source content store JSON as a String and returns a String, whereas
   * getContentStoreJson and setContentStoreJson work with a JSONObject.
   */
  public String backupContentStore(String contentBackupLocation, String srcContentStoreJson)
    throws Exception;
  
  /**
   * The upgrade-backup getters take a backup location. getPropertiesJson and getAccountSettings,
   * which return the same kinds of JSON, take none.
   */
  public JSONObject getUpgradeBackupPropertiesJson(String contentBackupLocation)
    throws Exception;
  
  public JSONObject getAccountSettings()
    throws Exception;
  
  public void SaveAccountSettings(JSONObject accountSettings)
    throws Exception;
  
  public JSONObject getUpgradeBackupAccountSettings(String contentBackupLocation)
    throws Exception;
  
  public JSONObject getContentStoreJson()
    throws Exception;
  
  public void setContentStoreJson(JSONObject contentStoreJson)
    throws Exception;
  
  public IObjectStore getObjectStore();
}
