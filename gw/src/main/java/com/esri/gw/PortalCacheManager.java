/*
 * Holds the shared gateway components (environment, info, accounts, content, trust manager,
 * security request handler, identity store provider and memory cache), wired through setters, and
 * serves an admin JSON request that re-runs their init methods or empties the cache. clearCache
 * reads an "option" parameter holding JSON, takes op.action, and dispatches case-insensitively to
 * one of four branches. Each branch replies with a success JSON and returns. An unmatched action
 * or any exception gets a failure JSON instead. A static initializer builds a string table that
 * clearCache reads for an alternate action name and the failure message.
 */
package com.esri.gw;

import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.gw.account.GWAccounts;
import com.esri.gw.account.GWInfo;
import com.esri.gw.cache.MemoryCache;
import com.esri.gw.content.GWContent;
import com.esri.gw.logging.GWLogCode;
import com.esri.gw.logging.Level;
import com.esri.gw.logging.PortalLogger;
import com.esri.gw.security.GWIdentityStoreProviderImpl;
import com.esri.gw.security.GWSecurityRequestHandlerPortalImpl;
import com.esri.gw.security.GWTrustManager;
import com.esri.gw.util.GWMacros;
import com.esri.gw.util.GWUtil;
import com.esri.gw.util.JSONUtil;
import com.esri.gw.util.json.JSONObject;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PortalCacheManager implements GWCacheManager {

	/**
	 * These fields are filled by the setters below, and accounts is also public. clearCache uses
	 * every field except cache without a null check, so an unset one ends in the catch branch with
	 * a failure reply.
	 */
	protected GWInfo gwInfo;
	public GWAccounts accounts;
	protected GWEnvironment environment;
	protected GWContent content;
	protected GWTrustManager trustManager;
	protected GWSecurityRequestHandlerPortalImpl securityRequestHandler;
	protected GWIdentityStoreProviderImpl identityStoreProvider;
	protected MemoryCache cache;
	
	/**
	 * Filled by the static block with eleven entries. clearCache reads index 7 as an alternate
	 * action name and index 5 as the failure message.
	 */
	private static final String[] strings;
	private static final String valueA;
	private static final String valueB;
	private static final String valueC;
	private static final String valueD;
	private static final String valueE;
	private static final String valueF;
	/**
	 * Runs a small state machine: each loop pass XORs every character of s2 with keys cycling by
	 * position modulo 5, interns the result, then stores it in the slot chosen by state i.
	 */
	static
	{
		String[] s = new String[11];
		// decoded single values in the order A, B, C, D, E, F
		String[] values = new String[6];
		String s2 = "";
		// State i starts at 10, so states 10 to 15 fill values at indexes 0, 2, 4, 1, 3 and 5.
		// State 15 sets i to -1, the default case then fills s[0] and moves to state 0, and states
		// 0 to 9 fill s[1] through s[10]. State 9 leaves the loop.
		int i = 10;
		s[0] = "";
		decoding:
		for (;;)
		{
			char[] arrayOfChar = s2.toCharArray();
			for (int j = 0; j < arrayOfChar.length; j++) {
				int k;
				switch (j % 5) {
				case 0:
					k = 29;
					break;
				case 1:
					k = 125;
					break;
				case 2:
					k = 45;
					break;
				case 3:
					k = 9;
					break;
				default:
					k = 16;
					break;
				}
				// XOR with a fixed key is its own inverse, so applying the same key twice restores
				// the original character.
				arrayOfChar[j] = ((char)(arrayOfChar[j] ^ k));
			}
			s2 = new String(arrayOfChar).intern();
			switch (i)
			{
			case 0: 
				s[1] = s2;
				i = 1;
				s2 = "";
				break;
			case 1: 
				s[2] = s2;
				i = 2;
				s2 = "";
				break;
			case 2: 
				s[3] = s2;
				i = 3;
				s2 = "";
				break;
			case 3: 
				s[4] = s2;
				i = 4;
				s2 = "";
				break;
			case 4: 
				s[5] = s2;
				i = 5;
				s2 = "";
				break;
			case 5: 
				s[6] = s2;
				i = 6;
				s2 = "";
				break;
			case 6: 
				s[7] = s2;
				i = 7;
				s2 = "";
				break;
			case 7: 
				s[8] = s2;
				i = 8;
				s2 = "";
				break;
			case 8: 
				s[9] = s2;
				i = 9;
				s2 = "";
				break;
			case 9: 
				s[10] = s2;
				break decoding;
			case 10: 
				values[0] = s2;
				i = 11;
				s2 = "";
				break;
			case 11: 
				values[2] = s2;
				i = 12;
				s2 = "";
				break;
			case 12: 
				values[4] = s2;
				i = 13;
				s2 = "";
				break;
			case 13: 
				values[1] = s2;
				i = 14;
				s2 = "";
				break;
			case 14: 
				values[3] = s2;
				i = 15;
				s2 = "";
				break;
			case 15: 
				values[5] = s2;
				i = -1;
				s2 = "";
				break;
			default: 
				s[0] = s2;
				i = 0;
				s2 = "";
			}
		}
		// The final fields are assigned only after the loop exits through state 9. Fields A to F
		// read values 0 to 5 in order, even though the states filled that array out of order.
		strings = s;
		valueA = values[0];
		valueB = values[1];
		valueC = values[2];
		valueD = values[3];
		valueE = values[4];
		valueF = values[5];
	}




	/**
	 * Clears Memory cache or/and Reinitialize related cache elements depending 
	 * on the option passed to the operation
	 * @param request
	 * @param response
	 * @param gwRequest
	 */
	public void clearCache(final HttpServletRequest request, final HttpServletResponse response, final GWRequest gwRequest) {
		
		try {
			
			// Checks the request format against json alone. If this call throws, the catch below
			// logs it and sends the failure reply.
			GWMacros.throwInvalidFormatHE(gwRequest.getFormat(), new GWFormat[] { GWFormat.json });			
			// The parameter name is matched ignoring case, and its value must be JSON shaped like
			// {"op":{"action":...}}. A missing or empty value gets a failure reply with a fixed
			// message.
			String option = GWUtil.getParamIgnoreCase("option", request);
			if (GWUtil.isEmpty(option)) {
				JSONUtil.jsonObjectResponse(GWUtil.successJson(false, "option is required"), request, response);
				return;
			}
			// Malformed JSON or a missing op or action that throws here or on the next two lines
			// falls to the catch block.
			JSONObject jsonObjectOption = new JSONObject(option);
			final JSONObject jsonObjectOp = jsonObjectOption.getJSONObject("op");
			final String actionOp = jsonObjectOp.getString("action");
			
			// Action names are compared ignoring case, and each branch replies and returns, so at
			// most one branch runs.
			if(!GWUtil.isEmpty(actionOp)) {
				if(actionOp.equalsIgnoreCase("reinitializeEnvironment")){
					// The environment is re-read first, so the hostname and proxy base URLs copied
					// into accounts and content on the next lines are the fresh values.
					environment.init();
					gwInfo.init();
					accounts.setPortalHostname(environment.getHostname());
					content.setProxyServerBaseUrl(environment.getProxyServerBaseUrl());
					content.setProxyServerBaseUrlHttps(environment.getProxyServerBaseHttpsUrl());
					trustManager.init();		
					JSONUtil.jsonObjectResponse(GWUtil.successJson(true, null), request, response);
					return;
				}
				if(actionOp.equalsIgnoreCase("reinitializeSecurityHandlers")){
					
					// Reads the services-directory flag from the site security config properties,
					// defaulting to false when absent.
					boolean disableServiceDirectory = SiteManager.getInstance().getSiteSecurityManager()
							.getSecurityConfig().getProperties().optBoolean("disableServicesDirectory", false);
					
					environment.init();
					// Set after environment.init(), so the flag from the security config is the
					// value left on the environment.
					environment.setServiceDirectoryDisabled(disableServiceDirectory);
					securityRequestHandler.init();
					trustManager.init();
					identityStoreProvider.init();
					
					JSONUtil.jsonObjectResponse(GWUtil.successJson(true, null), request, response);
					return;
				}
				// This branch reinitializes the identity store before the security request
				// handler, the reverse of the branch above.
				if(actionOp.equalsIgnoreCase("reinitializeIdentityStore")){
					identityStoreProvider.init();
					securityRequestHandler.init();
					JSONUtil.jsonObjectResponse(GWUtil.successJson(true, null), request, response);
					return;
				}
				// Either the literal name or strings[7] selects this branch. A null cache is
				// skipped, and the reply is still success.
				if(actionOp.equalsIgnoreCase("clearMemoryCache") || actionOp.equalsIgnoreCase(strings[7])){
					if(null != cache){
						cache.clear();
					}
					JSONUtil.jsonObjectResponse(GWUtil.successJson(true, null), request, response);
					return;
				}
			}
			// Reached for an empty action or one matching no branch. Replies with success false
			// and strings[5] as the message.
			JSONUtil.jsonObjectResponse(GWUtil.successJson(false, strings[5]), request, response);
		} catch (Exception ex) {
			// Any exception, including a failing init, is logged at debug and as a warning, then
			// the same failure reply is attempted. If writing that reply fails too, only a warning
			// is logged and nothing propagates to the caller.
			PortalLogger.debug(ex);
			PortalLogger.log(Level.WARNING, GWLogCode.UNABLE_TO_CLEAR_CACHE.params(ex.getLocalizedMessage()));
				try {
					JSONUtil.jsonObjectResponse(GWUtil.successJson(false, strings[5]), request, response);
				} catch (IOException e) {
					PortalLogger.log(Level.WARNING, GWLogCode.UNABLE_TO_CLEAR_CACHE.params(e.getLocalizedMessage()));
				} catch (ServletException servE) {
					PortalLogger.log(Level.WARNING, GWLogCode.UNABLE_TO_CLEAR_CACHE.params(servE.getLocalizedMessage()));
				}
			
			}

	}


	
	/**
	 * Returns GWInfo
	 * @return
	 */
	public GWInfo getGwInfo() {
		return gwInfo;
	}

	
	
	/**
	 * Sets GWInfo Object
	 * @param gwInfo
	 */
	public void setGwInfo(final GWInfo gwInfo) {
		this.gwInfo = gwInfo;
	}

	
	
	/**
	 * Returns Accounts Object
	 * @return
	 */
	public GWAccounts getAccounts() {
		return accounts;
	}

	
	
	/**
	 * Sets Accounts Object
	 * @param accounts
	 */
	public void setAccounts(final GWAccounts accounts) {
		this.accounts = accounts;
	}

	
	
	/**
	 * Returns Environment Object
	 * @return
	 */
	public GWEnvironment getEnvironment() {
		return environment;
	}

	
	
	/**
	 * Sets Environment Object
	 * @param environment
	 */
	public void setEnvironment(final GWEnvironment environment) {
		this.environment = environment;
	}

	
	
	/**
	 * Returns Content Object
	 * @return
	 */
	public GWContent getContent() {
		return content;
	}

	
	
	/**
	 * Sets Content Object
	 * @param content
	 */
	public void setContent(final GWContent content) {
		this.content = content;
	}

	
	
	/**
	 * Returns Trust Manager Object
	 * @return
	 */
	public GWTrustManager getTrustManager() {
		return trustManager;
	}

	
	
	/**
	 * Sets Trust Manager Object
	 * @param trustManager
	 */
	public void setTrustManager(final GWTrustManager trustManager) {
		this.trustManager = trustManager;
	}

	
	
	/**
	 * Returns Security Request Handler Object  
	 * @return
	 */
	public GWSecurityRequestHandlerPortalImpl getSecurityRequestHandler() {
		return securityRequestHandler;
	}

	
	
	/**
	 * Sets Security Request Handler Object 
	 * @param securityRequestHandler
	 */
	public void setSecurityRequestHandler(
			final GWSecurityRequestHandlerPortalImpl securityRequestHandler) {
		this.securityRequestHandler = securityRequestHandler;
	}

	
	
	/**
	 * Returns Identity Store Provider Object
	 * @return
	 */
	public GWIdentityStoreProviderImpl getIdentityStoreProvider() {
		return identityStoreProvider;
	}

	
	
	/**
	 * Sets Identity Store Provider Object
	 * @param identityStoreProvider
	 */
	public void setIdentityStoreProvider(
			final GWIdentityStoreProviderImpl identityStoreProvider) {
		this.identityStoreProvider = identityStoreProvider;
	}



	/**
	 * Sets Cache Object
	 * @param cache
	 */
	public void setCache(final MemoryCache cache) {
		// The cache may stay unset; clearCache then has nothing to clear but still reports
		// success.
		this.cache = cache;
	}
}
