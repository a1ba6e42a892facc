package com.esri.arcgis.portal.admin.core.system.content;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.admin.rest.util.KeyUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The account the portal uses to reach Living Atlas content of one type; the password is kept encrypted.
 */
public class LivingAtlasAccessCredential extends JSONObject {
	public static final String USERNAME = "username";
	public static final String PASSWORD = "password";
	public static final String TYPE = "type";

	/** The kinds of Living Atlas content that need an account. */
	public enum Type {
		SUBSCRIBER, PREMIUM
	}

	public LivingAtlasAccessCredential() {
		super();
	}

	public LivingAtlasAccessCredential(String json) {
		super(json);
	}

	/** Parses comma separated type names (case ignored); an unknown name is an IllegalArgumentException. */
	public static Type[] getTypes(String csvTypes) {
		List<Type> types = new ArrayList<Type>();
		// A null list gives an empty array.
		if (csvTypes != null) {
			for (String name : csvTypes.split(",")) {
				// Blank entries are skipped and duplicates kept: " premium, ,Premium" gives
				// [PREMIUM, PREMIUM].
				if (!name.trim().isEmpty())
					types.add(Type.valueOf(name.trim().toUpperCase()));
			}
		}
		return types.toArray(new Type[types.size()]);
	}

	public String getUsername() {
		return optString(USERNAME, null);
	}

	public void setUsername(String username) {
		putOpt(USERNAME, username);
	}

	public String getPassword() {
		// The stored value is the encrypted form; only this getter decrypts it.
		String password = optString(PASSWORD, null);
		return password == null ? null : KeyUtil.decryptKey(password);
	}

	public void setPassword(String password) {
		putOpt(PASSWORD, password == null ? null : KeyUtil.encryptKey(password, false));
	}

	public Type getType() {
		String type = optString(TYPE, null);
		// Stored names are matched exactly, so a value not written by setType throws
		// IllegalArgumentException.
		return type == null ? null : Type.valueOf(type);
	}

	public void setType(Type type) {
		// type must not be null, or name() throws NullPointerException.
		put(TYPE, type.name());
	}
}
