package com.esri.arcgis.portal.admin.core.client;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * The signed-in user's self resource of an ArcGIS Server, as the JSON it answered.
 */
public class ServerRestSelfJson extends JSONObject {

    /**
     * The answer is kept as parsed, and callers read its fields by name.
     */
    public ServerRestSelfJson(String json) {
        super(json);
    }
}
