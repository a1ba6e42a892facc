package com.esri.arcgis.portal.admin.core.security;

import com.esri.arcgis.discovery.json.JSONObject;

import java.util.Map;

/**
 * The web server's certificate settings: the key alias of the portal keystore, the SSL protocols and cipher suites.
 */
public class SSLConfig extends JSONObject {
	public static final String KEY_ALIAS = "keyAlias";
	public static final String SSL_PROTOCOLS = "sslProtocols";
	public static final String CIPHER_SUITES = "cipherSuites";

	public SSLConfig(String json) {
		super(json);
	}

	public SSLConfig(Map<String, String> settings) {
		super();
		for (Map.Entry<String, String> entry : settings.entrySet()) {
			// Every entry is copied whatever its key; the three constants are the keys that are
			// read.
			putOpt(entry.getKey(), entry.getValue());
		}
	}

	public String getKeyAlias() {
		// This is null when no alias is set.
		return optString(KEY_ALIAS, null);
	}
}
