package com.esri.arcgis.portal.admin.core.security;

import com.esri.arcgis.discovery.admin.security.IdentityStoreConfig;
import com.esri.arcgis.discovery.admin.security.IdentityStoreType;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.security.oauth.OAuthAppsManager;
import com.esri.arcgis.portal.admin.core.store.ConfigStore;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.directory.InitialDirContext;

/**
 * The site's security settings: the security configuration with its identity stores, the token configuration,
 * and the OAuth apps. The site has one machine, so each operation applies its change through its ...Local twin.
 */
public class SiteSecurityManager {
	private final ConfigStore configStore;
	private final OAuthAppsManager oAuthAppsManager;

	public SiteSecurityManager(ConfigStore configStore) {
		this.configStore = configStore;
		this.oAuthAppsManager = new OAuthAppsManager(configStore);
	}

	public SecurityConfig getSecurityConfig() {
		return configStore.getSecurityConfig();
	}

	public void updateSecurityConfig(SecurityConfig securityConfig) {
		updateSecurityConfigLocal(securityConfig);
	}

	public void updateSecurityConfigLocal(SecurityConfig securityConfig) {
		configStore.putSecurityConfig(securityConfig);
	}

	/** Checks an identity store configuration given as JSON: blank (the built-in store) or an object with a known type. */
	public void validateIdentityConfig(String config) {
		// Blank means the built-in store and passes without parsing.
		if (config == null || config.trim().isEmpty())
			return;
		try {
			// Parsing is the whole check and its result is discarded. Any parse failure becomes a
			// PortalException carrying the parser's message.
			IdentityStoreConfig.fromJSONString(config);
		} catch (Exception e) {
			throw new PortalException("Invalid identity store configuration: " + e.getLocalizedMessage(), e);
		}
	}

	public void updateIdentityStore(IdentityStoreConfig userStoreConfig, IdentityStoreConfig groupStoreConfig) {
		updateIdentityStoreLocal(userStoreConfig, groupStoreConfig);
	}

	public void updateIdentityStoreLocal(IdentityStoreConfig userStoreConfig, IdentityStoreConfig groupStoreConfig) {
		SecurityConfig securityConfig = getSecurityConfig();
		// With nothing stored, a new configuration starts with no stores and no properties.
		if (securityConfig == null)
			securityConfig = new SecurityConfig(null, null);
		// The stored security properties are kept, and only the two stores are replaced.
		securityConfig.setUserStoreConfig(userStoreConfig);
		securityConfig.setGroupStoreConfig(groupStoreConfig);
		configStore.putSecurityConfig(securityConfig);
	}

	/**
	 * Tests that the identity stores can be reached: the built-in store always can; an LDAP store is bound with
	 * its URL (ldapURLForUsers or ldapURLForGroups), user and userPassword properties. A null store is not tested.
	 */
	public void testIdentityStore(IdentityStoreConfig groupStoreConfig, IdentityStoreConfig userStoreConfig) {
		// Users are tested first, so a failing user store throws and the group store is never
		// tried.
		testStore(userStoreConfig, "ldapURLForUsers");
		testStore(groupStoreConfig, "ldapURLForGroups");
	}

	private static void testStore(IdentityStoreConfig config, String urlProperty) {
		// Only LDAP stores can be tested; every other non-built-in type throws instead of passing.
		if (config == null || config.getType() == IdentityStoreType.BUILTIN)
			return;
		if (config.getType() != IdentityStoreType.LDAP)
			throw new PortalException("Identity stores of type " + config.getType() + " cannot be tested on this machine.");
		JSONObject properties = config.getProperties();
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		// Missing properties become empty strings, so the bind fails with the directory's error
		// and not with a NullPointerException from the Hashtable.
		env.put(Context.PROVIDER_URL, properties.optString(urlProperty, ""));
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.SECURITY_PRINCIPAL, properties.optString("user", ""));
		env.put(Context.SECURITY_CREDENTIALS, properties.optString("userPassword", ""));
		// This bounds the connection attempt at 10 seconds (the value is in milliseconds), so an
		// unreachable host cannot hang the request.
		env.put("com.sun.jndi.ldap.connect.timeout", "10000");
		try {
			// Opening the context performs the simple bind. It is closed at once because only the
			// bind result matters.
			new InitialDirContext(env).close();
		} catch (Exception e) {
			throw new PortalException("Unable to connect to the identity store " + properties.optString(urlProperty, "") + ": " + e.getLocalizedMessage(), e);
		}
	}

	public void updateTokenConfigurationLocal(TokenConfig tokenConfig) {
		configStore.putTokenConfig(tokenConfig);
	}

	public OAuthAppsManager getOAuthAppsManager() {
		return oAuthAppsManager;
	}
}
