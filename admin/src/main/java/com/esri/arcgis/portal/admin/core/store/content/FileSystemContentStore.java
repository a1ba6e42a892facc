/*
 * Manages a portal's shared content directory on the local file system, rooted at the base
 * directory passed to the constructor. It seeds that directory from template folders or zip
 * archives, reads and writes the properties and JSON files kept under its items subtree, rewrites
 * URLs in tokenized files, and copies, renames and validates the whole directory for export,
 * backup, import and rollback. Most methods build fixed paths under the base directory, so any
 * change to the layout has to stay consistent across them. Constant strings come from a table
 * built in the static initializer, which runs before any instance exists. preImportConfiguration
 * and rollbackContentStore work as a pair through the JSON object the first one returns.
 */
package com.esri.arcgis.portal.admin.core.store.content;

import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.persistence.objectstore.IObjectStore;
import com.esri.arcgis.discovery.util.PathLocator;
import com.esri.arcgis.discovery.util.ZipUtil;
import com.esri.arcgis.portal.admin.AdminLogCode;
import com.esri.arcgis.portal.admin.AdminProperties;
import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.security.SiteConfig;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.site.backuprestore.BackupRestoreConstants;
import com.esri.arcgis.portal.admin.core.site.backuprestore.BackupRestoreMode;
import com.esri.arcgis.portal.admin.core.site.backuprestore.ImportSiteException;
import com.esri.arcgis.portal.admin.core.system.IndexOptions;
import com.esri.arcgis.portal.admin.core.util.ConfigUtil;
import com.esri.arcgis.portal.admin.core.util.URLUpdaterCallable;
import com.esri.arcgis.portal.util.EnhancedProperties;
import com.esri.arcgis.portal.util.FileUtil;
import com.esri.arcgis.portal.util.PathFinder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;

public class FileSystemContentStore implements ContentStore {
  //Configure the logger
  private Logger logger = LoggerFactory.getPortalAdminLogger(PathLocator.getDefaultLogHomeDir(), PathLocator.getEtcDir(false), PathLocator.getDefaultStatsDir());
  private static final String decodedLiteral;
  /**
   * Fixed partition count for updateItemUrls: the tokenized file list is split into at most this
   * many chunks, one worker each.
   */
  private int threadCount = 10;
  /**
   * configurePortalSiteContent and updateItemUrls create local pools and completion services with
   * these same names, which shadow these fields inside those methods.
   */
  ExecutorService executor = Executors.newFixedThreadPool(threadCount);
  CompletionService<Void> completionService = new ExecutorCompletionService<Void>(executor);
  
  /**
   * Held only through getContentStoreJson and setContentStoreJson; nothing else in this class
   * reads it.
   */
  JSONObject contentStoreConfig = null;
  /**
   * Set in the static initializer to the two template archive names; configurePortalSiteContent
   * sizes its thread pool and its wait loop by this list.
   */
  private static List<String> templateNames;
  /**
   * Root of the shared content. Every path below is built by string concatenation onto it, and
   * exportContentStore and isDirUpdateRequired also read this field on other instances.
   */
  String basedir = null;
  private static final String[] stringTable;

  /**
   * No check is done here; an empty or missing base directory is only detected later by the
   * methods that use it.
   */
  public FileSystemContentStore(String basedir) {
    this.basedir = basedir;
  }

  /**
   * Seeds the base directory from the template content.zip when the directory is missing, empty,
   * or overWrite is true. If the directory exists with content and overWrite is false, it is only
   * checked for write access. The archive is extracted into the parent of the base directory, not
   * into the directory itself. The catch turns every failure into UNABLE_TO_UNZIP_PORTAL_CONTENT,
   * including the empty-path and write-access PortalExceptions thrown inside it, so callers never
   * see those more specific codes.
   */
  @Override
  public void configureInitialPortalContent(boolean overWrite) {
    try {
      if (basedir == null || basedir.isEmpty())
        throw new PortalException(AdminLogCode.DIR_PATH_EMPTY.params(stringTable[131]).message());      
      File f = new File(basedir);
      boolean copyContent = false;    
      if(!f.exists()) {
        //Basedir/Shared location doesn't exist.
        f.mkdir();
        copyContent = true;
      } else {
        //Directory already exist. Check if the directory is empty.
        if(f.list().length == 0){
          //Basedir/Shared location exists but is empty.
          copyContent = true;
        }else if(overWrite){
          //Existing contents are to be overwritten with new content
          copyContent = true;
        }
      }
      // Runs even when no copy will happen, so an existing directory that cannot be written fails
      // this call.
      if (!FileUtil.canWrite(basedir)) 
        throw new PortalException(AdminLogCode.COPYING_DIRECTORY_INACCESSIBLE);   
      if(copyContent) {
        logger.log(Level.INFO, AdminLogCode.UNZIPPING_TEMPLATE_CONTENT);
        String srcLocation = PathFinder.getTemplateDir() + File.separator + "content.zip";
        File file = new File(srcLocation);
        // A missing archive is not an error: the method then returns without copying anything.
        if (file.exists())
          ZipUtil.unzip(srcLocation, new File(basedir).getParent());
      }          
    } catch (Exception ignore) {
      throw new PortalException(AdminLogCode.UNABLE_TO_UNZIP_PORTAL_CONTENT);
    }
  }
  
  //Create the directory if missing, else check its write access; the base path must not be empty
  private void checkDirectory(File f) {
    try {
      if (!f.exists()) {
        f.mkdir();
      }else if (!FileUtil.canWrite(basedir)) {
        throw new PortalException(AdminLogCode.COPYING_DIRECTORY_INACCESSIBLE);
      }
      if (basedir == null || basedir.isEmpty())
        throw new PortalException(AdminLogCode.DIR_PATH_EMPTY.params(stringTable[8]).message());
    } catch (PortalException e) {
      throw e;
    }
  }
  
  /**
   * Prefers the unpacked template folder named by templates.dir in portal.properties. When that
   * folder exists and has entries, the method returns right after the copy step, so the zip
   * fallback below is never reached. In that case the copy happens only if the base directory is
   * empty, which means existing content is never overwritten. Only when the template folder is
   * missing or empty does it extract content.zip into the parent of the base directory. Any
   * failure, including a failure to load portal.properties, is reported as
   * UNABLE_TO_UNZIP_PORTAL_CONTENT.
   */
  @Override
  public void configureInitialPortalContent() {
    //If the shared directory is empty, copies the template content into it.
    //Else falls back to unzipping the template archive.
    File f = new File(basedir);
    checkDirectory(f);
    try {
      // checkDirectory has just created the directory if it was missing, so this test is false
      // only if the path exists as a regular file or mkdir failed; the method then does nothing.
      if (f.isDirectory()) {
        String propFile = PathFinder.getConfigDir() + File.separator + "portal.properties";
        PropertiesConfiguration props = new PropertiesConfiguration(propFile);
        String templateDir = props.getString("templates.dir") + File.separator + "content";
        
        File templateDirFile = new File(templateDir);
        if (templateDirFile.exists()) {
          if (templateDirFile.list().length != 0) {
            if (f.exists()) {
              if (f.list().length == 0) {
                logger.log(Level.INFO, AdminLogCode.COPYING_TEMPLATE_CONTENT);
                FileUtil.copyDir(templateDir, f.getAbsolutePath(), true);
              }
            }
            return;
          }
        }
        logger.log(Level.INFO, AdminLogCode.UNZIPPING_TEMPLATE_CONTENT);
        String srcLocation = PathFinder.getTemplateDir() + File.separator + "content.zip";
        
        File file = new File(srcLocation);
        if (file.exists())
          ZipUtil.unzip(srcLocation, f.getParent());
      }
    } catch (Exception ignore) {
      throw new PortalException(AdminLogCode.UNABLE_TO_UNZIP_PORTAL_CONTENT);
    }
  }

  /**
   * Extracts every archive in templateNames in parallel into the parent of the base directory,
   * using one thread per archive. The loop on take().get() blocks until every task has finished,
   * and get() rethrows a task failure, which is then reported as UNABLE_TO_UNZIP_PORTAL_CONTENT.
   * The finally block shuts the local pool down on both success and failure. Tasks still running
   * when the first failure surfaces are not cancelled.
   */
  @Override
  public void configurePortalSiteContent() {   
    ExecutorService executor = Executors.newFixedThreadPool(templateNames.size());
    CompletionService<Void> completionService = new ExecutorCompletionService<Void>(executor);
    File f = new File(basedir);
    checkDirectory(f);    
    try {
      for (String template: templateNames) {
        String srcLocation = PathFinder.getTemplateDir() + File.separator + template;
        completionService.submit(new UnzipTask(srcLocation, f.getParent()));
      }
      for (int i=0; i<templateNames.size(); i++) {
        completionService.take().get();
      }
    } catch (Exception e) {
      throw new PortalException(AdminLogCode.UNABLE_TO_UNZIP_PORTAL_CONTENT);
    } finally {
      executor.shutdown();
    }
  }
  
  /**
   * Inner worker for configurePortalSiteContent. It holds an archive path and a target directory,
   * and it returns nothing.
   */
  private class UnzipTask implements Callable<Void> {
    /**
     * zip path
     */
    private String zipPath;
    /**
     * target dir
     */
    private String targetDir;
    
    private UnzipTask(String zipPath, String targetDir) {
      this.zipPath = zipPath;
      this.targetDir = targetDir;
    }
    
    /**
     * Unzips the archive into the target directory if the archive exists.
     */
    @Override
    public Void call() throws Exception {
      // An archive that does not exist is skipped without error, so a missing template archive
      // does not fail the parallel extraction.
      try {

        File file = new File(zipPath);
        if (file.exists())
          ZipUtil.unzip(zipPath, targetDir);
      } catch (Exception e) {
        throw e;
      }
      return null;
    }
  }
  
  /**
   * Makes sure the content directory is seeded first, then points the gateway configuration at it.
   * It sets one gateway property to the absolute base directory path and clears three others, then
   * saves. It then applies literal string replacements to the gateway portal XML file and to a
   * properties file under the portal home directory. Each file is read whole, edited in memory and
   * written back, so a replacement whose search text is absent leaves that file unchanged. Any
   * failure is logged as FAILED_TO_REGISTER_PORTAL_DIR and rethrown wrapped in a PortalException.
   */
  @Override
  public void configureSharingAPI() {
    try {
      configureInitialPortalContent();
      EnhancedProperties gwConfig = new EnhancedProperties(PathFinder.getGwConfigPropertiesFilePath());
      File f = new File(basedir);
      gwConfig.setProperty(stringTable[52], stringTable[59]);
      gwConfig.setProperty(stringTable[46], f.getAbsolutePath());
      gwConfig.setProperty(stringTable[60], "");
      gwConfig.setProperty(stringTable[51], "");
      gwConfig.setProperty(stringTable[54], "");
      gwConfig.save();
      //Configure the gateway portal XML
      String portalXmlFile = PathFinder.getGWConfigPortalXmlFilePath();
      String content = FileUtil.readFileAsString(portalXmlFile);
      content = content.replace(stringTable[58], stringTable[62]);
      content = content.replace(stringTable[49], stringTable[61]);
      FileUtil.writeStringToFile(portalXmlFile, content, true);

      String propsFile = PathFinder.getPortalHomeDir() + File.separator + stringTable[50] + File.separator + stringTable[56] + File.separatorChar + stringTable[47];
      content = FileUtil.readFileAsString(propsFile);
      content = content.replace(stringTable[48], stringTable[57]);
      content = content.replace(stringTable[53], stringTable[55]);
      FileUtil.writeStringToFile(propsFile, content, true);

    } catch (Exception e) {
      logger.debug(e);
      logger.log(Level.SEVERE, AdminLogCode.FAILED_TO_REGISTER_PORTAL_DIR.params(stringTable[45], e.getLocalizedMessage()));
      throw new PortalException(e);
    }
  }
  
  /**
   * Copies the local portal-config.properties into items/portal of the shared directory so other
   * nodes can read it there through getPortalConfigProperties. If the local file is absent,
   * nothing happens.
   */
  @Override
  public void storeArchivedPortalConfig() {
    try {
      File file = new File(PathFinder.getConfigDir() + File.separator + "portal-config.properties");
      if (file.exists()) {
        String newPortalConfigPath = basedir + File.separator + "items" + File.separator + "portal";
        FileUtil.copyFile(file.getAbsolutePath(), newPortalConfigPath + File.separator + "portal-config.properties", true);
      }
    } catch (Exception e) {
      throw new PortalException(e);
    }
  }
  
  /**
   * Removes the retired and status entries from items/portal when they exist. java.io.File.delete
   * removes only files and empty directories, and it signals failure through its boolean result,
   * which is not checked here. The try/catch blocks rethrow unchanged.
   */
  @Override
  public void deleteHAConfigFiles() throws Exception{
    String portalDir = this.basedir + File.separator + "items" + File.separator + "portal";
    String retiredFolder = portalDir + File.separator + "retired";
    File file = new File(retiredFolder);
    try {
      if (file.exists())
        file.delete();
    } catch(Exception e) {
      throw e;
    }
    
    String statusFile = portalDir + File.separator + "status";
    file = new File(statusFile);
    try {
      if (file.exists())
        file.delete();
    } catch(Exception e) {
      throw e;
    }
  }
  
  /**
   * Returns null both when the file is absent and when it cannot be loaded; the load failure is
   * only logged at debug level.
   */
  @Override
  public EnhancedProperties getPortalConfigProperties() {
    try {
      String propConfigFile = this.basedir + File.separator + "items" + File.separator + "portal" + File.separator + "portal-config.properties";
      EnhancedProperties prop = null;
      if (new File(propConfigFile).exists())
        prop = new EnhancedProperties(propConfigFile);
      return prop;
    } catch (ConfigurationException e) {
      logger.debug(e.getLocalizedMessage());
      return null;
    }
  }

  /**
   * Saves to whatever file the properties object was loaded from or assigned; this method sets no
   * path itself.
   */
  @Override
  public void savePortalConfigProperties(EnhancedProperties properties) {
    try {
      properties.save();
    } catch (ConfigurationException e) {
      logger.debug(e.getLocalizedMessage());
      throw new PortalException(e);
    }
  }
  
  @Override
  public EnhancedProperties getNodesProperties() {
    try {
      String filePath = this.basedir + File.separator + "items" + File.separator + "portal" + File.separator + "nodes.properties";
      EnhancedProperties prop = null;
      if (new File(filePath).exists())
        prop = new EnhancedProperties(filePath);
      return prop;
    } catch (Exception e) {
      logger.debug(e.getLocalizedMessage());
      return null;
    }
  }

  /**
   * A properties object that already has a backing file is saved there. Otherwise it is bound to
   * items/portal/nodes.properties before saving, so the caller's object keeps that file
   * afterwards.
   */
  @Override
  public void saveNodesProperties(EnhancedProperties properties) {
    try {
      //If file is specified, then store it directly
      if (properties.getFile() != null) {
        properties.save();
        return;
      }
      //Else build it from the basedir
      String filePath = this.basedir + File.separator + "items" + File.separator + "portal" + File.separator + "nodes.properties";
      properties.setFile(new File(filePath));
      properties.save();
    } catch (ConfigurationException e) {
      logger.debug(e.getLocalizedMessage());
      throw new PortalException(e);
    }
  }
  
  /**
   * Reads the org properties.json, returning null when it is absent; parse errors propagate to the
   * caller.
   */
  @Override
  public JSONObject getPropertiesJson() throws Exception {
    String propFile = this.basedir + File.separator + "items" + File.separator +  "org" + File.separator + "properties.json";
    if (new File(propFile).exists())
      return new JSONObject(FileUtil.readFileAsString(propFile));   
    return null;    
  }
  
  /**
   * Overwrites items/org/properties.json with the serialized object, with no existence check.
   */
  @Override
  public void SavePropertiesJson(JSONObject propertiesJson) throws Exception {
    String propFile = this.basedir + File.separator + "items" + File.separator +  "org" + File.separator + "properties.json";    
    FileUtil.writeStringToFile(propFile, propertiesJson.toString(), true);
  }

  /**
   * Rebases helper service URLs onto sbaseURL in two files: the hosted services URL in the org
   * properties.json, and the helper services URL in one account's settings.json. A URL is
   * rewritten only when it is null or already ends in /rest/services, so URLs pointing elsewhere
   * are kept. For example, an existing URL ending in /rest/services becomes a fixed table prefix +
   * sbaseURL + /rest/services, while one ending in /sharing is left alone. Each file is written
   * back only when it actually changes.
   */
  @Override
  public void updateHelperServices(String sbaseURL) throws Exception {
    //Point the helper service URLs at the new base URL
    String propFile = this.basedir + File.separator + "items" + File.separator + "org" + File.separator + "properties.json";
    if (new File(propFile).exists()) {
      JSONObject orgObj = new JSONObject(FileUtil.readFileAsString(propFile));
      if (orgObj.has("helperServices")) {
        JSONObject helperServicesObj = orgObj.getJSONObject("helperServices");
        if (helperServicesObj != null && helperServicesObj.has("hostedServices")) {
          JSONObject hostedServicesObj = helperServicesObj.getJSONObject("hostedServices");
          if (hostedServicesObj != null) {          
            String portalSitesServicesURL = "/rest/services";
            String hostedServicesURL = hostedServicesObj.getString("url");          
            if (hostedServicesURL == null || hostedServicesURL.endsWith(portalSitesServicesURL)) {          
              hostedServicesURL = stringTable[98] + sbaseURL + portalSitesServicesURL;            
              hostedServicesObj.put("url", hostedServicesURL);
              // The modified child objects are put back into their parents before the whole org
              // document is written back in one pass.
              helperServicesObj.put("hostedServices", hostedServicesObj);
              orgObj.put("helperServices", helperServicesObj);
              FileUtil.writeStringToFile(propFile, orgObj.toString(), true);
            }
          }
        }
      }
    }
    
    // The account folder name comes from an admin property whose key is a table entry.
    propFile = this.basedir + File.separator + "items" + File.separator + "accounts" + File.separator + AdminProperties.get(stringTable[91]) + File.separator + "settings.json";    
    if (new File(propFile).exists()) {
      JSONObject userObj = new JSONObject(FileUtil.readFileAsString(propFile));
      if (userObj.has("settings")) {          
        JSONObject settingsObj = userObj.getJSONObject("settings");
        // This early return ends the whole method; it is safe only because this is the last step.
        if (settingsObj == null || !settingsObj.has("helperServices"))
          return;
        JSONObject helperServicesObj = settingsObj.getJSONObject("helperServices");
        if (helperServicesObj != null) {
          String servicesURL = "/rest/services";
          String helperServicesURL = helperServicesObj.getString("url");
          if (helperServicesURL == null || helperServicesURL.endsWith(servicesURL)) {
            helperServicesURL = stringTable[94] + sbaseURL + servicesURL;
            helperServicesObj.put("url", helperServicesURL);
            settingsObj.put("helperServices", helperServicesObj);
            userObj.put("settings", settingsObj);
            FileUtil.writeStringToFile(propFile, userObj.toString(), true);
          }
        }        
      }            
    }
  }

  /**
   * Rewrites URL tokens in the files listed in the template tokenized-files.csv. Each row is a
   * relative path, mapped from its location under the base directory to a matching copy under the
   * tokenized files directory, which URLUpdaterCallable receives together with the patterns. The
   * keys are split into at most threadCount contiguous chunks processed in parallel, and content
   * is reindexed afterwards when a site is configured. Failures, including a failed reindex, are
   * only logged as a warning and are not rethrown.
   */
  @Override
  public void updateItemUrls(String baseUrl, Map<String, String> patterns) throws Exception {
    //Read the file
    Map<String, String> filesList = new HashMap<String, String>();
    BufferedReader csvReader = new BufferedReader(new FileReader(PathFinder.getTemplateDir() + File.separator + "tokenized-files.csv"));
    String row;
    while ((row = csvReader.readLine()) != null) {
        //fix the OS Specific path issues
        String filePath = row.replace("\\", File.separator);        
        // A HashMap is used, so duplicate rows collapse into one entry and the processing order is
        // unspecified.
        filesList.put(this.basedir + filePath, PathFinder.getTokenizedFilesDir(false) + File.separator + filePath);
    }
    csvReader.close();
    ExecutorService executor = Executors.newFixedThreadPool(threadCount);
    CompletionService<Void> completionService = new ExecutorCompletionService<Void>(executor);
    
    try {
      List<String> keyList = new ArrayList<String>(filesList.keySet());
      int size = keyList.size();
      // Chunk size is the ceiling of size / threadCount. For example, 23 files with 10 threads
      // gives 23/10 = 2 with remainder 3, so chunks of 3. Those are ranges 0-3, 3-6 and so on up
      // to 21-24, which is clamped to 23; at i = 8 the start is 24, past the end, so 8 tasks are
      // submitted. With zero files the chunk size is 0 and the loop breaks at once.
      int sublistSize = size/threadCount;
      if (size%threadCount > 0) { //Not an exact division
        sublistSize++;
      }

      int submittedTasks = 0;
      for (int i=0; i<threadCount; i++) {
        int fromIndexIncl = i * sublistSize;
        int toIndexExcl = (i + 1) * sublistSize;
        if (fromIndexIncl >= keyList.size()) {//No more elements to process
          break;
        }
        if (toIndexExcl > keyList.size() || i + 1 == threadCount) {
          toIndexExcl = keyList.size();
        }

        completionService.submit(new URLUpdaterCallable(keyList.subList(fromIndexIncl, toIndexExcl), filesList, patterns, logger));
        submittedTasks++;
      }
      
      // Waits only for the tasks actually submitted, so a list shorter than threadCount does not
      // block on take().
      for (int i=0; i<submittedTasks; i++) {
        completionService.take().get();
      }
      
      //Reindex the content
      if (SiteManager.getInstance().isSiteConfigured())
        reindexContent();
    } catch (Exception e) {
      logger.debug(e);
      logger.log(Level.WARNING, AdminLogCode.ERROR_AT_CHECK_UPDATE_URL, e.getLocalizedMessage());
    } finally {
      executor.shutdown();
    }
  }

  /**
   * Runs a file-mode reindex from content-items.txt in the template directory, and does nothing
   * when that list is absent.
   */
  private void reindexContent() {
    File backup = new File(PathFinder.getTemplateDir() + File.separator + "content-items.txt"); //Content is indexed from the template folder
    SiteManager manager = SiteManager.getInstance();
    try {
      if(backup.exists())
        manager.getSystemManager().reindex(IndexOptions.FILE_MODE, null, backup.toString(), false);
    } catch (PortalException e) {
      throw e;
    }
  }
  
  /**
   * Checks, in this order, that the base path is non-empty, that it exists, that it is writable,
   * and that it contains an items directory. The first failing check throws its own
   * PortalException code. Each try/catch rethrows unchanged.
   */
  @Override
  public void validateSharedContent() throws Exception {
    try {
      if (basedir.isEmpty())
        throw new PortalException(AdminLogCode.SHARED_CONTENT_FOLDER_EMPTY);      
    } catch (Exception e) {
      throw e;
    }
    try {
      File sharedContentDir = new File(basedir);
      if (!sharedContentDir.exists()) {
        throw new PortalException(AdminLogCode.SHARED_CONTENT_FOLDER_NOT_EXISTS);
      }
    } catch (Exception e) {
      throw e;
    }
    try {
      if(!FileUtil.canWrite(basedir))
        throw new PortalException(AdminLogCode.SHARED_CONTENT_FOLDER_HAS_NO_WRITE_ACCESS);
    } catch (Exception e) {
      throw e;
    }
    try {
      String itemsDir = basedir + File.separator + "items";
      if (!new File(itemsDir).exists() || !(new File(itemsDir)).isDirectory()) {
        throw new PortalException(AdminLogCode.SHARED_CONTENT_FOLDER_HAS_NO_ITEMS_FOLDER);
      }
    } catch (Exception e) {
      throw e;
    }
  }
  
  /**
   * Passes the product configuration file named by a table entry to
   * ConfigUtil.updateProductConfiguration, along with the canonical path of the base directory's
   * parent. A single-segment relative base directory such as "content" has no parent, which raises
   * a PortalException. Nothing happens when the configuration file is absent.
   */
  @Override
  public void updateProductConfiguration() throws Exception {
    // update the setup configuration files for the given content directory
    InputStream is = null;
    try {
      File productConfigFile = new File(PathFinder.getConfigDir() + File.separatorChar + stringTable[113]);
      if (productConfigFile.exists()) {
        is = new FileInputStream(productConfigFile);
        File f = new File(basedir).getParentFile();
        if (f == null) {
          throw new PortalException(stringTable[112] + this.basedir);
        }
        ConfigUtil.updateProductConfiguration(is, productConfigFile.getCanonicalPath(), stringTable[114], f.getCanonicalPath());
      }
    }
    finally {
      // The stream is closed whether or not the update succeeds; errors from close are ignored.
      try {
        if (is!=null) {
          is.close();
        }
      }
      catch (Exception e) {
      }
    }
  }
  
  /**
   * Returns false when validateSharedContent throws or when the base directory is an existing
   * empty directory. Either case is logged as SITE_INITIALIZED_BUT_CONTENT_NOT_ACCESSIBLE, and the
   * method never throws itself.
   */
  @Override
  public boolean validateContentStore() {
    boolean validContent = true;
    File sharedContentDir = new File(basedir);  
    try {
      validateSharedContent();
    } catch (Exception e) {
      validContent = false;
      LoggerFactory.getPortalAdminLogger(PathLocator.getDefaultLogHomeDir(), PathLocator.getEtcDir(false), PathLocator.getDefaultStatsDir()).log(Level.SEVERE, AdminLogCode.SITE_INITIALIZED_BUT_CONTENT_NOT_ACCESSIBLE);
    }
    if (sharedContentDir.isDirectory() && sharedContentDir.list().length == 0) {
      validContent = false;
    }
    if (!validContent)
      LoggerFactory.getPortalAdminLogger(PathLocator.getDefaultLogHomeDir(), PathLocator.getEtcDir(false), PathLocator.getDefaultStatsDir()).log(Level.SEVERE, AdminLogCode.SITE_INITIALIZED_BUT_CONTENT_NOT_ACCESSIBLE);
    return validContent;
  }
  
  /**
   * Same rule as saveNodesProperties: an existing backing file wins, and otherwise
   * items/portal/portal-ha-config.properties is bound to the object and used.
   */
  @Override
  public void savePortalHAConfigProperties(EnhancedProperties properties) {
    try {
      //If file is specified, then store it directly
      if (properties.getFile() != null) {
        properties.save();
        return;
      }
      //Else build it from the basedir
      String filePath = this.basedir + File.separator + "items" + File.separator + "portal" + File.separator + "portal-ha-config.properties";
      properties.setFile(new File(filePath));
      properties.save();
    } catch (ConfigurationException e) {
      logger.debug(e.getLocalizedMessage());
      throw new PortalException(e);
    }
  }
  
  /**
   * Null means the HA properties file is absent or could not be loaded.
   */
  @Override
  public EnhancedProperties getPortalHAConfigProperties() {
    try {
      String filePath = this.basedir + File.separator + "items" + File.separator + "portal" + File.separator + "portal-ha-config.properties";
      EnhancedProperties prop = null;
      if (new File(filePath).exists())
        prop = new EnhancedProperties(filePath);
      return prop;
    } catch (Exception e) {
      logger.debug(e.getLocalizedMessage());
      return null;
    }
  }
  
  /**
   * Returns null when sitekey.json at the root of the base directory is absent, or when reading or
   * parsing it fails; failures are only logged at debug level.
   */
  @Override
  public JSONObject getSiteKeyJson() {
    JSONObject siteKeyConfig = null;
    try {
      String siteKeyFile = this.basedir + File.separator + "sitekey.json";
      if (!new File(siteKeyFile).exists())
        return siteKeyConfig;
      siteKeyConfig = new JSONObject(FileUtil.readFileAsString(siteKeyFile));
    } catch (Exception e) {      
      LoggerFactory.getPortalAdminLogger(PathLocator.getDefaultLogHomeDir(), PathLocator.getEtcDir(false), PathLocator.getDefaultStatsDir()).debug(stringTable[133] + e.getLocalizedMessage());
    }
    return siteKeyConfig;
  }
  
  /**
   * Writes sitekey.json at the root of the base directory from the site config's string form;
   * write failures are rethrown as PortalException.
   */
  @Override
  public void storeSiteKeyToContent(SiteConfig siteConfig) {
    try {
      FileUtil.writeStringToFile(this.basedir + File.separator + "sitekey.json", siteConfig.toString(), true);          
    } catch (Exception e) {
      LoggerFactory.getPortalAdminLogger(PathLocator.getDefaultLogHomeDir(), PathLocator.getEtcDir(false), PathLocator.getDefaultStatsDir()).debug(stringTable[14] + e.getLocalizedMessage());
      throw new PortalException(e);
    }
  }

  /**
   * Copies a selected part of this content tree into another file system store's base directory.
   * The selection is the portal, org and accounts folders, intkeys.json when present, and one
   * items folder per updated item id. The names in BackupRestoreConstants.EXCLUDED_FILES are
   * passed to the copy as exclusions. The destination is validated afterwards, so a copy that
   * leaves it malformed fails the export. Any other kind of store is rejected before anything is
   * copied.
   */
  @Override
  public void exportContentStore(ContentStore destContentStore, String prefix, List<String> updatedItemIds) throws Exception {
    // Exporting is only supported into another file system content store.
    Set<Path> includes = null;
    try {
      if (!(destContentStore instanceof FileSystemContentStore)) {
        throw new Exception(stringTable[28]);
      }
    } catch (Exception e) {
      throw e;
    }

    includes = new HashSet<Path>();
    FileSystemContentStore destFSContentStore = (FileSystemContentStore)destContentStore;
    // Only items/portal, items/org and items/accounts are always included; other item folders
    // travel only when listed in updatedItemIds.
    includes.add(Paths.get(basedir + File.separator + "items" + File.separator + "portal"));
    includes.add(Paths.get(basedir + File.separator + "items" + File.separator + "org"));
    includes.add(Paths.get(basedir + File.separator + "items" + File.separator + "accounts"));
    String intKeysJsonPath = basedir + File.separator + "items" + File.separator + "intkeys.json";
    try {
      if (new File(intKeysJsonPath).exists()) {
        includes.add(Paths.get(intKeysJsonPath));
      }
    } catch (Exception ex) {
      throw ex;
    }
    //Include the updated item directories
    for (String reImportableSharedItem : updatedItemIds) {
      includes.add(Paths.get(basedir + File.separator + "items" + File.separator + reImportableSharedItem));
    }
    ConfigUtil.copyDir(basedir, destFSContentStore.basedir, true, includes, Arrays.asList(BackupRestoreConstants.EXCLUDED_FILES));
    ConfigUtil.validateContentDir(destFSContentStore.basedir);
  }
 

  /**
   * Only a FULL restore does anything. It moves the current base directory aside to a sibling
   * named basedir_<milliseconds> and returns a fileStore descriptor whose connectionString is that
   * new path. rollbackContentStore later reads connectionString to copy the old content back.
   * Other modes return an empty object and leave the directory in place. A failed rename is
   * rethrown as ImportSiteException.
   */
  @Override
  public JSONObject preImportConfiguration(String backupPath,
      String objectStore, BackupRestoreMode mode, String contentStoreJson) throws ImportSiteException {
    JSONObject object = new JSONObject();
    if (mode == BackupRestoreMode.FULL) {
      //Rename the existing content 
      String shareRename = new File(basedir).getPath() + "_" + System.currentTimeMillis();
      try {
          FileUtil.renameTo(basedir, shareRename);
      } catch (Exception e) {
        logger.log(Level.DEBUG, AdminLogCode.RENAME_DIR_FAILED.params(basedir));
        throw new ImportSiteException(AdminLogCode.RENAME_DIR_FAILED.params(basedir).message(), e);
      }
      object.put("type", "fileStore");
      object.put("provider", "FileSystem");
      object.put("connectionString", shareRename);
      return object; 
    }
    return object;
  }

  /**
   * Copies the imported content into the base directory, first leaving out the excluded file
   * names. If that copy or its validation fails, it retries with a full copy and validates again.
   * Only a failure of the retry reports IMPORT_CONTENT_FAILED. After a successful import, the
   * items/htmlpopup folder is deleted when present; a failed deletion is only logged as a warning.
   */
  @Override
  public void importContentStore(String contentImportPath, String contentStoreJson) {  
    try {
      try {
        logger.log(Level.INFO, CommonLogCode.NO_CODE, stringTable[21]);
        try {
          ConfigUtil.copyDir(contentImportPath, basedir, true, Arrays.asList(BackupRestoreConstants.EXCLUDED_FILES));
          logger.log(Level.VERBOSE, CommonLogCode.NO_CODE, stringTable[20]);
          ConfigUtil.validateContentDir(basedir);
        } catch (Exception ex) {
          ConfigUtil.copyDir(contentImportPath, basedir, true);
          ConfigUtil.validateContentDir(basedir);
        }
      } catch (Exception e1) {
        logger.debug(e1.getLocalizedMessage());
        logger.log(Level.SEVERE, AdminLogCode.IMPORT_CONTENT_FAILED);
        throw new PortalException(AdminLogCode.IMPORT_CONTENT_FAILED.message());
      }
      //Check and delete the folder after the content import
      if (basedir == null || basedir.isEmpty())
        return;
      String htmlPopFolder = basedir + File.separator + "items" + File.separator + "htmlpopup";     
      if (!new File(htmlPopFolder).exists())
        return;
      logger.log(Level.VERBOSE, CommonLogCode.NO_CODE, stringTable[22]);
      boolean deletedHtmlPopupDir = FileUtil.deleteDir(htmlPopFolder);
      if (deletedHtmlPopupDir)
        logger.log(Level.VERBOSE, CommonLogCode.NO_CODE, stringTable[18]);
      else 
        logger.log(Level.WARNING, CommonLogCode.NO_CODE, stringTable[17]);
    } catch (Exception e) {
      throw e;
    }
  }
  
  /**
   * Reports whether the backup's content store points at a different directory than this one. Any
   * failure, including a backup whose store is not a file system store and so fails the cast, is
   * logged and answered with true, so the directory update is not skipped.
   */
  @Override
  public boolean isDirUpdateRequired(String backupPath) {
    try {
      String sourceContentStoreJson = ConfigUtil.getContentStoreJson(backupPath);
      FileSystemContentStore sourceContentStore = (FileSystemContentStore) ConfigUtil.validateAndCreateStore(stringTable[37], sourceContentStoreJson);
      try {
        return !FileUtil.isSameDir(new File(basedir), new File(sourceContentStore.basedir));        
      } catch (Exception e) {
        throw e;
      }
    } catch (Exception e) {
      logger.log(Level.WARNING, CommonLogCode.NO_CODE, e.getLocalizedMessage());
      return true;
    }
  }

  /**
   * Returns the staging folder under the base directory, creating it when missing and validating
   * it. Every failure, including an empty base path, is rethrown as a PortalException carrying
   * only the original message.
   */
  @Override
  public String getDBStagingDir() throws Exception {
    String stagingDB = null;
    try {
      if (basedir == null || basedir.isEmpty())
        throw new PortalException(AdminLogCode.DIR_PATH_EMPTY.params(stringTable[134]).message());
      stagingDB = basedir + File.separator + "staging";
      try {
        if (!new File(stagingDB).exists())
          new File(stagingDB).mkdir(); 
      } catch (Exception e) {
        throw e;
      }
      ConfigUtil.validateDir(stringTable[135], stagingDB);
    } catch (Exception e) {
      throw new PortalException(e.getLocalizedMessage());
    }
    return stagingDB;
  }

  /**
   * Reads a file under a fixed subfolder of the base directory. It returns null when the path
   * resolves outside that subfolder, when the file is absent, or when reading fails. For example,
   * a path such as "../sitekey.json" canonicalizes to a location outside the subfolder and yields
   * null.
   */
  @Override
  public String getContent(String path) throws Exception {
    String content = null;
    try {
      String destLocation = basedir + File.separator + stringTable[9] + File.separator + path;
      if (!isWithinDir(new File(basedir + File.separator + stringTable[9]), new File(destLocation)))
        return content;
      if (!new File(destLocation).exists())
        return content;                
      content = FileUtil.readFileAsString(destLocation);     
    } catch (Exception e) { 
      logger.log(Level.DEBUG, CommonLogCode.NO_CODE, e.getLocalizedMessage());
    }
    return content;
  }
  
  /**
   * Copies the whole base directory into <location>/content unless that folder already exists with
   * entries. A repeated call therefore keeps the first backup instead of refreshing it. The
   * location is returned in both cases.
   */
  @Override
  public String backupContentStore(String contentBackupLocation, String srcContentStoreJson) throws Exception {
    String contentBackup = contentBackupLocation + File.separator + "content";
    try {
      if (new File(contentBackup).exists() && (new File(contentBackup)).list().length != 0) {
        // Content is already backed up
        return contentBackupLocation;
      }
    } catch (Exception e) {
      throw e;
    }
 // Content is not backed up yet
    ConfigUtil.copyDir(basedir, contentBackup, true);
    return contentBackupLocation;
  }
  
  /**
   * Reads the org properties.json from the copy made by backupContentStore, returning null when it
   * is absent.
   */
  @Override
  public JSONObject getUpgradeBackupPropertiesJson(String contentBackupLocation) throws Exception {
    String backupDir = contentBackupLocation + File.separator + "content";
    String propFile =  backupDir + File.separator + "items" + File.separator +  "org" + File.separator + "properties.json";
    if (new File(propFile).exists())
      return new JSONObject(FileUtil.readFileAsString(propFile)); 
    return null;
  }
  
  
  /**
   * Reads one account's settings.json, the account folder being named by an admin property;
   * returns null when the file is absent.
   */
  @Override
  public JSONObject getAccountSettings() throws Exception {
    String accountSettingsFile = basedir + File.separator + "items" + File.separator + "accounts" + File.separator + AdminProperties.get(stringTable[12]) + File.separator + "settings.json" ;
    if (new File(accountSettingsFile).exists())
      return new JSONObject(FileUtil.readFileAsString(accountSettingsFile));   
    return null;    
  }
  
  /**
   * Overwrites that account's settings.json with no existence check.
   */
  @Override
  public void SaveAccountSettings(JSONObject accountSettingsJson) throws Exception {
    String saveLocation = basedir + File.separator + "items" + File.separator + "accounts" + File.separator + AdminProperties.get(stringTable[84]) + File.separator + "settings.json";
    FileUtil.writeStringToFile(saveLocation, accountSettingsJson.toString(), true);
  }
  
  /**
   * Same lookup as getAccountSettings, but inside the content copy under the backup location.
   */
  @Override
  public JSONObject getUpgradeBackupAccountSettings(String contentBackupLocation) throws Exception {
    String backupDir = contentBackupLocation + File.separator + "content";
    String accountSettingsFile = backupDir + File.separator + "items" + File.separator + "accounts" + File.separator + AdminProperties.get(stringTable[138]) + File.separator + "settings.json" ;
    if (new File(accountSettingsFile).exists())
      return new JSONObject(FileUtil.readFileAsString(accountSettingsFile));   
    return null;    
  }

  /**
   * Writes text to a path under a fixed subfolder of the base directory, creating missing parent
   * folders. Unlike getContent, a path outside the subfolder throws instead of returning quietly,
   * and an existing directory at the target is refused. Every failure is logged at debug level and
   * rethrown.
   */
  @Override
  public void putContent(String path, String content) throws Exception {
    try {
      File file = new File(basedir + File.separator + stringTable[24] + File.separator + path);
      if (!isWithinDir(new File(basedir + File.separator + stringTable[24]), file)) {
        throw new PortalException("Path is outside the content directory: " + path);
      }
      try {
        if (file.exists()) {
          if(file.isDirectory()) {
            throw new PortalException(stringTable[25] + path + stringTable[23]);
          }
        }                
      } catch (Exception e) { 
        throw e;
      }
      try {
        if(!new File(file.getParent()).exists())
          new File(file.getParent()).mkdirs();
      } catch (Exception e) {
        throw e;
      }
      FileUtil.writeStringToFile(file.getPath(), content, true);    
    } catch (Exception e) { 
      logger.log(Level.DEBUG, CommonLogCode.NO_CODE, e.getLocalizedMessage());
      throw e;
    }
  }
  
  //Checks that the file resolves to a location inside the given directory
  private static boolean isWithinDir(File dir, File file) throws IOException {
    return file.getCanonicalFile().toPath().startsWith(dir.getCanonicalFile().toPath());
  }

  @Override
  public JSONObject getContentStoreJson() throws Exception {
    return contentStoreConfig;
  }

  @Override
  public void setContentStoreJson(JSONObject contentStoreJson) throws Exception {
    contentStoreConfig = contentStoreJson;
  }
  
  /**
   * This store has no object store, so callers always get null here.
   */
  @Override
  public IObjectStore getObjectStore() {   
    return null;
  }

  //XOR-decodes an obfuscated string literal
  private static String decode(String encoded) {
    char[] data = encoded.toCharArray();
    int index = 0;
    do {
      int key;
      switch (index % 5) {
        case 0:
          key = 46;
          break;
        case 1:
          key = 121;
          break;
        case 2:
          key = 35;
          break;
        case 3:
          key = 77;
          break;
        default:
          key = 84;
          break;
      }
      if (index < data.length) data[index] = (char) (data[index] ^ key);
      index++;
    } while (index < data.length);
    return new String(data).intern();
  }

  static {
    decodedLiteral = decode("");
    String[] encodedTable = {
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", ""
    };
    String[] table = new String[encodedTable.length];
    for (int n = 0; n < encodedTable.length; n++) {
      table[n] = decode(encodedTable[n]);
    }
    stringTable = table;
    // Fixes the archive list that configurePortalSiteContent extracts in parallel; its size also
    // sets that method's pool size.
    templateNames = Arrays.asList("content.zip", "index.zip");
  }

  /**
   * Restores content moved aside by a FULL preImportConfiguration: it copies the directory named
   * in connectionString back into the base directory through importContentStore. It does nothing
   * when connectionString is missing or empty. The moved-aside directory is copied and is not
   * itself deleted here.
   */
  @Override
  public void rollbackContentStore(String backupKeyPrefix, JSONObject backupContentStoreJson)
      throws ImportSiteException, Exception {
    String oldShareLocation = backupContentStoreJson.optString("connectionString");
    if(!StringUtils.isEmpty(oldShareLocation))
      {
      importContentStore(oldShareLocation, backupContentStoreJson.toString());
      }
  }
}
