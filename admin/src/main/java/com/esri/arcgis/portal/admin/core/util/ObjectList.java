package com.esri.arcgis.portal.admin.core.util;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.json.JSONSerializable;

import java.util.List;

/**
 * simple relay class to output items in a list wrapped in a resource object 
 * @param <T> the object type 
 */
public class ObjectList<T extends JSONSerializable> implements JSONSerializable {
	private List<T> items = null;
	private String resourceName = null;
	
	public ObjectList(List<T> items, String rootName) {
		this.items = items;
		this.resourceName = rootName;
	}
	public List<T> get() {
		return items;
	}

	@Override
	public JSONObject toJSON() {		
        JSONObject json = new JSONObject();
        JSONArray itemsArr = new JSONArray();
        if (items != null) {
            for(T item : items) {
            	itemsArr.put(item.toJSON());
            }
        }
        json.put(resourceName, itemsArr); 
		return json;
	}
}
