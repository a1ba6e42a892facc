package com.esri.arcgis.portal.admin.core.client;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * The site mode of an ArcGIS Server, as the JSON it answered.
 */
public class ServerSiteModeJson extends JSONObject {

    /**
     * The answer is kept as parsed, and callers read its fields by name.
     */
    public ServerSiteModeJson(String json) {
        super(json);
    }
}
