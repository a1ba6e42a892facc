// Stand-in for the maker's discovery JSON library: hands on to org.json.
package com.esri.arcgis.discovery.json;

/**
 * A JSON object on top of org.json. Nested objects and arrays always come back as this package's
 * {@link JSONObject} and {@link JSONArray}, and stay the same objects inside their parent, so that
 * editing a nested object edits the parent. Parse and lookup errors are this package's {@link JSONException}.
 */
public class JSONObject extends org.json.JSONObject {

    public JSONObject() {
        super();
    }

    public JSONObject(String source) {
        super();
        try {
            org.json.JSONObject parsed = new org.json.JSONObject(source);
            for (String key : parsed.keySet()) {
                super.put(key, adopt(parsed.opt(key)));
            }
        } catch (RuntimeException e) {
            throw parseError(e);
        }
    }

    /** This package's JSONException for a failed parse (org.json's, or a null text). */
    static JSONException parseError(RuntimeException e) {
        if (e instanceof JSONException) {
            return (JSONException) e;
        }
        if (e instanceof org.json.JSONException) {
            return new JSONException(e.getMessage(), e);
        }
        if (e instanceof NullPointerException) {
            return new JSONException("JSON text is null", e);
        }
        throw e;
    }

    /** The value as the given type, or this package's JSONException naming where it was looked up. */
    static <T> T typed(Object value, Class<T> type, String where, String typeName) {
        if (type.isInstance(value)) {
            return type.cast(value);
        }
        throw new JSONException(where + " is not a " + typeName + ".");
    }

    /** Turns org.json objects and arrays (and those nested in them) into this package's types. */
    static Object adopt(Object value) {
        if (value instanceof org.json.JSONObject && !(value instanceof JSONObject)) {
            org.json.JSONObject source = (org.json.JSONObject) value;
            JSONObject copy = new JSONObject();
            for (String key : source.keySet()) {
                copy.putRaw(key, adopt(source.opt(key)));
            }
            return copy;
        }
        if (value instanceof org.json.JSONArray && !(value instanceof JSONArray)) {
            JSONArray copy = new JSONArray();
            for (Object element : (org.json.JSONArray) value) {
                copy.put(adopt(element));
            }
            return copy;
        }
        return value;
    }

    private void putRaw(String key, Object value) {
        super.put(key, value);
    }

    /** Returns the value, first replacing (in place) an org.json object or array by this package's type. */
    @Override
    public Object opt(String key) {
        Object value = super.opt(key);
        Object adopted = adopt(value);
        if (adopted != value) {
            super.put(key, adopted);
        }
        return adopted;
    }

    @Override
    public Object get(String key) {
        Object value = key == null ? null : opt(key);
        if (value == null) {
            throw new JSONException("JSONObject[" + quote(key) + "] not found.");
        }
        return value;
    }

    @Override
    public JSONObject getJSONObject(String key) {
        return typed(get(key), JSONObject.class, "JSONObject[" + quote(key) + "]", "JSONObject");
    }

    @Override
    public JSONObject optJSONObject(String key) {
        Object value = opt(key);
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    @Override
    public JSONArray getJSONArray(String key) {
        return typed(get(key), JSONArray.class, "JSONObject[" + quote(key) + "]", "JSONArray");
    }

    @Override
    public JSONArray optJSONArray(String key) {
        Object value = opt(key);
        return value instanceof JSONArray ? (JSONArray) value : null;
    }

    @Override
    public String getString(String key) {
        return typed(get(key), String.class, "JSONObject[" + quote(key) + "]", "string");
    }

    @Override
    public JSONObject put(String key, Object value) {
        super.put(key, adopt(value));
        return this;
    }

    @Override
    public JSONObject put(String key, boolean value) {
        super.put(key, value);
        return this;
    }

    @Override
    public JSONObject put(String key, int value) {
        super.put(key, value);
        return this;
    }

    @Override
    public JSONObject put(String key, long value) {
        super.put(key, value);
        return this;
    }

    @Override
    public JSONObject put(String key, double value) {
        super.put(key, value);
        return this;
    }

    @Override
    public JSONObject putOpt(String key, Object value) {
        super.putOpt(key, adopt(value));
        return this;
    }
}
