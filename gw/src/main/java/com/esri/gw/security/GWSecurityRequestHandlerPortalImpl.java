package com.esri.gw.security;

import com.esri.arcgis.portal.admin.core.security.SecurityConfig;
import com.esri.arcgis.portal.admin.core.site.SiteManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * The gateway's security request handler in portal mode. {@link #init()} reads
 * the security properties of the portal's security config (SiteManager) and
 * keeps them, among them the hosts that the proxy may reach
 * (<code>allowedProxyHosts</code>, comma separated; none named: any host).
 */
public class GWSecurityRequestHandlerPortalImpl {

	public static final String ALLOWED_PROXY_HOSTS = "allowedProxyHosts";

	/** The toggle that GWProConfigPortalImpl and GWProConfigPortalInitializer read and flip. */
	public static boolean r;

	private JSONObject securityProperties = new JSONObject();
	private List<String> allowedProxyHosts = Collections.emptyList();

	public synchronized void init() {
		final JSONObject properties = new JSONObject();
		final List<String> hosts = new ArrayList<String>();
		final SiteManager siteManager = SiteManager.getInstance();
		if (siteManager.isSiteInitialized()) {
			final SecurityConfig config = siteManager.getSiteSecurityManager().getSecurityConfig();
			if (config != null) {
				// The string round trip makes a copy, so later changes to the config's properties
				// do not reach the values kept here.
				final JSONObject stored = new JSONObject(config.getProperties().toString());
				for (String key : stored.keySet()) {
					properties.put(key, stored.get(key));
				}
				// Example: " Host1.example.com, ,host2 " gives [host1.example.com, host2]. Blank
				// entries are dropped, so a value of only commas allows any host.
				for (String host : properties.optString(ALLOWED_PROXY_HOSTS, "").split(",")) {
					if (!host.trim().isEmpty()) {
						hosts.add(host.trim().toLowerCase());
					}
				}
			}
		}
		// Both fields are replaced together, so readers never pair properties from one init with
		// hosts from another.
		securityProperties = properties;
		allowedProxyHosts = Collections.unmodifiableList(hosts);
	}

	/** The security properties read at the last {@link #init()} (a copy). */
	public synchronized JSONObject getSecurityProperties() {
		return new JSONObject(securityProperties.toString());
	}

	public synchronized boolean isProxyHostAllowed(final String host) {
		// Case is ignored on both sides. Names match whole, so a host with a port never matches; a
		// null host is refused unless the list is empty.
		return allowedProxyHosts.isEmpty() || (host != null && allowedProxyHosts.contains(host.toLowerCase()));
	}
}
