package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.json.JSONSerializable;

import java.util.List;

/**
 * Holds the future and current entitlements of an application and item.
 *
 */
public class ImportEntitlementsResult implements JSONSerializable {
    private List<JSONObject> futureEntitlements;
    private JSONObject currentEntitlements;
    private String appId;
    private String itemId;

    private static final String[] keys;

    // JSON keys are stored XOR-encoded and decoded once at class load
    static {
        String[] encoded = {"", "", "", ""};
        int[] mask = {124, 54, 101, 49, 100};
        String[] strings = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int cp = 0; cp < chars.length; cp++) {
                // Same rotating mask as the other info classes, over four entries: character i is
                // xored with mask[i % 5].
                chars[cp] = (char) (chars[cp] ^ mask[cp % 5]);
            }
            strings[n] = new String(chars).intern();
        }
        keys = strings;
    }

    /**
     * Keys are written in this order: itemId, appId, futureEntitlements, currentEntitlements.
     */
    @Override
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.putOpt("itemId", this.itemId);
        json.putOpt("appId", this.appId);
        // A null future list gives an empty array rather than skipping the array.
        JSONArray jsonList = new JSONArray();
        if(this.futureEntitlements !=null) {
            for(JSONObject obj: this.futureEntitlements) {
                jsonList.put(obj);
            }
        }
        json.putOpt("futureEntitlements", jsonList);
        // currentEntitlements goes to putOpt as it is and may still be null here.
        json.putOpt("currentEntitlements", this.currentEntitlements);
        return json;
    }

    /**
     * Gets future entitlements.
     *
     * @return future entitlements
     */
    public List<JSONObject> getFutureEntitlements() {
        return futureEntitlements;
    }

    /**
     * Sets future entitlements
     *
     * @param result future entitlements
     */
    public void setFutureEntitlements(List<JSONObject> result) {
        // The list is stored by reference, so changes the caller makes afterwards are serialized
        // too.
        this.futureEntitlements = result;
    }

    /**
     * Gets current entitlements
     *
     * @return current entitlements
     */
    public JSONObject getCurrentEntitlements() {
        return currentEntitlements;
    }

    /**
     * Sets current entitlements
     *
     * @param currentEntitlements current entitlements
     */
    public void setCurrentEntitlements(JSONObject currentEntitlements) {
        this.currentEntitlements = currentEntitlements;
    }

    /**
     * Gets application id
     *
     * @return application id
     */
    public String getAppId() {
        return appId;
    }

    /**
     * Sets application id
     * @param appId application id
     */
    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * Gets item id
     *
     * @return item id
     */
    public String getItemId() {
        return itemId;
    }

    /**
     * Sets item id
     *
     * @param itemId item id
     */
    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

}
