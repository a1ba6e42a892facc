package com.esri.arcgis.portal.admin.core.client;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * A data item registered with an ArcGIS Server (its data store), as the JSON the server answered:
 * <code>{"path": ..., "type": ..., "provider": ..., "info": {"dsFeature": ...}}</code>.
 */
public class ServerDataItemJson extends JSONObject {
    public static final String TYPE = "type";
    public static final String PROVIDER = "provider";
    public static final String INFO = "info";

    /** The data item types that the portal asks for. */
    public enum ItemType {
        folder, cloudStore, rasterStore, egdb, nosql
    }

    /** The data store features of a nosql item. */
    public enum DataItemStoreTypes {
        spatioTemporal
    }

    /** The item's info object. */
    public static class Info extends JSONObject {
        public static final String DS_FEATURE = "dsFeature";

        public Info(String json) {
            super(json);
        }

        public String getDsFeature() {
            return optString(DS_FEATURE);
        }
    }

    public ServerDataItemJson(String json) {
        super(json);
    }

    public String getType() {
        return optString(TYPE);
    }

    public String getProvider() {
        return optString(PROVIDER);
    }

    /** The info object (empty if the item has none). */
    public Info getInfo() {
        JSONObject info = optJSONObject(INFO);
        // A missing info object becomes an empty Info, so callers never get null. The Info is
        // built anew from the object's text, so changing it leaves this item unchanged.
        return new Info(info == null ? "{}" : info.toString());
    }
}
