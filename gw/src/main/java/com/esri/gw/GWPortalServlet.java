/*
 * Builds the gateway's collaborators once when the container initializes the servlet, hands every
 * GET and POST to the one cache manager built there, and stops the Hazelcast members when the
 * servlet is destroyed. The environment, site info, accounts, database and content come first
 * because the cache manager and the licence manager both take them as collaborators, and both of
 * those share the same database. The pro config is made last and set on the content, so until init
 * ends GWContent refuses every entitlements signature check.
 */
package com.esri.gw;

import com.esri.arcgis.portal.admin.core.system.LicenseType;
import com.esri.arcgis.portal.admin.core.system.LicensedAppInfo;
import com.esri.arcgis.portal.admin.core.system.LicensedAppsProperties;
import com.esri.gw.account.GWAccounts;
import com.esri.gw.account.GWInfo;
import com.esri.gw.cache.HazelCastUtil;
import com.esri.gw.cache.PortalDistributedHashImpl;
import com.esri.gw.content.GWContent;
import com.esri.gw.db.GWDatabase;
import com.esri.gw.logging.PortalLogger;
import com.esri.gw.pro.GWProConfigPortalImpl;
import com.esri.gw.pro.GWProConfigPortalInitializer;
import com.esri.gw.security.GWIdentityStoreProviderImpl;
import com.esri.gw.security.GWSecurityRequestHandlerPortalImpl;
import com.esri.gw.security.GWTrustManager;
import com.esri.gw.security.comm.GWSignatureVerifier;
import com.esri.gw.security.comm.GWSigner;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The gateway web app's start. {@link #init()} creates the gateway's core over
 * the portal's config: PortalCacheManager with its collaborators and a
 * PortalDistributedHashImpl cache, PortalLicenseManager (with its database and
 * content; its entitlements task is scheduled), GWProConfigPortalInitializer and
 * the GWProConfigPortalImpl built from the signer and verifiers it yields (none
 * without the licence keys). Each request (GET or POST) clears the cache through
 * {@link PortalCacheManager#clearCache}, in the format of its <code>f</code> parameter.
 */
public class GWPortalServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * The name of the map that init gives to the PortalDistributedHashImpl cache.
	 */
	public static final String CACHE_MAP_NAME = "gw-portal-cache";

	/**
	 * Set in init, which the container runs before any request, so doGet and doPost use it without
	 * a null check.
	 */
	private PortalCacheManager cacheManager;

	@Override
	public void init() throws ServletException {
		final GWEnvironment environment = new GWEnvironment();
		// Runs before the host name and the proxy URLs are read from the environment below.
		environment.init();
		final GWInfo gwInfo = new GWInfo();
		gwInfo.init();
		final GWAccounts accounts = new GWAccounts();
		accounts.setPortalHostname(environment.getHostname());
		// This one database goes to the content here and to the licence manager below, so both see
		// the same in-memory provisions and signatures.
		final GWDatabase database = new GWDatabase();
		final GWContent content = new GWContent();
		content.setDatabase(database);
		content.setProxyServerBaseUrl(environment.getProxyServerBaseUrl());
		content.setProxyServerBaseUrlHttps(environment.getProxyServerBaseHttpsUrl());
		final GWTrustManager trustManager = new GWTrustManager();
		trustManager.init();
		final GWSecurityRequestHandlerPortalImpl securityRequestHandler = new GWSecurityRequestHandlerPortalImpl();
		securityRequestHandler.init();
		final GWIdentityStoreProviderImpl identityStoreProvider = new GWIdentityStoreProviderImpl();
		identityStoreProvider.init();

		cacheManager = new PortalCacheManager();
		cacheManager.setGwInfo(gwInfo);
		cacheManager.setAccounts(accounts);
		cacheManager.setEnvironment(environment);
		cacheManager.setContent(content);
		cacheManager.setTrustManager(trustManager);
		cacheManager.setSecurityRequestHandler(securityRequestHandler);
		cacheManager.setIdentityStoreProvider(identityStoreProvider);
		cacheManager.setCache(new PortalDistributedHashImpl(CACHE_MAP_NAME));

		final PortalLicenseManager licenseManager = new PortalLicenseManager();
		licenseManager.setDatabase(database);
		licenseManager.setContent(content);
		// Runs only after its database and content are set.
		licenseManager.init();

		final GWProConfigPortalInitializer initializer = new GWProConfigPortalInitializer();
		initializer.setLicenseManager(licenseManager);
		// Runs only after the licence manager has been set and initialized, since the initializer
		// takes it as its collaborator.
		initializer.init();
		content.setProConfig(createProConfig(initializer));
	}

	/** The signer and the verifiers of the licensed apps (by licence type) that the licence manager's keys allow. */
	private static GWProConfigPortalImpl createProConfig(final GWProConfigPortalInitializer initializer) {
		// Each of the three stays null when its lookup throws, so the config gets whatever subset
		// the licence keys allow.
		GWSigner signer = null;
		GWSignatureVerifier lmVerifier = null;
		GWSignatureVerifier myEsriVerifier = null;
		try {
			signer = initializer.getProAppSigner();
		} catch (RuntimeException e) {
			// A failed lookup is only logged at debug, so init goes on without a signer.
			PortalLogger.debug("No user entitlements signer: " + e.getLocalizedMessage());
		}
		// AUTHORIZATION apps fill lmVerifier and ENTITLEMENT apps fill myEsriVerifier; other types
		// are ignored, and of two apps of one type the later in iteration wins.
		for (LicensedAppInfo app : LicensedAppsProperties.getLicensedAppInfos().values()) {
			try {
				// The verifier is fetched before the type is checked, so a failure is logged for
				// apps of any type.
				final GWSignatureVerifier verifier = initializer.getCustomerServiceSignatureVerifier(app.getAppId());
				if (LicenseType.AUTHORIZATION.equals(app.getLicenseType())) {
					lmVerifier = verifier;
				} else if (LicenseType.ENTITLEMENT.equals(app.getLicenseType())) {
					myEsriVerifier = verifier;
				}
			} catch (RuntimeException e) {
				PortalLogger.debug("No entitlements verifier for " + app.getAppId() + ": " + e.getLocalizedMessage());
			}
		}
		return new GWProConfigPortalImpl(lmVerifier, myEsriVerifier, signer);
	}

	@Override
	protected void doGet(final HttpServletRequest request, final HttpServletResponse response) {
		cacheManager.clearCache(request, response, new GWRequest(request));
	}

	@Override
	protected void doPost(final HttpServletRequest request, final HttpServletResponse response) {
		cacheManager.clearCache(request, response, new GWRequest(request));
	}

	@Override
	public void destroy() {
		// Stops every member the HazelCastUtil singleton holds and empties its registry, so a
		// later getHazelcastInstance starts a fresh member.
		HazelCastUtil.getInstance().shutdownAll();
	}
}
