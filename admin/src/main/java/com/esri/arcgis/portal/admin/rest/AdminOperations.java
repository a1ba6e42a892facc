/*
 * Gathers the names of admin operations as public string constants, so callers take each name from
 * one place instead of repeating literals. Many short names share a value, such as "update",
 * "register", "edit", "unregister" and "refreshMembership". For these, the value alone cannot tell
 * the constants apart; only the context where each one is used does. The LOCAL_ constants mostly
 * carry longer, distinct values, though two of them equal a non-local constant.
 */
package com.esri.arcgis.portal.admin.rest;

public class AdminOperations {
    
    /**
     * Site-creation operations.
     */
    public final static String CREATE_NEW_SITE = "createNewSite";
    public final static String JOIN_SITE = "joinSite";
    /**
     * Web adaptor operations; the same values are reused by the server directory constants below.
     */
    public final static String REGISTER_WEB_ADAPTOR = "register";
    public final static String EDIT_WEB_ADAPTOR = "edit";
    public final static String UNREGISTER_WEB_ADAPTOR = "unregister";
    public final static String UPDATE_WEB_ADAPTOR_CONFIG = "update";
    /**
     * These three values equal the web adaptor constants above, so a lookup by value finds both.
     */
    public final static String REGISTER_SERVER_DIR = "register";
    public final static String EDIT_SERVER_DIR = "edit";
    public final static String UNREGISTER_SERVER_DIR = "unregister";
    /**
     * One of the eight constants whose value is "update".
     */
    public final static String UPDATE_TOKEN_CONFIG = "update";
    /**
     * Operations that carry their own distinct names.
     */
    public final static String UPDATE_DATABASE_ADMIN_ACCOUNT = "updateAdminAccount";
    public final static String REINDEX = "reindex";
    public final static String UPDATE_IDENTITY_STORE = "updateIdentityStore";
    public final static String TEST_IDENTITY_STORE = "testIdentityStore";
    public final static String CREATE_USER = "createUser";
    public final static String CREATE_USERS = "createUsers";
    public final static String CREATE_USERS_FROM_FILE = "createUsersFromFile";
    /**
     * More constants valued "update", identical to UPDATE_TOKEN_CONFIG.
     */
    public final static String UPDATE_SECURITY_CONFIG = "update";
    public final static String UPDATE_INDEXER_CONFIG = "update";
    public final static String UPDATE_LANGUAGES = "update";
    public final static String SEARCH_ENTERPRISE_GROUPS = "searchEnterpriseGroups";
    public final static String SEARCH_ENTERPRISE_USERS = "searchEnterpriseUsers";
    /**
     * The user and group constants both hold "refreshMembership".
     */
    public final static String REFRESH_USER_MEMBERSHIP = "refreshMembership";
    public final static String REFRESH_GROUP_MEMBERSHIP = "refreshMembership";
    /**
     * Also "update".
     */
    public final static String UPDATE_SYSTEM_PROPS = "update";    
    public final static String UPDATE_LOG_CONFIG = "update";    
    /**
     * Queries linking enterprise groups and users.
     */
    public final static String GET_USERS_WITHIN_ENT_GROUP = "getUsersWithinEnterpriseGroup";
    public final static String GET_ENT_GROUPS_FOR_USER = "getEnterpriseGroupsForUser";
    
    /**
     * OAuth app operations.
     */
    public final static String OAUTH_APP_CHANGE_APP_ID = "changeAppID";
    public final static String OAUTH_APP_GET_APPINFO = "getAppInfo";
    public final static String OAUTH_APP_UPDATE_APPINFO = "updateAppInfo";   
    
    /**
     * Entitlement and license operations. UPDATE_LICENSE_MANAGER shares its value with
     * LOCAL_UPDATE_LICENSE_MANAGER.
     */
    public final static String IMPORT_ENTITLEMENTS = "importEntitlements";
    public final static String UPDATE_LICENSE_MANAGER = "updateLicenseManager";
    public final static String GET_ENTITLEMENTS = "getEntitlements";
    public final static String REMOVE_ALL_ENTITLEMENTS = "removeAllEntitlements";
    public final static String RELEASE_LICENSE = "releaseLicense";
    
    /**
     * Enterprise user operations.
     */
    public final static String UPDATE_ENTERPRISE_USER = "updateEnterpriseUser";
    public final static String GET_ENTERPRISE_USER = "getEnterpriseUser";
    
    /**
     * Start and stop of the item dependency rebuild.
     */
    public final static String REBUILD_ITEM_DEPENDENCIES = "rebuildItemDependencies";
    public final static String STOP_REBUILD_ITEM_DEPENDENCIES = "stopRebuildItemDependencies";
    
    
    /**
     * Distinct longer forms of the generic web adaptor names.
     */
    public final static String LOCAL_REGISTER_WEB_ADAPTOR = "registerWebAdaptor";            //NOSONAR
    public final static String LOCAL_EDIT_WEB_ADAPTOR = "editWebAdaptor";                    //NOSONAR
    public static final String LOCAL_UNREGISTER_WEB_ADAPTOR = "unregisterWebAdaptor";        //NOSONAR
    
    /**
     * Longer forms of the generic names above.
     */
    public final static String LOCAL_EDIT_SERVER_DIR = "editDirectory";          //NOSONAR
    public final static String LOCAL_UPDATE_TOKEN_CONFIG = "updateTokenConfig";  //NOSONAR
    public static final String LOCAL_UPDATE_DATABASE_ADMIN_ACCOUNT = "updateDataBaseAdminAccount";  //NOSONAR
    /**
     * Same value as UPDATE_IDENTITY_STORE.
     */
    public final static String LOCAL_UPDATE_IDENTITY_STORE = "updateIdentityStore";          //NOSONAR
    public final static String LOCAL_UPDATE_SECURITY_CONFIG = "updateSecurityConfig";        //NOSONAR
    public final static String LOCAL_UPDATE_INDEXER_CONFIG = "updateIndexConfig";            //NOSONAR
    public final static String LOCAL_UPDATE_SYSTEM_PROPS = "updateSystemProperties";         //NOSONAR 
    public final static String LOCAL_UPDATE_LICENSE_MANAGER = "updateLicenseManager";        //NOSONAR 
    public final static String LOCAL_UPDATE_WEBSERVER_CERT = "updateWebServerCertificateConfig";  //NOSONAR
   
    /**
     * Log operations.
     */
    public final static String LOCAL_LOG_QUERY = "logQuery";        //NOSONAR
    public final static String LOCAL_LOG_CLEAN = "logClean";        //NOSONAR
    public final static String LOCAL_LOG_EDIT = "logEdit";        //NOSONAR
    /**
     * High-availability and restore operations.
     */
    public final static String RESUME_HA_PLUGIN = "resumeHAPlugin";        //NOSONAR
    public final static String STOP_HA_PLUGIN = "stopHAPlugin";        //NOSONAR
    public final static String DELETE_HA_CONF = "deleteHA";        //NOSONAR
    public final static String RESTORE_PORTAL_SITE = "restore";        //NOSONAR
    public final static String ROLLBACK_HA_CONF = "rollbackHA";        //NOSONAR
    /**
     * Restart, site key and indexer operations.
     */
    public final static String RESTART = "restart";
    public final static String SITE_KEY = "siteKey";
    public final static String START_INDEXER = "startIndexer";
    public final static String STOP_INDEXER = "stopIndexer";    
    public final static String UPDATE_INDEXER_CREDENTIAL = "updateIndexCredential";    
}
