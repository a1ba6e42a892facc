package com.esri.gw;

import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.admin.core.system.SystemProperties;
import com.esri.arcgis.portal.admin.rest.machines.PortalMachine;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONObject;

/**
 * The gateway's environment, read by {@link #init()} from the portal's config:
 * the system properties (SiteManager), the host name (that of the
 * <code>WebContextURL</code> property, else of the <code>privatePortalURL</code>
 * property, else this machine's) and the base URLs through which the gateway
 * reaches the portal (<code>privatePortalURL</code>, else this machine's portal
 * URL in the config store; its http twin on the portal's http port 7080).
 */
public class GWEnvironment {

	public static final String WEB_CONTEXT_URL = "WebContextURL";
	public static final String PRIVATE_PORTAL_URL = "privatePortalURL";
	public static final int HTTP_PORT = 7080;
	public static final int HTTPS_PORT = 7443;

	private JSONObject systemProperties = new JSONObject();
	private String hostname;
	private String proxyServerBaseUrl;
	private String proxyServerBaseHttpsUrl;
	private boolean serviceDirectoryDisabled;

	/**
	 * Everything is computed in locals first. If withScheme throws, systemProperties and hostname
	 * have already been replaced, but both base URLs keep their previous values.
	 */
	public synchronized void init() {
		final SiteManager siteManager = SiteManager.getInstance();
		final String machineName = SiteManager.getMachineName();
		JSONObject properties = new JSONObject();
		String httpsBase = null;
		if (siteManager.isSiteInitialized()) {
			final SystemProperties stored = siteManager.getSystemManager().getSystemProperties();
			// Copied through its JSON text, so later changes to the stored properties don't reach
			// this object. Null stored properties give an empty object.
			properties = new JSONObject(stored == null ? "{}" : stored.toString());
			// Names compare ignoring case, and when several machines match, the last one's base
			// URL wins.
			for (PortalMachine machine : ConfigStoreFactory.getConfigStore().getAllPortalMachines()) {
				if (machineName.equalsIgnoreCase(machine.getMachineName())) {
					httpsBase = machine.getBaseUrl();
				}
			}
		}
		final String privateUrl = properties.optString(PRIVATE_PORTAL_URL, null);
		// A non-blank privatePortalURL overrides the machine's URL. A blank one is ignored.
		if (privateUrl != null && !privateUrl.trim().isEmpty()) {
			httpsBase = privateUrl.trim();
		}
		if (httpsBase == null) {
			httpsBase = "https://" + machineName + ":" + HTTPS_PORT + "/arcgis";
		}
		String host = hostOf(properties.optString(WEB_CONTEXT_URL, null));
		if (host == null) {
			// This may still be null, for a blank URL or one without a host; the machine name is
			// used then.
			host = hostOf(privateUrl);
		}
		systemProperties = properties;
		hostname = host != null ? host : machineName;
		proxyServerBaseHttpsUrl = withScheme(httpsBase, "https", HTTPS_PORT);
		proxyServerBaseUrl = withScheme(httpsBase, "http", HTTP_PORT);
	}

	private static String hostOf(final String url) {
		if (url == null || url.trim().isEmpty()) {
			return null;
		}
		try {
			// getHost is null for a URL with no authority, such as "portal/arcgis".
			return new URI(url.trim()).getHost();
		} catch (URISyntaxException e) {
			return null;
		}
	}

	/** The URL with the scheme; a portal port (7080, 7443) becomes the scheme's portal port. */
	private static String withScheme(final String url, final String scheme, final int portalPort) {
		try {
			final URI uri = new URI(url);
			if (uri.getHost() == null) {
				throw new IllegalArgumentException("Not a portal URL: " + url);
			}
			int port = uri.getPort();
			if (port == HTTP_PORT || port == HTTPS_PORT) {
				port = portalPort;
			}
			// User info, query and fragment are dropped.
			final String base = new URI(scheme, null, uri.getHost(), port, uri.getPath(), null, null).toString();
			// Only one trailing slash is removed.
			return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException("Not a portal URL: " + url, e);
		}
	}

	/** The portal's system properties read at the last {@link #init()} (a copy). */
	public synchronized JSONObject getSystemProperties() {
		// A copy, so callers cannot change the stored properties.
		return new JSONObject(systemProperties.toString());
	}

	public synchronized String getHostname() {
		return hostname;
	}

	public synchronized String getProxyServerBaseUrl() {
		return proxyServerBaseUrl;
	}

	public synchronized String getProxyServerBaseHttpsUrl() {
		return proxyServerBaseHttpsUrl;
	}

	public synchronized boolean isServiceDirectoryDisabled() {
		return serviceDirectoryDisabled;
	}

	/**
	 * init never touches this flag; it keeps its value until set again.
	 */
	public synchronized void setServiceDirectoryDisabled(final boolean serviceDirectoryDisabled) {
		this.serviceDirectoryDisabled = serviceDirectoryDisabled;
	}
}
