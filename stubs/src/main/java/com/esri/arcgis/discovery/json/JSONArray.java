// Stand-in for the maker's discovery JSON library: hands on to org.json.
package com.esri.arcgis.discovery.json;

/**
 * A JSON array on top of org.json. Nested objects and arrays always come back as this package's
 * {@link JSONObject} and {@link JSONArray} and stay the same objects inside the array.
 */
public class JSONArray extends org.json.JSONArray {

    public JSONArray() {
        super();
    }

    public JSONArray(String source) {
        super();
        try {
            for (Object element : new org.json.JSONArray(source)) {
                super.put(JSONObject.adopt(element));
            }
        } catch (RuntimeException e) {
            throw JSONObject.parseError(e);
        }
    }

    /** Returns the element, first replacing (in place) an org.json object or array by this package's type. */
    @Override
    public Object opt(int index) {
        Object value = super.opt(index);
        Object adopted = JSONObject.adopt(value);
        if (adopted != value) {
            super.put(index, adopted);
        }
        return adopted;
    }

    @Override
    public Object get(int index) {
        Object value = opt(index);
        if (value == null) {
            throw new JSONException("JSONArray[" + index + "] not found.");
        }
        return value;
    }

    @Override
    public JSONObject getJSONObject(int index) {
        return JSONObject.typed(get(index), JSONObject.class, "JSONArray[" + index + "]", "JSONObject");
    }

    @Override
    public JSONObject optJSONObject(int index) {
        Object value = opt(index);
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    @Override
    public String getString(int index) {
        return JSONObject.typed(get(index), String.class, "JSONArray[" + index + "]", "String");
    }

    @Override
    public JSONArray put(Object value) {
        super.put(JSONObject.adopt(value));
        return this;
    }

    @Override
    public JSONArray put(boolean value) {
        super.put(value);
        return this;
    }

    @Override
    public JSONArray put(int value) {
        super.put(value);
        return this;
    }

    @Override
    public JSONArray put(long value) {
        super.put(value);
        return this;
    }
}
