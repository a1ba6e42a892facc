package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.json.JSONSerializable;

import java.util.List;

/**
 * Represents entitlements permissions policy for a given application and item.
 *
 */
public class EntitlementsInfo implements JSONSerializable {
    private String appId;
    private String itemId;
    private List<JSONObject> entitlements;

    private static final String[] keys;

    // JSON keys are stored XOR-encoded and decoded once at class load
    static {
        String[] encoded = {"", "", ""};
        int[] mask = {40, 5, 64, 43, 7};
        String[] strings = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int cp = 0; cp < chars.length; cp++) {
                // Character i is xored with mask[i % 5]: position 5 reuses mask[0], position 6
                // reuses mask[1], and so on.
                chars[cp] = (char) (chars[cp] ^ mask[cp % 5]);
            }
            strings[n] = new String(chars).intern();
        }
        keys = strings;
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
     * 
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
    
    /**
     * Gets entitlements permissions policy list
     * 
     * @return entitements permissions policy list
     */
    public List<JSONObject> getEntitlements() {
        return entitlements;
    }
    
    /**
     * Sets entitlements permissions policy list
     * 
     * @param entitlements entitlements permissions policy list
     */
    public void setEntitlements(List<JSONObject> entitlements) {
        // The list itself is stored, not a copy, so later changes to it show up in the next
        // toJSON.
        this.entitlements = entitlements;
    }

    /**
     * Returns json representation
     */
    @Override
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.putOpt("itemId", this.itemId);
        json.putOpt("appId", this.appId);
        // The array is always built. A null entitlements list gives an empty array, which is still
        // handed to putOpt.
        JSONArray jsonList = new JSONArray();
        if(entitlements !=null) {
            // Elements keep their list order in the JSON array.
            for(JSONObject obj: this.entitlements) {
                jsonList.put(obj);
            }
        }
        json.putOpt("entitlements", jsonList);
        return json;
    }

}
