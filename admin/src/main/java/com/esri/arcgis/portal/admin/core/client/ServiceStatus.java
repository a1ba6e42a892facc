package com.esri.arcgis.portal.admin.core.client;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * The status of a service of an ArcGIS Server, as the JSON it answered.
 */
public class ServiceStatus extends JSONObject {

    /**
     * The answer is kept as parsed, and callers read its fields by name.
     */
    public ServiceStatus(String json) {
        super(json);
    }
}
