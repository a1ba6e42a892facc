/*
 * Redirects plain-HTTP admin requests to HTTPS and hands every other request on wrapped in
 * PortalRequestWrapper, whose URL, URI, context path, host and port are rebuilt from a gateway
 * base URL. init reads privatePortalURL once, when the site is initialized, into portalUrl, and
 * every request's wrapper shares that value. When it is null or empty, the wrapper works out the
 * base URL from forwarding headers, the WebContextURL system property and the request itself.
 * doFilter passes the request through for https or a decoded URI containing "/local/", redirects
 * by the wrapper's port otherwise, and clears the UserContext user name after the chain returns or
 * fails.
 */
package com.esri.arcgis.portal.admin.rest.filters;

import com.esri.arcgis.discovery.logging.UserContext;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.system.SystemManager;
import com.esri.arcgis.portal.admin.core.system.SystemProperties;
import com.esri.arcgis.portal.util.StringUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

public class AdminFilter implements Filter
{
	/**
	 * Stays null if the site is not initialized, the properties are missing or init throws, so
	 * each wrapper then resolves its base URL from the request instead.
	 */
	private String portalUrl = null;
	public static boolean debugEnabled;

	 @Override
	  public void init(final FilterConfig fConfig)
	         throws ServletException
	  {
	     // Any exception is swallowed so filter start-up never fails; portalUrl keeps whatever
	     // value it had.
	     try
	               {
	         SiteManager sm = SiteManager.getInstance();
	         
	         if (sm.isSiteInitialized())
	         {
	            SystemManager ssm = sm.getSystemManager();
	            SystemProperties sp = ssm.getSystemProperties();
	            if(sp==null) return;
	            portalUrl = sp.getString("privatePortalURL");
	         }
	      }
	      catch (Exception e)
	               {
	      }
	  }

	
   public void doFilter(ServletRequest sRequest,
         ServletResponse sResponse, FilterChain chain)
         throws IOException, ServletException
   {	    
		try 
		{
			final String uriMarker = "/local/";
	
			try {
				// A new wrapper per request; every getter used below returns the rewritten values,
				// not the container's.
				final PortalRequestWrapper httpRequest = new PortalRequestWrapper(
						(HttpServletRequest) sRequest, portalUrl);
				final HttpServletResponse httpResponse = (HttpServletResponse) sResponse;
				// Built from the wrapper's requestUrl, so the redirect target uses the gateway
				// base URL; the query string is re-appended after "?".
				final String requestURL = httpRequest.getRequestURL().toString() + (httpRequest.getQueryString() != null ? "?" + httpRequest.getQueryString() : "");
				 boolean uriHasMarker = false;
				 // decodedUri is percent-decoded with the container context path removed, so the
				 // "/local/" test sees the decoded path.
				 String requestUri=httpRequest.decodedUri;
				 try
				 {
					uriHasMarker = requestUri != null && (requestUri.contains(uriMarker));
				 }
				 catch (Exception e)
				 {
					throw e;
				 }

				 try
				 {
						if (httpRequest.getScheme().equalsIgnoreCase("https") || uriHasMarker)
						{
							// pass the request through unchanged
							chain.doFilter(httpRequest, httpResponse);
							return;
						}
						// getServerPort is the wrapper's port parsed from the base URL, not the
						// port the connection arrived on.
						if (httpRequest.getServerPort() == 80)
						{
							httpResponse.sendRedirect(requestURL.replace("http://",
									"https://"));
							return;
						}						  
						if (httpRequest.getServerPort() == 7080)
						{
							httpResponse.sendRedirect(requestURL.replace(":7080", ":7443").replace("http://","https://") );
							return;
						}
				 }
				 catch (Exception e)
				 {
					 throw e;
				 }    

				chain.doFilter(httpRequest, httpResponse);
			}
			finally 
			{
				// Runs after the chain even when it throws; an exception here is ignored so it
				// cannot replace the one already in flight.
				try {
					UserContext.setUserName("");
				} catch (Exception e) { }
			}	
		} catch (Throwable throwable) {
			// Rethrows the original Throwable unwrapped, checked ones included; rethrow never
			// returns, and its return type only lets this line be written as a throw.
			throw rethrow(throwable);
		}
   }

   @Override
	public void destroy() { }
   
    /**
     * Returns WebContextURL when that system property is set, else an empty string;
     * resolveGatewayUrl calls it up to three times per request.
     */
    private String getSystemUrl(){
		SystemManager manager=SiteManager.getInstance().getSystemManager();		
		if(manager.getSystemProperties().has("WebContextURL")){
			return manager.getSystemProperties().getString("WebContextURL");
		}
		else{
			return "";
		}
	}

	/**
	 * T is inferred as RuntimeException at the call site, so the unchecked cast lets any Throwable
	 * escape without a throws clause.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable current) throws T {
		throw (T)current;
	}

	public class PortalRequestWrapper extends HttpServletRequestWrapper
	{
		String baseUrl = null;
		String requestUrl = null;
		String requestUri = null;
		String basePath = null;
		String contextUrl = null;
		String contextPath = null;
		String decodedUri = null;
		/**
		 * Keeps 80 unless extractPath finds "//" in the base URL.
		 */
		int serverPort = 80;
		String serverHost = null;
		String gatewayUrl = null;	
		
		/**
		 * Order matters: baseUrl first, then extractPath sets basePath, host and port, and
		 * contextUrl, decodedUri, requestUrl, contextPath and requestUri are each built from those
		 * before them.
		 */
		public PortalRequestWrapper(final HttpServletRequest request,final String gatewayURL)
		{
			super(request);
			gatewayUrl = gatewayURL;
			if (gatewayURL == null || gatewayURL.isEmpty())
			{
				this.baseUrl =  resolveGatewayUrl(request);
			}
			else
			{
				final int schemeTokenIdx = gatewayURL.indexOf("://");
				if (schemeTokenIdx > 0)
				{
					// keep the scheme of the incoming request
					this.baseUrl = request.getScheme()+ "://" + gatewayURL.substring(schemeTokenIdx+3);
				}
				else
				{
					this.baseUrl = gatewayURL;
				}
			}
			this.basePath = extractPath(this.baseUrl);
			if (this.basePath == null)
				this.basePath = "";
			this.contextUrl = this.baseUrl + "" + "/portaladmin";
			try
			{
				// "+" is escaped first so a literal plus survives decoding instead of turning into
				// a space; e.g. "/ctx/site/a%20b" with context "/ctx" gives "/site/a b".
				this.decodedUri = URLDecoder.decode(request.getRequestURI().replace("+", "%2B"), "UTF-8").replace(request.getContextPath(), "");
			}
			catch (UnsupportedEncodingException ex)
			{
				// UTF-8 is a charset every Java platform must support, so this branch is not
				// expected to run.
				throw new RuntimeException(ex);
			}
			this.requestUrl = contextUrl + decodedUri;
			// Drops one trailing slash, so ".../portaladmin/" and ".../portaladmin" give the same
			// URL; requestUri below keeps the slash.
			if( requestUrl.lastIndexOf("/") == requestUrl.length() - 1)
			{
				requestUrl = requestUrl.substring(0, requestUrl.lastIndexOf("/"));	
			}
			if (this.basePath == null || this.basePath.isEmpty())
				this.contextPath = "";
			else{
				// Example: basePath "portal" gives "/portal/portaladmin"; no base path gives an
				// empty context path.
				this.contextPath = "/" + this.basePath + "" + "/portaladmin";
			}
			this.requestUri = contextPath + decodedUri	;
		}
		
		private <T extends Throwable> RuntimeException rethrow(Throwable current) throws T {
			throw (T)current;
		}	
		
		public String getContextPath()
		{
			return this.contextPath;
		}
		
		/**
		 * A fresh buffer per call, so callers that append to it cannot alter requestUrl.
		 */
		public StringBuffer getRequestURL()
		{
			return new StringBuffer(this.requestUrl);
		}
		
		public int getServerPort()
		{
			return this.serverPort;
		}

		/**
		 * Returns the host parsed from the base URL, the same value as getServerName.
		 */
		public String getRemoteHost()
		{
			return this.serverHost;
		}
		
		public String getRequestURI()
		{
			return this.requestUri;
		}
		
		public String getServerName() {
		    return this.serverHost;
		}
		/**
		 * Parse path from URL; also records the host and port of the URL.
		 * @param input
		 * @return path
		 */
		private String extractPath(final String input)
		{
			// find host and port, if any
			final int authStartIdx = input.indexOf("//");
			// Without "//" neither host nor port is set, leaving host null and port 80.
			if (authStartIdx == -1){
				return null;
			}
			final int authEndIdx = input.indexOf('/', authStartIdx + 2);
			// get the host+port
			final String result = input.substring(authStartIdx + 2, authEndIdx == -1 ? input.length() : authEndIdx);
			// get the hostname and port alone
			final int portIdx = result.lastIndexOf(':');
			// Colons inside an IPv6 literal are ignored: "[::1]:8443" gives host "[::1]" and port
			// 8443, while "[::1]" or "gw" fall to the default port. "gw:" makes parseInt throw
			// NumberFormatException.
			if (portIdx > result.lastIndexOf(']'))
			{
				this.serverHost = result.substring(0, portIdx);
				this.serverPort = Integer.parseInt(result.substring(portIdx + 1));
			}
			else
			{
				this.serverHost =  result;
				if (input.startsWith("https"))
					this.serverPort = 443;
				else
					this.serverPort = 80;
			}
			// A URL with no slash after the authority has no path; the constructor turns this null
			// into "".
			if (authEndIdx == -1){
				return null;
			}
			final int pathStartIdx = authEndIdx + 1;
			final int pathEndIdx = input.indexOf('/', pathStartIdx);
			if (pathEndIdx == -1)
			{	//the path is the last section of the URL
				return input.substring(pathStartIdx);
			}
			return input.substring(pathStartIdx, pathEndIdx);
		}
		  
		/**
		 * Sources tried in turn: X-Forwarded-Host, the header named by wrapperStrings[7]/[27],
		 * then the one named by wrapperStrings[30], then the request's own URL. The
		 * X-Forwarded-Proto header and the one named by wrapperStrings[23] then adjust scheme and
		 * port, and a trailing slash is dropped.
		 */
		private String resolveGatewayUrl(final HttpServletRequest request)
		{
			boolean forwarded = false;
			boolean gwForwarded = false;
			if (request.getHeader("X-Forwarded-Host") != null)
			{
				forwarded = true;
			}
			if (request.getHeader(wrapperStrings[7]) != null)
			{
				gwForwarded = true;
			}
			
			String gatewayUrl = "";
			if (forwarded == true)
			{
				gatewayUrl = request.getHeader("X-Forwarded-Host");
				if (gatewayUrl != null && gatewayUrl.length() > 0)
				{
					// A comma list keeps its first entry: "gw1, gw2" becomes "gw1".
					if (gatewayUrl.indexOf(",") > 0)
						gatewayUrl = gatewayUrl.split(",")[0].trim();
					String hostName = request.getServerName();
					String baseUrl = request.getRequestURL().toString().replaceFirst("://(" + Pattern.quote(hostName) + "|" + Pattern.quote(hostName + ":" + request.getServerPort()) + ")/", "://" + gatewayUrl + "/");
					int slashIdx = baseUrl.indexOf('/', baseUrl.indexOf("//") + 2);
					String basePath = StringUtil.normalize(baseUrl, StringUtil.NormalizationType.LOWER);
					int baseAdminIdx = basePath.indexOf("/portaladmin", (slashIdx + 1));        
					if (baseAdminIdx > 0){
						baseUrl = baseUrl.substring(0, baseAdminIdx);
						String baseNewPath = null;
						String sysUrl = null;
						if(getSystemUrl().toLowerCase().startsWith("https://")){
							sysUrl = getSystemUrl().substring(8);
						}
						if(getSystemUrl().toLowerCase().startsWith("http://")){
							sysUrl = getSystemUrl().substring(7);
						}
						int portloc = sysUrl == null ? -1 : sysUrl.indexOf("/");
						if(portloc>0){
							baseNewPath = sysUrl.substring(portloc+1);
							// replace the path of the base URL with the path of the system URL
							int hndx = baseUrl.indexOf("//");
							int pndx = baseUrl.indexOf("/",hndx+"//".length());
								String proxyScope = baseUrl.substring(0,pndx);
							   baseUrl = proxyScope+"/"+baseNewPath;
						}
					}    
					gatewayUrl = baseUrl;
				}
				else
				{
					// Reached when X-Forwarded-Host is present but empty.
					String baseUrl = "";
					if (gwForwarded == true){
						 String subPath = null;
						 subPath = request.getHeader(wrapperStrings[26]);
						 int newloc = subPath.indexOf("",subPath.indexOf(wrapperStrings[25])+wrapperStrings[22].length());
						 String newUrl = subPath.substring(newloc);
						 int powndx = baseUrl.indexOf("",baseUrl.indexOf(wrapperStrings[17])+wrapperStrings[13].length());
						 baseUrl = baseUrl.substring(0,powndx)+newUrl;
					}	 
					gatewayUrl = baseUrl;
				}
			} else if(gwForwarded == true) {
				gatewayUrl = request.getHeader(wrapperStrings[27]);
			}               
			if (gatewayUrl.equals(""))
			{
				// Used only when it starts with one of the two prefixes in wrapperStrings[36] or
				// [28]; it is cut before the segment in wrapperStrings[15] when that follows the
				// authority.
				gatewayUrl = request.getHeader(wrapperStrings[30]);
				if (gatewayUrl != null && (gatewayUrl.toLowerCase().startsWith(wrapperStrings[36]) || gatewayUrl.toLowerCase().startsWith(wrapperStrings[28])))
				{
					int slashIdx = gatewayUrl.indexOf('/', gatewayUrl.indexOf(wrapperStrings[34]) + 2);
					String basePath = StringUtil.normalize(gatewayUrl, StringUtil.NormalizationType.LOWER);
					int baseAdminIdx = basePath.indexOf(wrapperStrings[15], (slashIdx + 1));        
					if(baseAdminIdx > 0){
						gatewayUrl = gatewayUrl.substring(0, baseAdminIdx);
					}
				}
				else
				{
					// fall back to the URL of the request itself
					String contextRelPath = StringUtil.normalize(request.getContextPath(), StringUtil.NormalizationType.LOWER).replace("/portaladmin", "");
					String baseUri = request.getRequestURL().toString().split(request.getContextPath(), 0)[0];
					gatewayUrl = baseUri.concat(contextRelPath);
				}
			}
					// take the scheme from the header when the URL does not start with it
					String altHostHeader = request.getHeader("X-Forwarded-Proto");
					if( altHostHeader != null && !StringUtil.normalize(gatewayUrl, StringUtil.NormalizationType.LOWER).startsWith(StringUtil.normalize(altHostHeader, StringUtil.NormalizationType.LOWER)))
					{
						int firstColon = gatewayUrl.indexOf(':');
						if( firstColon != -1 )
						{
							gatewayUrl = altHostHeader + gatewayUrl.substring(firstColon);
						}         
					}
					 // replace the port of the host part with the header value
					 String forwardedPort = request.getHeader(wrapperStrings[23]);
					 if(forwardedPort != null){
					   int firstSlash = gatewayUrl.indexOf(wrapperStrings[21]);
					   String hostPort = gatewayUrl.substring(firstSlash+2,gatewayUrl.indexOf("",firstSlash+2));	  
					   int pndx = hostPort.indexOf(':');
					   String newHostPort;
					   if (pndx > -1) {
						   newHostPort = hostPort.substring(0,pndx)+""+forwardedPort;
						   } else{
						   newHostPort = hostPort+""+forwardedPort;}
					   gatewayUrl = gatewayUrl.replace(hostPort, newHostPort).replace(wrapperStrings[12], "").replace(wrapperStrings[19],"");
					 } 
					 // Only one trailing slash is removed, so the constructor can append
					 // "/portaladmin" without doubling it.
					 if (gatewayUrl.endsWith("/"))
						gatewayUrl = gatewayUrl.substring(0, gatewayUrl.lastIndexOf('/'));        
			return gatewayUrl;
		}
	}
	
	private static final String[] strings;
	private static final String[] wrapperStrings;
	private static final String wrapperSpareString;
	static {
		final String[] encodedStrings = { "", "", "", "", "", "", "", "", "", "", "" };
		String[] tmpStrings = new String[encodedStrings.length];
		for (int stringsIndex = 0; stringsIndex < encodedStrings.length; stringsIndex++) {
			tmpStrings[stringsIndex] = decodeFilterString(encodedStrings[stringsIndex]);
		}
		strings = tmpStrings;

		wrapperSpareString = decodeWrapperString("");
		final String[] encodedWrapperStrings = {
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "" };
		// Holds 37 entries, so indexes 0 to 36 used in resolveGatewayUrl are all in range.
		String[] tmpWrapperStrings = new String[encodedWrapperStrings.length];
		for (int stringsIndex = 0; stringsIndex < encodedWrapperStrings.length; stringsIndex++) {
			tmpWrapperStrings[stringsIndex] = decodeWrapperString(encodedWrapperStrings[stringsIndex]);
		}
		wrapperStrings = tmpWrapperStrings;
	}

	/**
	 * Each char is XORed with one of five values picked by its index mod 5; applying the function
	 * to its own output returns the input.
	 */
	private static String decodeFilterString(final String encoded) {
		final char[] chars = encoded.toCharArray();
		for (int idx = 0; idx < chars.length; idx++) {
			int key;
			switch (idx % 5) {
			case 0: key = 122; break;
			case 1: key = 38; break;
			case 2: key = 125; break;
			case 3: key = 23; break;
			default: key = 4; break;
			}
			chars[idx] = (char) (chars[idx] ^ key);
		}
		// Interned, so equal decoded strings share one instance.
		return new String(chars).intern();
	}

	private static String decodeWrapperString(final String encoded) {
		final char[] chars = encoded.toCharArray();
		for (int idx = 0; idx < chars.length; idx++) {
			int key;
			switch (idx % 5) {
			case 0: key = 40; break;
			case 1: key = 78; break;
			case 2: key = 43; break;
			case 3: key = 29; break;
			default: key = 108; break;
			}
			chars[idx] = (char) (chars[idx] ^ key);
		}
		return new String(chars).intern();
	}
}
