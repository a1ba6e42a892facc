package com.esri.arcgis.portal.admin.core.store;

import com.esri.arcgis.discovery.json.JSONException;
import com.esri.arcgis.discovery.json.JSONObject;

/**
 * This class holds properties necessary for connecting
 * to the data store that contains the
 * portal configuration information.
 *
 */
public class ConfigStoreConnection extends JSONObject {
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    public static final String CLASS = "class"; 
    public static final String FILENAME = "config-store-connection.json";
    public static final String CONNECTION_STRING = "connectionString";
    public static final String DRIVER = "driver";
    public static final String VERSION = "version";
    
    /**
     * Default constructor
     */
    public ConfigStoreConnection() {
        super();
    }
    
    /**
    * Constructs an instance from a JSON object String.
     * @throws com.esri.arcgis.discovery.json.JSONException
    */
    public ConfigStoreConnection(String src) throws JSONException {
        super(src);
    }
    
    /**
     * Copies this instance of the object.
     * @return a copy of this ConfigStoreConnection instance
     */
    public ConfigStoreConnection copy () {
        return new ConfigStoreConnection(this.toString());
    }

}
