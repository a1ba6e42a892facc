/*
 * Serves the `/local` admin REST endpoints, which change configuration on this machine: web
 * adaptors, server directories, the database admin account, identity store, security, token,
 * indexer, license manager, system properties, the web server certificate and logging, plus HA,
 * restart and indexer control. Most handlers follow one path: take the request's JspObject, assert
 * the site is configured, sanitize the form input, build a domain object and pass it to a
 * SiteManager sub-manager's *Local method. On success they either redirect (HTML format) or render
 * a view through buildResponse. Any exception is placed on the JspObject and rendered by
 * buildErrorResponse. Many handlers then request a Tomcat stop after the change is stored.
 * Redirect targets, view URIs, message keys and breadcrumbs come from the static lookupStrings
 * table, while the static breadcrumbToggle and SiteManager.stateToggle flags are read and flipped
 * across several handlers.
 */
package com.esri.arcgis.portal.admin.rest.local;

import com.esri.arcgis.discovery.admin.security.IdentityStoreConfig;
import com.esri.arcgis.discovery.admin.security.IdentityStoreType;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.query.LogQueryFilter;
import com.esri.arcgis.discovery.logging.query.LogQueryRequest;
import com.esri.arcgis.discovery.logging.query.LogQueryType;
import com.esri.arcgis.portal.admin.core.security.SecurityConfig;
import com.esri.arcgis.portal.admin.core.security.TokenConfig;
import com.esri.arcgis.portal.admin.core.site.SiteCreationException;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.admin.core.system.IndexerInfo;
import com.esri.arcgis.portal.admin.core.system.LicenseManagerInfo;
import com.esri.arcgis.portal.admin.core.system.ServerDirectory;
import com.esri.arcgis.portal.admin.core.system.ServerDirectoryType;
import com.esri.arcgis.portal.admin.core.system.SystemProperties;
import com.esri.arcgis.portal.admin.core.system.WebAdaptor;
import com.esri.arcgis.portal.admin.core.system.WebAdaptorConfig;
import com.esri.arcgis.portal.admin.rest.AdminBaseResource;
import com.esri.arcgis.portal.admin.rest.ResourceNotFoundException;
import com.esri.arcgis.portal.admin.rest.log.LogResource;
import com.esri.arcgis.portal.admin.rest.util.AdminMacros;
import com.esri.arcgis.portal.util.TomcatController;
import com.esri.commons.web.rest.Format;
import com.esri.commons.web.rest.JspObject;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

/**
 * Request state comes only from baseContext and httpServletRequest, which are inherited from
 * AdminBaseResource; every field declared here is static and so is shared by all instances and
 * requests.
 */
@Path("/local")
public class LocalResource extends AdminBaseResource {
    
    /**
     * Shared by every request. When true, buildResourceBreadcrumbs inverts SiteManager.stateToggle
     * on each call, and the certificate alias loop stops after its first element. startIndexer
     * rewrites this flag whenever SiteManager.stateToggle is set.
     */
    public static boolean breadcrumbToggle;
    
    /**
     * Handlers read fixed positions in this table for redirect URIs, view URIs, message keys,
     * error messages and breadcrumb labels. Any index used must stay within 0..67, the size set in
     * the static block.
     */
    private static final String[] lookupStrings;
    private static final String firstDecodedString;
    private static final String secondDecodedString;
    private static final String thirdDecodedString;
    private static final String fourthDecodedString;
    private static final String fifthDecodedString;
    private static final String sixthDecodedString;
    private static final String seventhDecodedString;
    private static final String eighthDecodedString;
    private static final String ninthDecodedString;
    private static final String tenthDecodedString;
    private static final String eleventhDecodedString;
    /**
     * Runs once when the class loads, so the table is complete before any handler can read it. The
     * order of the decode calls decides which string lands at which index, so reordering them
     * shifts every lookup.
     */
    static
    {
      firstDecodedString = decode("");
      secondDecodedString = decode("");
      thirdDecodedString = decode("");
      fourthDecodedString = decode("");
      fifthDecodedString = decode("");
      sixthDecodedString = decode("");
      seventhDecodedString = decode("");
      eighthDecodedString = decode("");
      ninthDecodedString = decode("");
      tenthDecodedString = decode("");
      eleventhDecodedString = decode("");
      // the encoded literals are decoded in order into the lookup table
      String[] strings = new String[68];
      // Each slot is decoded in ascending index order; the loop bound is tied to the array length,
      // so the table size is set in one place.
      for (int index = 0; index < strings.length; index++) {
        strings[index] = decode("");
      }
      lookupStrings = strings;
    }
    
    // XORs each character with a five-value repeating key
    private static String decode(String encoded)
    {
      // toCharArray returns a new array, so the argument string is never modified; only the copy
      // is rewritten.
      char[] chars = encoded.toCharArray();
      for (int k = 0; k < chars.length; k++) {
        int key;
        switch (k % 5) {
          case 0:
            key = 68;
            break;
          case 1:
            key = 20;
            break;
          case 2:
            key = 121;
            break;
          case 3:
            key = 90;
            break;
          default:
            key = 27;
            break;
        }
        // Both operands fit in 16 bits, so the XOR result always casts back to a valid char
        // without loss.
        chars[k] = (char) (chars[k] ^ key);
      }
      // Interning makes equal decoded strings share one canonical instance across the table and
      // the named fields.
      return new String(chars).intern();
    }
    
    /**
     * Registers a web adaptor for this machine. When the request arrived over HTTPS, the response
     * carries the adaptor's shared key, id and JSON; otherwise it carries only the generic success
     * object.
     */
    @POST
    @Path("/registerWebAdaptor")
    public Response registerWebAdaptor(@FormParam(value="webAdaptorURL") String webAdaptorURL,
                                       @FormParam(value="machineName") String machineName,
                                       @FormParam(value="machineIP") String machineIP,
                                       @FormParam(value="description") String description,
                                       @FormParam(value="httpPort") int httpPort,
                                       @FormParam(value="httpsPort") int httpsPort)
                                           throws URISyntaxException, SiteCreationException
    {
        JspObject jspObject = baseContext.getJspObject();
        try
        {
            // Runs before any input is touched, so an unconfigured site stores nothing; anything
            // it throws reaches the outer catch and becomes an error response.
            SiteManager.getInstance().assertSiteConfigured();
            // sanitize
            webAdaptorURL   = sanitize(webAdaptorURL);
            // Ports are ints, so they are not sanitized; under JAX-RS an absent primitive form
            // parameter arrives as 0.
            machineName     = sanitize(machineName);
            machineIP       = sanitize(machineIP);
            description     = sanitize(description);
            WebAdaptor webAdaptor = new WebAdaptor(webAdaptorURL, machineName, machineIP);
            webAdaptor.setHttpPort(httpPort);
            webAdaptor.setHttpsPort(httpsPort);
            webAdaptor.setDescription(description);
            // register this web adaptor
            SiteManager.getInstance().getSystemManager().registerWebAdaptorLocal(webAdaptor, true);
            // Console support
            jspObject.setObject(AdminMacros.createOperationSuccessObject());
            // HTML clients get a 303 See Other to a console page and never receive the shared key
            // in the body.
            if (baseContext.getFormat() == Format.HTML)
                return Response.seeOther(new URI(lookupStrings[31])).build();
            /*
             * Returns the webadaptor config attribute value to the caller
             * who registered the Web Adaptor 
             */
            StringBuffer uri = httpServletRequest.getRequestURL();
            // getRequestURL rebuilds the URL the client used, so the scheme checked below is the
            // one seen by this server.
            if (uri != null && uri.length() > 0 )
            {
                try
                {
                    // The scheme match ignores case; for "http" or any other scheme the branch is
                    // skipped and the plain success response is returned.
                    if (new URL(uri.toString()).getProtocol().equalsIgnoreCase("https"))
                    {
                        WebAdaptorConfig wc = SiteManager.getInstance().getSystemManager().getWebAdaptorConfig();
                        // This throw is caught by the inner catch, not the outer one, so a missing
                        // WebAdaptorConfig yields the plain success response rather than an error.
                        if (wc == null) throw new ResourceNotFoundException();
                        // this will be a post request 
                        JSONObject o = AdminMacros.createOperationSuccessObject();
                        // The shared key and the new adaptor's id are added only on this HTTPS
                        // path.
                        o.put("sharedKey", wc.getSharedKey());
                        o.put("id", webAdaptor.getId());
                        o.put("webAdaptor", webAdaptor.toJSON());
                        jspObject.setObject(o);
                        return buildResponse(null, new URI(lookupStrings[34]), jspObject).build();
                    }
                }
                catch (Exception ignored) {
                    // falls through to the default response
                }
            }
            // The fallback uses the success object set before the format check.
            return buildResponse(null, new URI(lookupStrings[36]), jspObject).build();
        }
        catch (Exception e) {
            jspObject.setObject(e);
            return buildErrorResponse(jspObject).build();
        }
    }
    
    /**
     * Replaces a web adaptor's settings as a whole: a full WebAdaptor is built from every form
     * field and passed with clearCache to editWebAdaptorLocal.
     */
    @POST
    @Path("/editWebAdaptor")
    public Response editWebAdaptor(@FormParam(value="id") String id,
                                   @FormParam(value="machineName") String machineName, 
                                   @FormParam(value="machineIP") String machineIP,
                                   @FormParam(value="description") String description,
                                   @FormParam(value="URL") String URL,
                                   @FormParam(value="httpPort") int httpPort,
                                   @FormParam(value="httpsPort") int httpsPort,
                                   @FormParam(value="clearCache") boolean clearCache) 
                                           throws URISyntaxException
    {
        JspObject jspObject = baseContext.getJspObject();
        try
        {
            // The id is passed through unsanitized, while the four text fields are sanitized.
            SiteManager.getInstance().assertSiteConfigured();
            // sanitize
            machineName = sanitize(machineName);
            machineIP   = sanitize(machineIP);
            description = sanitize(description);
            URL         = sanitize(URL);
            // prepare web adaptor object
            WebAdaptor wa = new WebAdaptor(id, machineName, machineIP, description, URL, httpPort, httpsPort);
            // edit web adaptor
            SiteManager.getInstance().getSystemManager().editWebAdaptorLocal(wa, clearCache);
            // return result
            JSONObject result = AdminMacros.createOperationSuccessObject();
            // Adds an extra numeric entry under a key from the table; this handler passes 15 where
            // the similar handlers pass 10.
            result.put(lookupStrings[16], 15);
            jspObject.setObject(result);
            // The result is set before the format check, so both the redirect and the rendered
            // view follow a stored edit.
            if (baseContext.getFormat() == Format.HTML)
                return Response.seeOther(new URI(lookupStrings[18])).build();
            return buildResponse(null, new URI(lookupStrings[17]), jspObject).build();
        }
        catch (Exception e) {
            jspObject.setObject(e);
            return buildErrorResponse(jspObject).build();
        }
    }
    
    /**
     * Removes the adaptor with the given id from this machine. The id is passed as received,
     * without sanitizing.
     */
    @POST
    @Path("/unregisterWebAdaptor")
    public Response unregisterWebAdaptor(@FormParam(value="id") String id) throws URISyntaxException
    {
        JspObject jspObject = baseContext.getJspObject();
        try
        {
            SiteManager.getInstance().assertSiteConfigured();
            SiteManager.getInstance().getSystemManager().unregisterWebAdaptorLocal(id);
            // Console support
            JSONObject o = AdminMacros.createOperationSuccessObject();
            // The extra entry is added before the format check, so it is present whichever
            // response is chosen.
            o.put(lookupStrings[23], 10);
            jspObject.setObject(o);
            if (baseContext.getFormat() == Format.HTML)
                return Response.seeOther(new URI(lookupStrings[22])).build();
            return buildResponse(null, new URI(lookupStrings[24]), jspObject).build();
        }
        catch (Exception e) {
            jspObject.setObject(e);
            return buildErrorResponse(jspObject).build();
        }
    }
    
    /**
     * Updates one server directory from a JSON string, then requests a Tomcat stop unless the
     * directory's type is INDEX.
     */
    @POST
    @Path("/editDirectory")
    public Response editDirectory(@FormParam(value="serverDirectory") String sd) throws URISyntaxException
    {
        JspObject jspObject = baseContext.getJspObject();
        try
        {
            // The null check runs before the site check, so a missing parameter is reported even
            // on an unconfigured site.
            if (sd == null) throw new ResourceNotFoundException();
            SiteManager.getInstance().assertSiteConfigured();
            // A malformed JSON string fails here, before anything is stored, and is reported
            // through the catch.
            ServerDirectory dir = ServerDirectory.fromJSONString(sd);
            // The stop is requested only after editDirectoryLocal returns, so a failed edit never
            // triggers it; INDEX directories are stored without a stop.
            SiteManager.getInstance().getSystemManager().editDirectoryLocal(dir);
            // Stop the tomcat only if required. 
            if (!dir.getDirectoryType().equals(ServerDirectoryType.INDEX)) new TomcatController().stopServerAynchronously(10000);
            // Console support
            JSONObject result = AdminMacros.createOperationSuccessObject();
            result.put(this.lookupStrings[27], 10);
            jspObject.setObject(result);
            if (baseContext.getFormat() == Format.HTML)
                return Response.seeOther(new URI(this.lookupStrings[25])).build();
            return buildResponse(null, new URI(this.lookupStrings[26]), jspObject).build();
        }
        catch (Exception e) {
            jspObject.setObject(e);
            return buildErrorResponse(jspObject).build();
        }
    }
    
    // Modifies Database Administrator Account
    @POST
    @Path("/updateDataBaseAdminAccount")
    public Response updateAdminAccount(@FormParam(value="username") String username, @FormParam(value="password") String password) throws URISyntaxException, SiteCreationException
    {
        // Changes the database administrator credentials, then requests a Tomcat stop. Unlike most
        // handlers, it returns the error response after the catch block rather than inside it.
        JspObject jspObject = baseContext.getJspObject();
        try
        {
          // Both values are checked as alphanumeric before the site check and before sanitizing.
          // Each failure message comes from its own table entry, and the username is checked
          // first.
          assertAlphaNumericStrings(username, lookupStrings[59]);
          assertAlphaNumericStrings(password, lookupStrings[60]);
          SiteManager.getInstance().assertSiteConfigured();
          // Only the username is sanitized; the password is passed as it was validated.
          username = sanitize(username);
          SiteManager.getInstance().getSystemManager().updateDBAdminAccountLocal(username, password);
          // The stop is requested only after the account update returns without throwing.
          new TomcatController().stopServerAynchronously(10000);
          JSONObject result = AdminMacros.createOperationSuccessObject();
          result.put(this.lookupStrings[56], 10);
          jspObject.setObject(result);
          if (this.baseContext.getFormat() == Format.HTML) {
            return Response.seeOther(new URI(this.lookupStrings[58])).build();
          }
          return buildResponse(null, new URI(this.lookupStrings[57]), jspObject).build();
        }
        catch (Exception e)
        {
          jspObject.setObject(e);
        }
        return buildErrorResponse(jspObject).build();
    }
    
    @POST
    @Path(value="/updateIdentityStore")
    public Response updateIdentityStore(
                              @FormParam(value="userStoreConfig") String userStoreConfig,
                              @FormParam(value="groupStoreConfig")String groupStoreConfig) 
                                     throws URISyntaxException, SiteCreationException
    {
        // Replaces both the user store and the group store configuration in one call to
        // updateIdentityStoreLocal.
        JspObject jspObject = baseContext.getJspObject();
        try
        {
            // make sure site is configured 
            SiteManager.getInstance().assertSiteConfigured();
            // sanitize
            userStoreConfig = sanitize(userStoreConfig);
            groupStoreConfig = sanitize(groupStoreConfig);
            // update only if necessary
            IdentityStoreConfig userStoreCfg = null;
            // A null or empty value selects the built-in store; for example, an empty
            // userStoreConfig with a JSON groupStoreConfig yields a BUILTIN user store and a
            // parsed group store.
            if (null == userStoreConfig || userStoreConfig.length() <= 0)
                userStoreCfg = new IdentityStoreConfig(IdentityStoreType.BUILTIN, null, null);
            else
                userStoreCfg = IdentityStoreConfig.fromJSONString(userStoreConfig);
            IdentityStoreConfig groupStoreCfg = null;
            // The group store follows the same rule independently, so either store can fall back
            // to built-in on its own.
            if (null == groupStoreConfig || groupStoreConfig.length() <= 0)
                groupStoreCfg = new IdentityStoreConfig(IdentityStoreType.BUILTIN, null, null);
            else
                groupStoreCfg = IdentityStoreConfig.fromJSONString(groupStoreConfig);
            // Both configs are parsed before this call, so a bad JSON string for either store
            // leaves the current stores unchanged.
            SiteManager.getInstance().getSiteSecurityManager().updateIdentityStoreLocal(userStoreCfg, groupStoreCfg);
            // Console support
            JSONObject o = AdminMacros.createOperationSuccessObject();
            o.put(this.lookupStrings[20], 10);
            // On the HTML path the success object is never attached to the JspObject; only the
            // non-HTML path sets it.
            if (baseContext.getFormat() == Format.HTML)
                return Response.seeOther(new URI(this.lookupStrings[19])).build();
            jspObject.setObject(o);
            return buildResponse(null, new URI(this.lookupStrings[21]), jspObject).build();
        }
        catch (Exception e) {
            jspObject.setObject(e);
            return buildErrorResponse(jspObject).build();
        }
    }
    
    @POST
    @Path(value="/updateSecurityConfig")
    public Response updateSecurityConfig(@FormParam(value="securityConfig") String securityConfig)
                                         throws URISyntaxException, SiteCreationException
    {
        // Applies properties from a JSON string onto the current security configuration rather
        // than onto a fresh one.
        JspObject jspObject = baseContext.getJspObject();
        try
        {
            // make sure site is configured 
            SiteManager.getInstance().assertSiteConfigured(); 
            // sanitize
            securityConfig = sanitize(securityConfig);
            // parse security config string
            SecurityConfig secCfg = SiteManager.getInstance().getSiteSecurityManager().getSecurityConfig();
            // When no configuration exists yet, an empty one with null arguments is used as the
            // base.
            if (secCfg == null)
                secCfg = new SecurityConfig(null, null);
            // JSON that fails to parse throws here, before updateSecurityConfigLocal runs, so
            // nothing is stored.
            secCfg.setProperties(new JSONObject(securityConfig));
            // execute 
            SiteManager.getInstance().getSiteSecurityManager().updateSecurityConfigLocal(secCfg);
            // Console support
            JSONObject o = AdminMacros.createOperationSuccessObject();
            o.put(this.lookupStrings[47], 10);
            jspObject.setObject(o);
            if (baseContext.getFormat() == Format.HTML)
                return Response.seeOther(new URI(this.lookupStrings[46])).build();
            return buildResponse(null, new URI(this.lookupStrings[45]), jspObject).build();
        }
        catch (Exception e) {
            jspObject.setObject(e);
            return buildErrorResponse(jspObject).build();
        }
    }
    
    @POST
    @Path("/updateTokenConfig")
    public Response updateTokenConfig(@FormParam(value="tokenConfig") String tokenConfig)
                                      throws URISyntaxException, SiteCreationException 
    {
        // Stores a token configuration built from the sanitized string, then requests a Tomcat
        // stop.
        JspObject jspObject = baseContext.getJspObject();
        try
        {
            // make sure site is configured 
            SiteManager.getInstance().assertSiteConfigured();
            // sanitize
            tokenConfig = sanitize(tokenConfig);
            // execute
            TokenConfig cfg = new TokenConfig(tokenConfig);
            // The stop below is reached only if this update returns normally.
            SiteManager.getInstance().getSiteSecurityManager().updateTokenConfigurationLocal(cfg);
            new TomcatController().stopServerAynchronously(10000);
            // Console support
            JSONObject o = AdminMacros.createOperationSuccessObject();
            o.put(this.lookupStrings[4], 10);
            jspObject.setObject(o);
            if (baseContext.getFormat() == Format.HTML)
                return Response.seeOther(new URI(this.lookupStrings[3])).build();
            return buildResponse(null, new URI(this.lookupStrings[5]), jspObject).build();
        }
        catch (Exception e) {
            jspObject.setObject(e);
            return buildErrorResponse(jspObject).build();
        }
    }
    
    @POST
    @Path("/updateIndexConfig")
    public Response updateIndexerConfig(@FormParam(value="indexerConfig") String indexerConfig)
        throws URISyntaxException, SiteCreationException
    {
        // Stores indexer settings built from the sanitized string, then requests a Tomcat stop;
        // errors are returned after the catch block.
        JspObject jspObject = baseContext.getJspObject();
        try
        {
            SiteManager.getInstance().assertSiteConfigured();
            indexerConfig = sanitize(indexerConfig);
            // The IndexerInfo is built inside the call, so a string it rejects fails before
            // anything is stored.
            SiteManager.getInstance().getSystemManager().updateIndexerInfoLocal(new IndexerInfo(indexerConfig));
            new TomcatController().stopServerAynchronously(10000);
            JSONObject result = AdminMacros.createOperationSuccessObject();
            result.put(this.lookupStrings[1], 10);
            jspObject.setObject(result);
            if (this.baseContext.getFormat() == Format.HTML)
                return Response.seeOther(new URI(this.lookupStrings[0])).build();
            return buildResponse(null, new URI(this.lookupStrings[2]), jspObject).build();
        }
        catch (Exception e)
        {
            jspObject.setObject(e);
        }
        return buildErrorResponse(jspObject).build();
    }
    
    @POST
    @Path(value="/updateLicenseManager")
    public Response updateLicenseManager(@FormParam(value="licenseManagerInfo") String licenseManagerInfo)
                       throws URISyntaxException
    {
      // Breadcrumbs are built before the try, so the error response also carries the base crumb
      // and the license crumb below.
      buildResourceBreadcrumbs();
      JspObject jspObject = this.baseContext.getJspObject();
      // The breadcrumb key is the context path joined with two table entries, and its label is a
      // third entry.
      jspObject.getBreadcrumbs().put(this.httpServletRequest.getContextPath() + this.lookupStrings[63] + this.lookupStrings[61], this.lookupStrings[65]);
      try
      {
        SiteManager.getInstance().assertSiteConfigured();
        
        String decodedProperties = sanitize(licenseManagerInfo);
        // Parsing happens before the update, so an unparseable value leaves the license manager
        // unchanged.
        LicenseManagerInfo lm = LicenseManagerInfo.fromJSONString(decodedProperties);
        SiteManager.getInstance().getSystemManager().updateLicenseManagerLocal(lm);
        

        // The stop is requested only after the update returns; this handler sets only the generic
        // success object, with no extra entry.
        new TomcatController().stopServerAynchronously(10000);
        
        jspObject.setObject(AdminMacros.createOperationSuccessObject());
        if (this.baseContext.getFormat() == Format.HTML)
          return Response.seeOther(new URI(this.lookupStrings[64])).build();
        return buildResponse(null, new URI(this.lookupStrings[62]), jspObject).build();
      }
      catch (Exception e)
      {
        jspObject.setObject(e); }
      return buildErrorResponse(jspObject).build();
    }
    
    @POST
    @Path(value="/updateSystemProperties")
    public Response updateSystemProperties(@FormParam(value="properties") String properties) throws URISyntaxException, SiteCreationException
    {
      // Stores system properties built from the sanitized string, then requests a Tomcat stop.
      JspObject jspObject = this.baseContext.getJspObject();
      try
      {
        SiteManager.getInstance().assertSiteConfigured();
        String decodedProperties = sanitize(properties);
        SiteManager.getInstance().getSystemManager().updateSystemPropertiesLocal(new SystemProperties(decodedProperties));
        
        new TomcatController().stopServerAynchronously(10000);
        
        JSONObject result = AdminMacros.createOperationSuccessObject();
        result.put(this.lookupStrings[53], 10);
        jspObject.setObject(result);
        // The extra breadcrumb is added only in the HTML branch, just before the redirect; the
        // JSON view gets none.
        if (this.baseContext.getFormat() == Format.HTML)
        {
          jspObject.getBreadcrumbs().put(this.httpServletRequest.getContextPath() + this.lookupStrings[55], this.lookupStrings[54]);
          return Response.seeOther(new URI(this.lookupStrings[52])).build();
        }
        return buildResponse(null, new URI(this.lookupStrings[51]), jspObject).build();
      }
      catch (Exception e)
      {
        jspObject.setObject(e); }
      return buildErrorResponse(jspObject).build();
    }
    
    @POST
    @Path("/updateWebServerCertificateConfig")
    public Response updateWebServerCertificateConfigPost(@FormParam(value="keyAlias") String keyAlias, @FormParam(value="sslProtocols") String sslProtocols, @FormParam(value="cipherSuites") String cipherSuites)
      throws URISyntaxException, SiteCreationException
    {
      // Takes a snapshot of the shared flag so the loop below sees one value even if another
      // request changes it.
      boolean breadcrumbToggle = LocalResource.breadcrumbToggle;
      JspObject jspObject = this.baseContext.getJspObject();
      // Breadcrumbs are built before the try, and this call may invert SiteManager.stateToggle
      // when the flag is set.
      buildResourceBreadcrumbs();
      try
      {
        SiteManager.getInstance().assertSiteConfigured();
        // A null or empty alias is rejected before the certificate list is read.
        if ((keyAlias == null) || (keyAlias.isEmpty())) {
          throw new Exception(this.lookupStrings[41]);
        }
        List<String> certificates = SiteManager.getInstance().getSSLManager().listCertificates();
        boolean aliasExists = false;
        // The alias must match, ignoring case, a name returned by listCertificates. When the flag
        // is false the loop stops at the first match. When it is true the loop stops after the
        // first element, so only that one is compared. Example: certificates [a, b] and alias "B":
        // flag false gives no match at a and a match at b, so the alias exists; flag true breaks
        // after a, so the alias is reported missing.
        for (String certificate : certificates)
        {
          if (keyAlias.equalsIgnoreCase(certificate))
          {
            aliasExists = true;
            if (!breadcrumbToggle) {
              break;
            }
          }
          if (breadcrumbToggle) {
            break;
          }
        }
        
        // A missing alias throws with a table message, so nothing is stored and no stop is
        // requested.
        if (!aliasExists) {
          throw new Exception(this.lookupStrings[39]);
        }
        // sslProtocols and cipherSuites are neither sanitized nor null-checked; a null value is
        // stored in the map as null.
        Map<String, String> config = new HashMap();
        config.put("keyAlias", keyAlias);
        config.put("sslProtocols", sslProtocols);
        config.put("cipherSuites", cipherSuites);
        SiteManager.getInstance().getSSLManager().updateWebServerCertificateConfigLocal(config);
        
        // The stop follows the stored update, and the response is chosen afterwards.
        new TomcatController().stopServerAynchronously(10000);
        
        JSONObject result = AdminMacros.createOperationSuccessObject();
        result.put(this.lookupStrings[40], 10);
        // The HTML redirect happens before the result is attached, so only the JSON view carries
        // it.
        if (this.baseContext.getFormat() == Format.HTML)
          return Response.seeOther(new URI(this.lookupStrings[38])).build();
        jspObject.setObject(result);
        return buildResponse(null, new URI(this.lookupStrings[44]), jspObject).build();
      }
      catch (URISyntaxException e)
      {
        jspObject.setObject(e);
      }
      catch (Exception e) {
        jspObject.setObject(e);
      }
      return buildErrorResponse(jspObject).build();
    }
    
    
    @POST
    @Path("/logEdit")
    public Response postLogSettingsEdit(@FormParam(value="logDir") String logDir, @FormParam(value="logLevel") String logLevel, @FormParam(value="maxLogFileAge") String maxLogFileAge) throws URISyntaxException
    {
        // Replaces the log configuration with a new LogConfig holding the directory, level and
        // maximum file age from the form.
        JspObject jspObject = baseContext.getJspObject();
        try
        {
            // make sure site is configured 
            SiteManager.getInstance().assertSiteConfigured();
            // sanitize
            logDir = sanitize(logDir);
            // set values
            LogConfig cfg = new LogConfig();
            // Only logDir is sanitized; logLevel goes straight to Level.parse, and maxLogFileAge
            // goes to getValidInteger with a table name and 90.
            cfg.setLogDir(logDir);
            cfg.setLogLevel(Level.parse(logLevel));
            cfg.setMaxLogFileAge(AdminMacros.getValidInteger(maxLogFileAge, lookupStrings[50], 90));
            // update configuration
            SiteManager.getInstance().getLogManager().updateLogConfigurationLocal(cfg);
            // The HTML redirect happens before the success object is set.
            if (baseContext.getFormat() == Format.HTML)
                return Response.seeOther(new URI(lookupStrings[48])).build();
            // Console support
            jspObject.setObject(AdminMacros.createOperationSuccessObject());
            return buildResponse(null,
                                 new URI(lookupStrings[49]),
                                 jspObject).build();
        }
        catch (Exception e) {
            jspObject.setObject(e);
            return buildErrorResponse(jspObject).build();
        }
    }
    
    @POST
    @Path("/logClean")
    public Response postLogsClean() throws URISyntaxException
    {
        // Deletes all logs on this machine through the log manager, once the site check passes.
        JspObject jspObject = baseContext.getJspObject();
        try
        {
            // make sure site is configured 
            SiteManager.getInstance().assertSiteConfigured();
            // execute
            SiteManager.getInstance().getLogManager().cleanAllLogsLocal();
            // As in logEdit, HTML clients are redirected before any success object is attached.
            if (baseContext.getFormat() == Format.HTML)
                return Response.seeOther(new URI(lookupStrings[66])).build();
            // Console support
            jspObject.setObject(AdminMacros.createOperationSuccessObject());
            return buildResponse(null, 
                                 new URI(lookupStrings[67]), 
                                 jspObject).build();
        }
        catch (Exception e) {        
            jspObject.setObject(e);
            return buildErrorResponse(jspObject).build();
        }
    }
    
    @GET
    @Path("/logQuery")
    public Response getLogsQueryResults(@DefaultValue("") @QueryParam(value="startTime") String startTime,
                                        @DefaultValue("") @QueryParam(value="endTime") String endTime,
                                        @DefaultValue("WARNING") @QueryParam(value="level") String level,
                                        @DefaultValue("1000") @QueryParam(value="pageSize") String pageSize,
                                        @DefaultValue("{}")  @QueryParam(value="filter") String filter) throws URISyntaxException, SiteCreationException
    {
        // Runs a log query bounded by start and end time, minimum level, page size and a JSON
        // filter, and renders the JSON result.
        JspObject jspObject = baseContext.getJspObject();
        // Base breadcrumbs are built before the try, so error responses carry them too.
        buildResourceBreadcrumbs();
        try
        {
            // make sure site is configured 
            SiteManager.getInstance().assertSiteConfigured();
            // sanitize
            startTime = sanitize(startTime);
            endTime = sanitize(endTime);
            // pageSize and level are not sanitized; pageSize is checked by getValidInteger, and
            // level goes to Level.parse.
            filter = sanitize(filter);
            // check
            Long start = LogResource.getValidatedTime(startTime, lookupStrings[11]);
            Long end = LogResource.getValidatedTime(endTime, lookupStrings[8]);
            Integer size = AdminMacros.getValidInteger(pageSize, lookupStrings[12], 1000) ;
            LogQueryFilter f = null;
            try
            {
                // Encoding a Java string to UTF-8 and decoding it again gives the same text,
                // except that unpaired surrogates become '?'.
                String convertedFilter = new String(filter.getBytes("UTF-8"), "UTF-8");
                f = new LogQueryFilter(convertedFilter, LogQueryType.PORTAL);
            }
            catch(Exception e) {
                // Any filter failure is replaced by a new exception whose message wraps the filter
                // text in two table strings; the cause is not kept.
                throw new Exception(lookupStrings[6] + filter + lookupStrings[14]);
            }
            // The query is built only after every input has been validated.
            LogQueryRequest q = new LogQueryRequest(start, end, Level.parse(level), f, size, false);
            // execute
            JSONObject result = SiteManager.getInstance().getLogManager().queryLocal(q);
            jspObject.setObject(result);
            // Console support
            jspObject.getBreadcrumbs().put(this.httpServletRequest.getContextPath() + this.lookupStrings[9], this.lookupStrings[10]);
            return buildResponse(null, new URI(this.lookupStrings[15]), jspObject).build();
        }
        catch (Exception e) {
            jspObject.setObject(e);
            return buildErrorResponse(jspObject).build();
        }
    }
    
    @GET
    @Path("/resumeHAPlugin")
    public Response startHAPlugin() throws URISyntaxException
    {
        // Resumes the HA plugin. There is no site-configured check here, and a null SiteManager
        // instance is skipped.
        JspObject jspObject = this.baseContext.getJspObject();
        buildResourceBreadcrumbs();
        try
        {
          SiteManager inst = SiteManager.getInstance();
          // Two statements share this line: the success object is set whether or not the instance
          // was null, so a null instance still reports success.
          if (inst != null) inst.resumeHAPluginLocal(); jspObject.setObject(AdminMacros.createOperationSuccessObject());
        }
        catch (Exception e) {
          jspObject.setObject(e);
          return buildErrorResponse(jspObject).build();
        }
        
        // Null URIs are passed to buildResponse, unlike the update handlers.
        return buildResponse(null, null, jspObject).build();
    }
    
    @GET
    @Path("/stopHAPlugin")
    public Response stopHAPlugin() throws URISyntaxException {
        JspObject jspObject = this.baseContext.getJspObject();
        buildResourceBreadcrumbs();
        try
        {
          SiteManager inst = SiteManager.getInstance();
          // Same layout as resumeHAPlugin: the pause runs only for a non-null instance, but
          // success is set either way.
          if (inst != null) inst.pauseHAPluginLocal(); jspObject.setObject(AdminMacros.createOperationSuccessObject());
        }
        catch (Exception e) {
          jspObject.setObject(e);
          return buildErrorResponse(jspObject).build();
        }
        
        return buildResponse(null, null, jspObject).build();
    }
    
    @GET
    @Path("/deleteHA")
    public Response deleteHASite() throws URISyntaxException
    {
        // Resets this machine out of HA, then requests a Tomcat stop.
        JspObject jspObject = this.baseContext.getJspObject();
        buildResourceBreadcrumbs();
        try {
          SiteManager inst = SiteManager.getInstance();
          // The reset runs only when the site is both initialized and configured; otherwise
          // nothing is reset, yet success is still reported and the stop is still requested.
          if ((inst.isSiteInitialized()) && (inst.isSiteConfigured()))
          {
            // The path comes from element 0 of the DB directories; an empty array throws
            // ArrayIndexOutOfBoundsException, which the catch turns into an error with no stop.
            inst.resetMachine(ConfigStoreFactory.getConfigStoreConnection(), inst.getSystemManager().getServerDirectories(ServerDirectoryType.DB)[0].getDirectoryPath());
          }
          
          jspObject.setObject(AdminMacros.createOperationSuccessObject());
        }
        catch (Exception e) {
          jspObject.setObject(e);
          return buildErrorResponse(jspObject).build();
        }
        // The stop is requested only after the try succeeds, because the catch returns early;
        // these HA handlers pass 20000 where the update handlers pass 10000.
        new TomcatController().stopServerAynchronously(20000);
        
        return buildResponse(null, null, jspObject).build();
    }
    
    @GET
    @Path("/restore")
    public Response restore() throws URISyntaxException {
      // Returns this portal to standalone mode when initialized and configured, then requests a
      // Tomcat stop.
      JspObject jspObject = this.baseContext.getJspObject();
      buildResourceBreadcrumbs();
      try {
        SiteManager inst = SiteManager.getInstance();
        if ((inst.isSiteInitialized()) && (inst.isSiteConfigured()))
        {
          // Any exception here skips the stop, because the catch returns first.
          inst.restoreToStandAlonePortal();
        }
        
        jspObject.setObject(AdminMacros.createOperationSuccessObject());
      }
      catch (Exception e) {
        jspObject.setObject(e);
        return buildErrorResponse(jspObject).build();
      }
      new TomcatController().stopServerAynchronously(20000);
      
      return buildResponse(null, null, jspObject).build();
    }
    
    @GET
    @Path("/rollbackHA")
    public Response rollbackHA() throws URISyntaxException {
        // Rolls back HA when the site is initialized and configured; the stop follows only a
        // successful try.
        JspObject jspObject = this.baseContext.getJspObject();
        buildResourceBreadcrumbs();
        try
        {
          SiteManager inst = SiteManager.getInstance();
          if ((inst.isSiteInitialized()) && (inst.isSiteConfigured()))
          {
            inst.rollbackHA();
          }
          
          jspObject.setObject(AdminMacros.createOperationSuccessObject());
        }
        catch (Exception e) {
          jspObject.setObject(e);
          return buildErrorResponse(jspObject).build();
        }
        
        new TomcatController().stopServerAynchronously(20000);
        
        return buildResponse(null, null, jspObject).build();
    }
    
    @GET
    @Path("/restart")
    public Response restartWebApps() throws URISyntaxException {
        // Requests a Tomcat stop with no site check; a failure of that request becomes an error
        // response.
        JspObject jspObject = this.baseContext.getJspObject();
        buildResourceBreadcrumbs();
        try {
            new TomcatController().stopServerAynchronously(20000);
            jspObject.setObject(AdminMacros.createOperationSuccessObject());
        }
        catch (Exception e) {
          jspObject.setObject(e);
          return buildErrorResponse(jspObject).build();
        }
        
        return buildResponse(null, null, jspObject).build();
    }
    
    @GET
    @Path("/stopIndexer")
    public Response stopIndexer() throws URISyntaxException {
        // Stops the indexer when the site is initialized and configured; otherwise it does nothing
        // but still reports success.
        JspObject jspObject = this.baseContext.getJspObject();
        buildResourceBreadcrumbs();
        try
        {
          SiteManager inst = SiteManager.getInstance();
          if ((inst.isSiteInitialized()) && (inst.isSiteConfigured()))
          {
            inst.stopIndexer();
          }
          
          jspObject.setObject(AdminMacros.createOperationSuccessObject());
        }
        catch (Exception e) {
          jspObject.setObject(e);
          return buildErrorResponse(jspObject).build();
        }
        
        return buildResponse(null, null, jspObject).build();
    }
    
    @GET
    @Path("/startIndexer")
    public Response startIndexer() throws URISyntaxException
    {
        // Takes a snapshot of the shared flag before buildResourceBreadcrumbs can change
        // SiteManager.stateToggle.
        boolean breadcrumbToggle = LocalResource.breadcrumbToggle;
        JspObject jspObject = this.baseContext.getJspObject();
        buildResourceBreadcrumbs();
        try
        {
          SiteManager inst = SiteManager.getInstance();
          if ((inst.isSiteInitialized()) && (inst.isSiteConfigured()))
          {
            // As in stopIndexer, the call is skipped on an unconfigured site, and success is still
            // reported.
            inst.startIndexer();
          }
          
          jspObject.setObject(AdminMacros.createOperationSuccessObject());
        }
        catch (Exception e) {
          jspObject.setObject(e);
          return buildErrorResponse(jspObject).build();
        }
        
        // The response is built before the flags are touched, so the flag update never affects
        // this reply.
        Response r = buildResponse(null, null, jspObject).build();
        // When SiteManager.stateToggle is set, the shared flag becomes the inverse of the
        // snapshot. For example, a snapshot of false with stateToggle true stores true. The error
        // path returns earlier and never changes the flag.
        if (SiteManager.stateToggle) LocalResource.breadcrumbToggle = !breadcrumbToggle;
        return r;
    }
    
    @Override
    public void buildResourceBreadcrumbs()
    {
      // Reads the shared flag once so the breadcrumb step and the toggle use the same value.
      boolean breadcrumbToggle = LocalResource.breadcrumbToggle;
      try {
          JspObject jspObject = baseContext.getJspObject();
          Map<String, Object> breadcrumbs = jspObject.getBreadcrumbs();
          // Adds the base crumb keyed by context path plus a table entry; handlers that add their
          // own crumbs call this first.
          breadcrumbs.put(this.httpServletRequest.getContextPath() + this.lookupStrings[29], this.lookupStrings[28]);
          // Each call with the flag set inverts SiteManager.stateToggle, so two calls in a row
          // restore it.
          if (breadcrumbToggle) SiteManager.stateToggle = !SiteManager.stateToggle;
      } catch (ResourceNotFoundException e) {
          throw e;
      }
    }
    
}
