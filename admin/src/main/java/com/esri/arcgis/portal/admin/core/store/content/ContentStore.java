package com.esri.arcgis.portal.admin.core.store.content;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.persistence.objectstore.IObjectStore;
import com.esri.arcgis.portal.admin.core.security.SiteConfig;
import com.esri.arcgis.portal.admin.core.site.backuprestore.BackupRestoreMode;
import com.esri.arcgis.portal.admin.core.site.backuprestore.ImportSiteException;
import com.esri.arcgis.portal.util.EnhancedProperties;

import java.util.List;
import java.util.Map;

public abstract interface ContentStore {
  
  public abstract void configureInitialPortalContent(boolean force);
  
  public abstract void configureInitialPortalContent();
  
  public abstract void configurePortalSiteContent();
  
  public abstract void configureSharingAPI();
  
  public abstract void storeArchivedPortalConfig();
  
  public abstract void deleteHAConfigFiles()
    throws Exception;
  
  public abstract EnhancedProperties getPortalConfigProperties();
  
  public abstract void updateHelperServices(String oldPortalUrl)
    throws Exception;
  
  public abstract void updateItemUrls(String oldPortalUrl, Map<String, String> config)
    throws Exception;
  
  public abstract EnhancedProperties getNodesProperties();
  
  public abstract void validateSharedContent()
    throws Exception;
  
  public abstract void savePortalConfigProperties(EnhancedProperties properties);
  
  public abstract void savePortalHAConfigProperties(EnhancedProperties properties);
  
  public abstract EnhancedProperties getPortalHAConfigProperties();
  
  public abstract void saveNodesProperties(EnhancedProperties properties);
  
  public abstract JSONObject getPropertiesJson()
    throws Exception;
  
  public abstract void SavePropertiesJson(JSONObject propertiesJson)
    throws Exception;
  
  public abstract void updateProductConfiguration()
    throws Exception;
  
  public abstract boolean validateContentStore();
  
  public abstract JSONObject getSiteKeyJson();
  
  public abstract void storeSiteKeyToContent(SiteConfig siteConfig);
  
  public abstract JSONObject preImportConfiguration(String portalContentPath, String portalId, BackupRestoreMode importMode, String targetPortalUrl)
    throws ImportSiteException;
  
  public abstract void importContentStore(String sourceDir, String portalId)
    throws ImportSiteException;
  
  public abstract void rollbackContentStore(String localDir, JSONObject backupJson)
    throws ImportSiteException, Exception;
  
  public abstract boolean isDirUpdateRequired(String localDir);
  
  public abstract void exportContentStore(ContentStore target, String localDir, List<String> paths)
    throws Exception;
  
  public abstract String getContent(String localFile)
    throws Exception;
  
  public abstract void putContent(String localDir, String contentJson)
    throws Exception;
  
  public abstract String getDBStagingDir()
    throws Exception;
  
  public abstract String backupContentStore(String localDir, String format)
    throws Exception;
  
  public abstract JSONObject getUpgradeBackupPropertiesJson(String localFile)
    throws Exception;
  
  public abstract JSONObject getAccountSettings()
    throws Exception;
  
  public abstract void SaveAccountSettings(JSONObject accountSettings)
    throws Exception;
  
  public abstract JSONObject getUpgradeBackupAccountSettings(String localFile)
    throws Exception;
  
  public abstract JSONObject getContentStoreJson()
    throws Exception;
  
  public abstract void setContentStoreJson(JSONObject data)
    throws Exception;
  
  public abstract IObjectStore getObjectStore();
}
