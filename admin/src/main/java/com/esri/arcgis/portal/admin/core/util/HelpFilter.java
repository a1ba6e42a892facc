/*
 * A servlet filter that maps /help/<topic> requests under the context path to external help URLs.
 * init fills a static topic-to-URL map from the helpUrls object of a JSON mapping file, and getURL
 * reads that map. doFilter passes other requests down the chain, and for a named topic redirects
 * to the mapped URL under a configured prefix.
 */
package com.esri.arcgis.portal.admin.core.util;

import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.PathLocator;
import com.esri.arcgis.portal.admin.AdminProperties;
import com.esri.arcgis.portal.util.PathFinder;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HelpFilter implements Filter {
	/**
	 * Built from the web apps directory, the helpMappingDir admin property and the fixed file
	 * name.
	 */
	public final static String HELP_MAPPING_FILE = PathFinder.getWebAppsDir() + AdminProperties.get("helpMappingDir") + File.separator + "help-mapping.json";
	private static final String helpUrlPrefix = AdminProperties.get("helpUrlPrefix");
	/**
	 * Static and shared by every filter instance; each init adds to it without clearing entries
	 * already there.
	 */
	private static Map<String, String> helpUrls = new HashMap<String, String>();
	/**
	 * An unknown key gives an empty string rather than null, so doFilter still redirects, just to
	 * the bare help prefix.
	 */
	public static String getURL(String key) { return helpUrls.containsKey(key) ? helpUrls.get(key) : ""; }
	
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		//read from config file
		try {
			String content = FileUtil.readFileAsString(HELP_MAPPING_FILE);
			JSONObject map = new JSONObject(content).getJSONObject("helpUrls");
			// Only the helpUrls object is read; each of its keys is copied as a string.
			if (map != null) {
				Iterator keys = map.keys();
				while (keys.hasNext()) {
					String key = (String) keys.next();
					helpUrls.put(key, map.getString(key));
				}  
			}
		} catch (Exception e) {
			LoggerFactory.getPortalAdminLogger(PathLocator.getDefaultLogHomeDir(), PathLocator.getEtcDir(false), PathLocator.getDefaultStatsDir())
				.log(Level.WARNING, CommonLogCode.NO_CODE, "Unable to read the help mapping file " + HELP_MAPPING_FILE + ": " + e.getLocalizedMessage());
		}
	}
	
	@Override
	public void doFilter(ServletRequest req, ServletResponse resp,
                         FilterChain filter) throws IOException, ServletException {
		
		HttpServletRequest httpreq = (HttpServletRequest)req;
		String requestURI = httpreq.getRequestURI();
		String context = httpreq.getContextPath();
		// For context "/arcgis/portaladmin" the prefix is "/arcgis/portaladmin/help/".
		String prefix = context+"/help/";
		int idx = requestURI.indexOf(prefix);
		if (idx == -1) {
			// Not our URI - pass it on
			filter.doFilter(req, resp);
			return;
		}
		// A request ending at the prefix neither reaches the chain nor gets a redirect, so an
		// empty response is sent.
		if (idx+prefix.length() >= requestURI.length()) {
			// Not a specific help topic
			return;

		}
		//we've got a specific help URI - redirect
		String uri = getURL(requestURI.substring(idx+prefix.length()));
		if (uri != null) {
			// Needs the context path to contain "/portaladmin"; otherwise indexOf gives -1 and
			// substring throws. For "/arcgis/portaladmin" this keeps "/arcgis", giving a redirect
			// of "/arcgis" + helpUrlPrefix + the mapped URL.
			String mapContext = context.substring(0, context.indexOf("/portaladmin"));
			String newURI = mapContext+helpUrlPrefix+ "" +uri;
			HttpServletResponse httpresp = (HttpServletResponse)resp;
			httpresp.sendRedirect(newURI);
		}
	}
	@Override
	public void destroy() {
		
	}


 private final static String[] urlMarkers = { decode(""), decode("") };
 
 // XOR-decodes an obfuscated string constant
 private static String decode(String e) { 
    int p = 5; char [] k = new char[] {106, 46, 69, 37, 56}; 
    char[] arr = e.toCharArray(); 
    for(int n = 0; n<arr.length; ++n) { 
        arr[n] = (char) (arr[n] ^ k[n%p]); 
    } 
    return new String(arr).intern();
 }

 }
