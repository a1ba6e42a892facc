package com.esri.arcgis.portal.admin.core.client;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * The security configuration of an ArcGIS Server, as the JSON it answered.
 */
public class ServerSecurityConfigJson extends JSONObject {

    /**
     * The answer is kept as parsed, and callers read its fields by name.
     */
    public ServerSecurityConfigJson(String json) {
        super(json);
    }
}
