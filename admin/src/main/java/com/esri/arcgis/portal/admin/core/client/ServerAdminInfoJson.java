package com.esri.arcgis.portal.admin.core.client;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * The admin info of an ArcGIS Server (its admin root resource), as the JSON it answered.
 */
public class ServerAdminInfoJson extends JSONObject {

    /**
     * ServerClient passes the text of a response it has already parsed and checked with
     * assertResponseSuccess.
     */
    public ServerAdminInfoJson(String json) {
        super(json);
    }
}
