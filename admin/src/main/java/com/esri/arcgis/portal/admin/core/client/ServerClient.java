/*
 * Wraps the REST and admin endpoints of a GIS server in blocking HTTP calls that return parsed
 * JSON or typed wrappers. Each public method builds its URL as normalizeUrl(base) plus a path,
 * fills a parameter map with the caller's token and a header map with the caller's referer, then
 * sends a GET or POST through HttpClient. Each method parses the body into a JSONObject, checks it
 * with HttpClient.assertResponseSuccess, and closes the stream in a finally block. Most path,
 * parameter and header names come from lookupStrings, a table filled once by the static
 * initializer through decode(). Callers normally obtain an AccessInfo from generateToken first and
 * pass it to the other calls.
 */
package com.esri.arcgis.portal.admin.core.client;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathLocator;
import com.esri.arcgis.discovery.util.StreamUtil;
import com.esri.arcgis.portal.admin.AdminMessages;
import com.esri.arcgis.portal.admin.core.AccessInfo;
import com.esri.arcgis.portal.admin.core.federation.ServerRole;
import com.esri.arcgis.portal.admin.core.site.BadRequestException;
import com.esri.arcgis.portal.admin.core.util.HttpClient;
import com.esri.commons.web.rest.HttpException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stateless apart from static fields set during class loading, so one instance can be reused, and
 * every method takes the server base URL and credentials as arguments rather than holding them.
 */
public class ServerClient {

    /**
     * Relative path appended after normalizeUrl, so the base URL may be given with or without a
     * trailing slash.
     */
    public static final String GENERATE_TOKEN_URL = "admin/generateToken";
    public static final String REST_INFO_URL = "rest/info";
    public static final String REST_SELF_URL = "";
    public static final String ADMIN_INFO_URL = "";
    public static final String ADMIN_SITE_MODE_URL = "";
    public static final String PUBLISHING_TOOL_STATUS_URL = "";
    public static final String SECURITY_CONFIG_URL = "";
    public static final String SECURITY_CONFIG_UPDATE_URL = "";
    /**
     * Relative path used by changeServerRole, joined to the base URL the same way as
     * GENERATE_TOKEN_URL.
     */
    public static final String CHANGE_SERVER_ROLE = "admin/security/config/changeServerRole";
    public static final String FIND_ITEMS_URL = "";
    public static final String VALIDATE_ITEM_URL = "";
    public static final String LICENSES_URL = "";
    public static final String UPDATE_PORTAL_PROPERTIES = "";
    /**
     * Filled in the static block with Arrays.asList, so it is a fixed-size list of two entries
     * that validateLicense checks license names against.
     */
    public static final List<String> HOSTING_SERVER_LICENSES;

    private static final String TRAILING_TEXT;
    private static final String LEADING_TEXT;
    private static Logger logger;
    /**
     * Decoded entries indexed by position; methods read fixed indices from 0 to 67, so any
     * reordering of the table changes which names each request sends.
     */
    private static final String[] lookupStrings;

    static {
        LEADING_TEXT = decode("");
        TRAILING_TEXT = decode("");

        // Encoded string table, decoded once when the class is loaded
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", ""
        };
        // The array size is fixed at 75 and the loop runs over decoded.length, so the encoded
        // table must keep at least 75 entries or loading the class fails with an index error.
        String[] decoded = new String[75];
        for (int i = 0; i < decoded.length; i++) {
            decoded[i] = decode(encoded[i]);
        }
        lookupStrings = decoded;

        HOSTING_SERVER_LICENSES = Arrays.asList(decode(""), decode(""));
        // Runs once during class initialization; if LoggerFactory or PathLocator throws here, the
        // class fails to initialize and every later use of ServerClient fails as well.
        logger = LoggerFactory.getPortalAdminLogger(PathLocator.getDefaultLogHomeDir(), PathLocator.getEtcDir(false), PathLocator.getDefaultStatsDir());
    }

    public AccessInfo generateToken(String baseUrl, String userName, String password) throws Exception {
        // Defaults the token lifetime to 60 minutes.
        return generateToken(baseUrl, userName, password, 60);
    }

    public AccessInfo generateToken(String baseUrl, String userName, String password, long expirationInMinutes) throws Exception {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("username", userName);
        parameters.put("password", password);
        // The same referer is stored in the returned AccessInfo, so later calls send a Referer
        // header that matches the one the token was issued for.
        parameters.put("referer", DefaultReferer.value);
        parameters.put("expiration", String.valueOf(expirationInMinutes));
        parameters.put("f", "json");
        // The request goes to the generateToken path on the server's admin side, built on the
        // normalized base URL.
        String requestUrl = normalizeUrl(baseUrl) + GENERATE_TOKEN_URL;
        try {
            // Passes null headers, because no referer header exists yet; the referer travels as a
            // form parameter instead.
            InputStream is = HttpClient.post(requestUrl, parameters, null);
            JSONObject jsonObj = new JSONObject(StreamUtil.readStringFromStream(is));
            HttpException httpE = HttpClient.getHttpException(jsonObj);
            // Only a 401 code is turned into the invalid-credentials error, with the message and
            // details gathered into one array; any other error code falls through to
            // assertResponseSuccess below.
            if (httpE != null && httpE.getErrorCode() == 401) {
                List<String> error = new ArrayList<String>();
                error.add(httpE.getMessage());
                error.addAll(httpE.getDetails());
                throw new BadRequestException(AdminMessages.SERVER_GENERATE_TOKEN_INVALID_CREDENTIALS.message(), httpE.getCause(), error.toArray(new String[error.size()]));
            }
            HttpClient.assertResponseSuccess(jsonObj, requestUrl);
            // Builds the result from the referer sent above and the token string read from the
            // response.
            return new AccessInfo().setReferer(DefaultReferer.value).setToken(jsonObj.getString("token"));
        } catch (HttpException e) {
            // HttpException is rethrown unchanged so callers keep its status code and details; the
            // catch below wraps every other failure with the base URL, user name and original
            // message, keeping the cause.
            throw e;
        } catch (Exception e) {
            throw new Exception(AdminMessages.FAILED_GENERATE_TOKEN_FOR_SERVER.getMessage(baseUrl, userName, e.getLocalizedMessage()), e);
        }
    }

    public ServerRestSelfJson getServerRestSelf(String baseUrl, AccessInfo accessInfo) throws Exception {
        InputStream is = null;
        try {
            // Token and referer come from accessInfo, so a null accessInfo fails with a
            // NullPointerException before any request is sent.
            String requestUrl = normalizeUrl(baseUrl) + lookupStrings[1];
            Map<String, String> parameters = new HashMap<String, String>();
            parameters.put(lookupStrings[2], accessInfo.getToken());
            parameters.put("", lookupStrings[0]);
            Map<String, String> headers = new HashMap<String, String>();
            headers.put(lookupStrings[3], accessInfo.getReferer());
            is = HttpClient.get(requestUrl, parameters, headers);
            // A null stream from HttpClient is treated as a failed GET and reported with the full
            // request URL.
            if (is != null) {
                JSONObject jsonObj = new JSONObject(StreamUtil.readStringFromStream(is));
                HttpClient.assertResponseSuccess(jsonObj, requestUrl);
                // The parsed object is serialized back to a string because the wrapper types are
                // built from JSON text.
                return new ServerRestSelfJson(jsonObj.toString());
            } else {
                throw new Exception(AdminMessages.FAILED_TO_GET_URL.getMessage(requestUrl));
            }
        } finally {
            // Close failures are swallowed so they cannot replace the returned value or an
            // exception already being thrown.
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    public ServerSecurityConfigJson getSecurityConfig(String baseUrl, AccessInfo accessInfo) throws Exception {
        InputStream is = null;
        try {
            // Same GET pattern as getServerRestSelf, using table entries 63 to 66 for the path,
            // token parameter, extra parameter and header.
            String requestUrl = normalizeUrl(baseUrl) + lookupStrings[64];
            Map<String, String> parameters = new HashMap<String, String>();
            parameters.put(lookupStrings[66], accessInfo.getToken());
            parameters.put("", lookupStrings[65]);
            Map<String, String> headers = new HashMap<String, String>();
            headers.put(lookupStrings[63], accessInfo.getReferer());
            is = HttpClient.get(requestUrl, parameters, headers);
            if (is != null) {
                JSONObject jsonObj = new JSONObject(StreamUtil.readStringFromStream(is));
                HttpClient.assertResponseSuccess(jsonObj, requestUrl);
                return new ServerSecurityConfigJson(jsonObj.toString());
            } else {
                throw new Exception(AdminMessages.FAILED_TO_GET_URL.getMessage(requestUrl));
            }
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    public ServerRestInfoJson getServerRestInfo(String baseUrl) throws Exception {
        InputStream is = null;
        try {
            // Sends no token and uses the default referer, so this call needs no AccessInfo and
            // works before any token exists.
            String requestUrl = normalizeUrl(baseUrl) + REST_INFO_URL;
            Map<String, String> parameters = new HashMap<String, String>();
            parameters.put("f", "json");
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("Referer", DefaultReferer.value);
            is = HttpClient.get(requestUrl, parameters, headers);
            if (is != null) {
                JSONObject jsonObj = new JSONObject(StreamUtil.readStringFromStream(is));
                HttpClient.assertResponseSuccess(jsonObj, requestUrl);
                return new ServerRestInfoJson(jsonObj.toString());
            } else {
                throw new Exception(AdminMessages.FAILED_TO_GET_URL.getMessage(requestUrl));
            }
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    public ServerAdminInfoJson getServerAdminInfo(String baseUrl, AccessInfo accessInfo) throws Exception {
        InputStream is = null;
        try {
            // Same authenticated GET pattern, using table entries 32 to 35.
            String requestUrl = normalizeUrl(baseUrl) + lookupStrings[33];
            Map<String, String> parameters = new HashMap<String, String>();
            parameters.put(lookupStrings[32], accessInfo.getToken());
            parameters.put("", lookupStrings[34]);
            Map<String, String> headers = new HashMap<String, String>();
            headers.put(lookupStrings[35], accessInfo.getReferer());
            is = HttpClient.get(requestUrl, parameters, headers);
            if (is != null) {
                JSONObject jsonObj = new JSONObject(StreamUtil.readStringFromStream(is));
                HttpClient.assertResponseSuccess(jsonObj, requestUrl);
                return new ServerAdminInfoJson(jsonObj.toString());
            } else {
                throw new Exception(AdminMessages.FAILED_TO_GET_URL.getMessage(requestUrl));
            }
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    public List<ServerDataItemJson> getManagedDataItems(String baseUrl, AccessInfo accessInfo) throws Exception {
        Map<String, String> additionalParams = new HashMap<String, String>();
        // Adds one filter pair from table entries 14 and 15 and delegates to getDataItems.
        additionalParams.put(lookupStrings[14], lookupStrings[15]);
        return getDataItems(baseUrl, accessInfo, additionalParams);
    }

    public List<ServerDataItemJson> getFolderTypeDataItems(String baseUrl, AccessInfo accessInfo) throws Exception {
        Map<String, String> additionalParams = new HashMap<String, String>();
        // Filters by the folder item type; the cloudStore and rasterStore variants below differ
        // only in the table key and the type value.
        additionalParams.put(lookupStrings[4], ServerDataItemJson.ItemType.folder.toString());
        return getDataItems(baseUrl, accessInfo, additionalParams);
    }

    public List<ServerDataItemJson> getCloudStoreTypeDataItems(String baseUrl, AccessInfo accessInfo) throws Exception {
        Map<String, String> additionalParams = new HashMap<String, String>();
        additionalParams.put(lookupStrings[23], ServerDataItemJson.ItemType.cloudStore.toString());
        return getDataItems(baseUrl, accessInfo, additionalParams);
    }

    public List<ServerDataItemJson> getRasterStoreTypeDataItems(String baseUrl, AccessInfo accessInfo) throws Exception {
        Map<String, String> additionalParams = new HashMap<String, String>();
        additionalParams.put(lookupStrings[67], ServerDataItemJson.ItemType.rasterStore.toString());
        return getDataItems(baseUrl, accessInfo, additionalParams);
    }

    public List<ServerDataItemJson> getDataItems(String baseUrl, AccessInfo accessInfo, Map<String, String> additionalParams) throws Exception {
        InputStream is = null;
        // Created before the request, so a response whose array has no elements yields an empty
        // list, not null.
        List<ServerDataItemJson> dataItems = new ArrayList<ServerDataItemJson>();
        try {
            String requestUrl = normalizeUrl(baseUrl) + lookupStrings[54];
            Map<String, String> parameters = new HashMap<String, String>();
            // Order matters: the token goes in first, then putAll can overwrite it with a
            // same-named extra, and the entry added after putAll always wins over any extra.
            parameters.put(lookupStrings[55], accessInfo.getToken());
            if (additionalParams != null) {
                parameters.putAll(additionalParams);
            }
            parameters.put("", lookupStrings[56]);
            Map<String, String> headers = new HashMap<String, String>();
            headers.put(lookupStrings[51], accessInfo.getReferer());
            is = HttpClient.get(requestUrl, parameters, headers);
            if (is != null) {
                JSONObject jsonObj = new JSONObject(StreamUtil.readStringFromStream(is));
                HttpClient.assertResponseSuccess(jsonObj, requestUrl);
                JSONArray dataItemsArray = jsonObj.getJSONArray(lookupStrings[53]);
                // Builds one ServerDataItemJson per array index, serializing each element back to
                // JSON text.
                for (int i = 0; i < dataItemsArray.length(); i++) {
                    ServerDataItemJson item = new ServerDataItemJson(jsonObj.getJSONArray(lookupStrings[52]).getJSONObject(i).toString());
                    dataItems.add(item);
                }
            } else {
                throw new Exception(AdminMessages.FAILED_TO_GET_URL.getMessage(requestUrl));
            }
            return dataItems;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Gets the first managed data item of type egdb.
     * @return the egdb managed data item if it exists; otherwise, null
     */
    public ServerDataItemJson getEgdbManagedDataItem(String baseUrl, AccessInfo accessInfo) throws Exception {
        // Makes one HTTP call for all managed items and returns the first match in the order the
        // server listed them.
        List<ServerDataItemJson> managedDataItems = getManagedDataItems(baseUrl, accessInfo);
        for (ServerDataItemJson item : managedDataItems) {
            if (item.getType().equals(ServerDataItemJson.ItemType.egdb.toString())) {
               return item;
            }
        }
        return null;
    }

    /**
     * Gets the ArcGIS DataStore managed data item
     * @return ArcGIS DataStore managed data item if it exists; otherwise, null
     */
    public ServerDataItemJson getArcGISDataStoreManagedDataItem(String baseUrl, AccessInfo accessInfo) throws Exception {
        List<ServerDataItemJson> managedDataItems = getManagedDataItems(baseUrl, accessInfo);
        for (ServerDataItemJson item : managedDataItems) {
            // Both the egdb type and the provider from table entry 13 must match; an egdb item
            // with another provider is skipped.
            if (item.getType().equals(ServerDataItemJson.ItemType.egdb.toString())
                    && item.getProvider().equals(lookupStrings[13])) {
               return item;
            }
        }
        return null;
    }

    /**
     * Gets the SpatioTemporal Big Data Store managed data item
     * @return SpatioTemporal Big Data Store managed data item if it exists; otherwise, null
     */
    public ServerDataItemJson getSpatiotemporalBigDataStoreManagedDataItem(String baseUrl, AccessInfo accessInfo) throws Exception {
        List<ServerDataItemJson> managedDataItems = getManagedDataItems(baseUrl, accessInfo);
        for (ServerDataItemJson item : managedDataItems) {
            // All three conditions must hold: nosql type, the provider from table entry 44, and a
            // spatioTemporal store feature in the item's info; && stops at the first one that
            // fails.
            if (item.getType().equals(ServerDataItemJson.ItemType.nosql.toString())
                    && item.getProvider().equals(lookupStrings[44])
                    && item.getInfo().getDsFeature().equals(ServerDataItemJson.DataItemStoreTypes.spatioTemporal.toString())) {
                return item;
            }
        }
        return null;
    }

    public ServerSiteModeJson getSiteMode(String baseUrl, AccessInfo accessInfo) throws Exception {
        // Builds the full URL here and leaves the request, check and stream handling to fetchJson.
        String requestUrl = normalizeUrl(baseUrl) + lookupStrings[62];
        return new ServerSiteModeJson(fetchJson(requestUrl, accessInfo).toString());
    }

    public ServiceStatus getPublishingToolStatus(String baseUrl, AccessInfo accessInfo) throws Exception {
        // Shares fetchJson with getSiteMode; only the path and the wrapper type differ.
        String requestUrl = normalizeUrl(baseUrl) + lookupStrings[19];
        return new ServiceStatus(fetchJson(requestUrl, accessInfo).toString());
    }

    /**
     * Takes an already complete URL, so callers must join the base URL and path themselves; it
     * returns the raw JSONObject after the success check.
     */
    private JSONObject fetchJson(String requestUrl, AccessInfo accessInfo) throws Exception {
        InputStream is = null;
        try {
            Map<String, String> parameters = new HashMap<String, String>();
            parameters.put(lookupStrings[22], accessInfo.getToken());
            parameters.put("", lookupStrings[20]);
            Map<String, String> headers = new HashMap<String, String>();
            headers.put(lookupStrings[21], accessInfo.getReferer());
            is = HttpClient.get(requestUrl, parameters, headers);
            if (is != null) {
                JSONObject jsonObj = new JSONObject(StreamUtil.readStringFromStream(is));
                HttpClient.assertResponseSuccess(jsonObj, requestUrl);
                return jsonObj;
            } else {
                throw new Exception(AdminMessages.FAILED_TO_GET_URL.getMessage(requestUrl));
            }
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Validate a data item against a server
     * @param baseUrl Server's base URL
     * @param accessInfo Server's access information
     * @param serverDataItem Server data item
     * @return true if the item is valid; otherwise false
     */
    public boolean validateDataItem(String baseUrl, AccessInfo accessInfo, ServerDataItemJson serverDataItem) throws Exception {
        InputStream is = null;
        try {
            String requestUrl = normalizeUrl(baseUrl) + lookupStrings[30];
            Map<String, String> parameters = new HashMap<String, String>();
            parameters.put(lookupStrings[26], accessInfo.getToken());
            // The whole data item is sent as its JSON text in one form parameter of a POST.
            parameters.put(lookupStrings[31], serverDataItem.toString());
            parameters.put("", lookupStrings[24]);
            Map<String, String> headers = new HashMap<String, String>();
            headers.put(lookupStrings[28], accessInfo.getReferer());
            is = HttpClient.post(requestUrl, parameters, headers);
            if (is != null) {
                JSONObject jsonObj = new JSONObject(StreamUtil.readStringFromStream(is));
                HttpClient.assertResponseSuccess(jsonObj, requestUrl);
                // Returns true only when the response has the key from entry 29 and the value
                // under entry 25 equals entry 27; any other successful response leads to false
                // below.
                if (jsonObj.has(lookupStrings[29]) && jsonObj.get(lookupStrings[25]).equals(lookupStrings[27])) {
                    return true;
                }
            } else {
                throw new Exception(AdminMessages.FAILED_TO_POST_URL.getMessage(requestUrl));
            }
            return false;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Checks whether one of the hosting server licenses has been installed on this server.
     * @param serverUrl the base URL for the server
     * @param accessInfo access information
     * @return true if one of {@link #HOSTING_SERVER_LICENSES} is listed; otherwise false
     */
    public boolean validateLicense(String serverUrl, AccessInfo accessInfo)
            throws Exception {
        InputStream is = null;
        try {
            String requestUrl = normalizeUrl(serverUrl) + lookupStrings[38];
            Map<String, String> parameters = new HashMap<String, String>();
            parameters.put(lookupStrings[39], accessInfo.getToken());
            parameters.put("", lookupStrings[36]);
            Map<String, String> headers = new HashMap<String, String>();
            headers.put(lookupStrings[37], accessInfo.getReferer());
            is = HttpClient.post(requestUrl, parameters, headers);
            if (is != null) {
                JSONObject jsonObj = new JSONObject(StreamUtil.readStringFromStream(is));
                HttpClient.assertResponseSuccess(jsonObj, requestUrl);
                // Returns true at the first license whose name is in HOSTING_SERVER_LICENSES. It
                // returns false when the list key is missing, the array is null or empty, or no
                // name matches.
                if (jsonObj.has(lookupStrings[41])) {
                    JSONArray licenseArray = jsonObj.getJSONArray(lookupStrings[42]);
                    if (licenseArray != null) {
                        if (licenseArray.length() > 0) {
                            for (int i = 0 ; i < licenseArray.length(); i++) {
                                // Elements for which optJSONObject yields null are skipped instead
                                // of failing the whole check.
                                JSONObject licenseObj = licenseArray.optJSONObject(i);
                                if (licenseObj != null) {
                                    if (licenseObj.has(lookupStrings[43])) {
                                        String licenseName = licenseObj.getString(lookupStrings[40]);
                                        if (HOSTING_SERVER_LICENSES.contains(licenseName)) {
                                            return true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                throw new Exception(AdminMessages.FAILED_TO_POST_URL.getMessage(requestUrl));
            }
            return false;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Unlike the other calls, the URL is used exactly as given, with no normalizeUrl, so it must
     * already include the full path.
     */
    public JSONObject urlPostToServer(String requestUrl, AccessInfo accessInfo) throws Exception {
        InputStream is = null;
        try {
            Map<String, String> parameters = new HashMap<String, String>();
            parameters.put(lookupStrings[5], accessInfo.getToken());
            parameters.put("", lookupStrings[7]);
            Map<String, String> headers = new HashMap<String, String>();
            headers.put(lookupStrings[6], accessInfo.getReferer());
            is = HttpClient.post(requestUrl, parameters, headers);
            if (is != null) {
                JSONObject jsonObj = new JSONObject(StreamUtil.readStringFromStream(is));
                HttpClient.assertResponseSuccess(jsonObj, requestUrl);
                return jsonObj;
            } else {
                throw new Exception(AdminMessages.FAILED_TO_POST_URL.getMessage(requestUrl));
            }

        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    public JSONObject changeServerRole(ServerRole serverRole, String serverFunction, String serverUrl, AccessInfo accessInfo) throws Exception {
        InputStream is = null;
        try {
            // This call uses literal parameter and header names rather than table entries.
            String requestUrl = normalizeUrl(serverUrl) + CHANGE_SERVER_ROLE;
            Map<String, String> parameters = new HashMap<String, String>();
            parameters.put("token", accessInfo.getToken());
            parameters.put("f", "json");
            parameters.put("serverRole", serverRole.toString());
            // The serverFunction parameter is sent only when it is non-null; serverRole is always
            // sent, using its toString form.
            if (serverFunction != null) {
                parameters.put("serverFunction", serverFunction);
            }
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("Referer", accessInfo.getReferer());
            is = HttpClient.post(requestUrl, parameters, headers);
            if (is != null) {
                JSONObject jsonObj = new JSONObject(StreamUtil.readStringFromStream(is));
                HttpClient.assertResponseSuccess(jsonObj, requestUrl);
                return jsonObj;
            } else {
                throw new Exception(AdminMessages.FAILED_TO_POST_URL.getMessage(requestUrl));
            }
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    public JSONObject updatePortalProperties(String serverUrl, AccessInfo accessInfo, JSONObject portalPropsToUpdate) throws Exception {
        InputStream is = null;
        try {
            String requestUrl = normalizeUrl(serverUrl) + lookupStrings[9];
            Map<String, String> parameters = new HashMap<String, String>();
            parameters.put(lookupStrings[8], accessInfo.getToken());
            parameters.put("", lookupStrings[11]);
            // A null property object leaves that parameter out, but the POST is still sent with
            // the token.
            if (portalPropsToUpdate != null) {
                parameters.put(lookupStrings[10], portalPropsToUpdate.toString());
            }
            Map<String, String> headers = new HashMap<String, String>();
            headers.put(lookupStrings[12], accessInfo.getReferer());
            is = HttpClient.post(requestUrl, parameters, headers);
            if (is != null) {
                JSONObject jsonObj = new JSONObject(StreamUtil.readStringFromStream(is));
                HttpClient.assertResponseSuccess(jsonObj, requestUrl);
                return jsonObj;
            } else {
                throw new Exception(AdminMessages.FAILED_TO_POST_URL.getMessage(requestUrl));
            }
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    public JSONObject updateSecurityConfig(String serverUrl, AccessInfo accessInfo, String securityConfigJsonStr) throws Exception {
        InputStream is = null;
        try {
            String requestUrl = normalizeUrl(serverUrl) + lookupStrings[58];
            Map<String, String> parameters = new HashMap<String, String>();
            parameters.put(lookupStrings[61], accessInfo.getToken());
            parameters.put("", lookupStrings[57]);
            // Same as updatePortalProperties: a null config string omits the parameter but still
            // posts the token.
            if (securityConfigJsonStr != null) {
                parameters.put(lookupStrings[59], securityConfigJsonStr);
            }
            Map<String, String> headers = new HashMap<String, String>();
            headers.put(lookupStrings[60], accessInfo.getReferer());
            is = HttpClient.post(requestUrl, parameters, headers);
            if (is != null) {
                JSONObject jsonObj = new JSONObject(StreamUtil.readStringFromStream(is));
                HttpClient.assertResponseSuccess(jsonObj, requestUrl);
                return jsonObj;
            } else {
                throw new Exception(AdminMessages.FAILED_TO_POST_URL.getMessage(requestUrl));
            }
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    private static String normalizeUrl(String url) {
        return url + (url.endsWith("/") ? "" : "/");
    }

    // Reverses the XOR encoding applied to the string table entries
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // Cycles through five keys by position: index 0 uses 20, index 1 uses 61, and index 6
            // wraps to 6 % 5 = 1 and uses 61 again. Because XOR with the same key undoes itself,
            // applying this method twice returns the original text.
            switch (i % 5) {
                case 0:
                    key = 20;
                    break;
                case 1:
                    key = 61;
                    break;
                case 2:
                    key = 27;
                    break;
                case 3:
                    key = 49;
                    break;
                default:
                    key = 17;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interned, so equal decoded strings share one instance across the table.
        return new String(chars).intern();
    }
}
