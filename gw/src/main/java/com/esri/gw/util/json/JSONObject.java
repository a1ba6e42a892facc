package com.esri.gw.util.json;

/**
 * The gateway's JSON object: org.json's, whose nested objects come back as
 * this type (and stay the same object once fetched).
 */
public class JSONObject extends org.json.JSONObject {

	public JSONObject() {
		super();
	}

	public JSONObject(final String json) {
		super(json);
	}

	@Override
	public JSONObject getJSONObject(final String key) {
		final org.json.JSONObject value = super.getJSONObject(key);
		if (value instanceof JSONObject) {
			return (JSONObject) value;
		}
		// A missing key or non-object value throws from super first. Otherwise the plain org.json
		// value is replaced by this copy, so changes through the result reach this object.
		final JSONObject converted = new JSONObject(value.toString());
		put(key, converted);
		return converted;
	}
}
