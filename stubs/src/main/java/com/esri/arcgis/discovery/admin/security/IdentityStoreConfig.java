// Stand-in for the maker's discovery admin library: an identity store's configuration.
package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.json.JSONException;
import com.esri.arcgis.discovery.json.JSONObject;

import java.util.Locale;

/**
 * The configuration of a user or group identity store, as JSON:
 * {@code {"type":"BUILTIN"|"LDAP"|"WINDOWS", "properties":{..}, "overrides":{..}}}.
 */
public class IdentityStoreConfig extends JSONObject {

    public static final String TYPE = "type";
    public static final String PROPERTIES = "properties";
    public static final String OVERRIDES = "overrides";

    public IdentityStoreConfig(IdentityStoreType type, JSONObject properties, JSONObject overrides) {
        super();
        put(TYPE, type.name());
        put(PROPERTIES, properties == null ? new JSONObject() : properties);
        putOpt(OVERRIDES, overrides);
    }

    public IdentityStoreConfig(String json) {
        super(json);
        put(TYPE, getType().name());
        if (optJSONObject(PROPERTIES) == null) {
            put(PROPERTIES, new JSONObject());
        }
    }

    /**
     * Reads a configuration from its JSON text.
     * @throws JSONException if the text is not JSON or has no valid type
     */
    public static IdentityStoreConfig fromJSONString(String json) {
        return new IdentityStoreConfig(json);
    }

    public IdentityStoreType getType() {
        try {
            return IdentityStoreType.valueOf(getString(TYPE).trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw new JSONException("Invalid identity store type: " + optString(TYPE), e);
        }
    }

    public JSONObject getProperties() {
        return optJSONObject(PROPERTIES);
    }
}
