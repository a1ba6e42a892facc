package com.esri.arcgis.portal.admin.core.client;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * The REST info of an ArcGIS Server (its rest/info resource), as the JSON it answered.
 */
public class ServerRestInfoJson extends JSONObject {

    /**
     * The answer is kept as parsed, and callers read its fields by name.
     */
    public ServerRestInfoJson(String json) {
        super(json);
    }
}
