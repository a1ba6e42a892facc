/*
 * Serves admin REST endpoints that show and change the site security configuration and its user
 * and group identity stores. GET handlers load the current SecurityConfig, using an empty one when
 * none is stored, and render it through the base class's response builder. The update and test
 * form pages instead mark non-HTML requests as POST-only. POST handlers normalize their form input
 * and pass it to the SiteSecurityManager taken from the SiteManager singleton, then either
 * redirect HTML clients or return a success object; caught exceptions are set on the JspObject and
 * rendered as an error response.
 */
package com.esri.arcgis.portal.admin.rest.security;

import com.esri.arcgis.discovery.admin.security.IdentityStoreConfig;
import com.esri.arcgis.discovery.admin.security.IdentityStoreType;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.admin.core.security.SecurityConfig;
import com.esri.arcgis.portal.admin.core.security.SiteSecurityManager;
import com.esri.arcgis.portal.admin.core.site.SiteCreationException;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.rest.AdminBaseResource;
import com.esri.arcgis.portal.admin.rest.util.AdminMacros;
import com.esri.commons.web.rest.Format;
import com.esri.commons.web.rest.JspObject;

import java.net.URI;
import java.net.URISyntaxException;

import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

@Path("/security/config")
public class SecurityConfigResource extends AdminBaseResource {
  /**
   * These instance fields read STRINGS while an instance is being constructed, and the static
   * initializer has finished by then, so they never see a null array.
   */
  private String rootUri = STRINGS[4];
  private String identityStoreUri = STRINGS[2];
  private String testIdentityStoreUri = STRINGS[5];
  private String updateSecurityUri = STRINGS[3];
  /**
   * Filled once by the static block below; handlers pick entries by index for response URIs,
   * breadcrumb keys and labels, and request attributes.
   */
  private static final String[] STRINGS;

  // String table, stored XOR-encoded and decoded once when the class is loaded.
  static {
    String[] encoded = {
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", ""
    };
    // The decoded array is built locally and assigned to STRINGS only after every entry is done,
    // so the final field is written exactly once.
    String[] decoded = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++) {
      decoded[i] = decode(encoded[i]);
    }
    STRINGS = decoded;
  }

  /**
   * XORs each character with a key chosen by its position modulo 5, so the five keys repeat along
   * the string, and returns the interned result so equal entries share one instance.
   */
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      // Example: the character at index 7 has 7 % 5 = 2 and uses key 118, and the one at index 10
      // starts the cycle again with 27.
      switch (i % 5) {
        case 0:
          key = 27;
          break;
        case 1:
          key = 55;
          break;
        case 2:
          key = 118;
          break;
        case 3:
          key = 105;
          break;
        default:
          key = 45;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  @GET
  public Response getRoot() throws URISyntaxException
  {
    JspObject jspObject = this.baseContext.getJspObject();
    buildResourceBreadcrumbs();
    try
    {
      // Only URISyntaxException is caught below, so anything thrown by the site check or the
      // security manager leaves the method instead of becoming an error page.
      SiteManager.getInstance().assertSiteConfigured();
      SecurityConfig securityConfig = SiteManager.getInstance().getSiteSecurityManager().getSecurityConfig();
      if (securityConfig == null) {
        // Substituting an empty config means the view always receives a SecurityConfig object,
        // even before one has been saved.
        securityConfig = new SecurityConfig(null, null);
      }
      jspObject.setObject(securityConfig);
      return buildResponse(null, new URI(this.rootUri), jspObject).build();
    } catch (URISyntaxException e) {
      jspObject.setObject(e);
    }return buildErrorResponse(jspObject).build();
  }

  @GET
  @Path("/update")
  public Response getUpdateSecurityConfig() throws URISyntaxException {
    JspObject jspObject = this.baseContext.getJspObject();
    buildResourceBreadcrumbs();
    try
    {
      SiteManager.getInstance().assertSiteConfigured();
      // Only HTML clients get the edit form with the current values; other formats get the
      // post-only marker because the change has to be submitted by POST.
      if (this.baseContext.getFormat() == Format.HTML) {
        SecurityConfig securityConfig = SiteManager.getInstance().getSiteSecurityManager().getSecurityConfig();
        if (securityConfig == null) {
          securityConfig = new SecurityConfig(null, null);
        }
        jspObject.setObject(securityConfig);
      }
      else {
        jspObject.setObject(AdminMacros.postOnlyRequest());
      }
      jspObject.getBreadcrumbs().put(this.httpServletRequest.getContextPath() + STRINGS[7] + STRINGS[6], STRINGS[8]);
      return buildResponse(null, new URI(this.updateSecurityUri), jspObject).build();
    } catch (URISyntaxException e) {
      jspObject.setObject(e);
    }return buildErrorResponse(jspObject).build();
  }

  @POST
  @Path("/update")
  public Response updateSecurityConfig(@FormParam("securityConfig") String securityConfigJson) throws URISyntaxException, SiteCreationException {
    JspObject jspObject = this.baseContext.getJspObject();
    try {
      SiteManager.getInstance().assertSiteConfigured();
      // The whole securityConfig JSON is sanitized as a unit here, unlike identity store configs,
      // which go through normalizeStoreConfig.
      securityConfigJson = sanitize(securityConfigJson);
      SecurityConfig securityConfig = SiteManager.getInstance().getSiteSecurityManager().getSecurityConfig();
      if (securityConfig == null)
        securityConfig = new SecurityConfig(null, null);
      // The submitted properties are applied to the currently stored config, or to an empty one,
      // and only then persisted by updateSecurityConfig.
      securityConfig.setProperties(new JSONObject(securityConfigJson));
      SiteManager.getInstance().getSiteSecurityManager().updateSecurityConfig(securityConfig);
      JSONObject successObject = AdminMacros.createOperationSuccessObject();
      successObject.put(STRINGS[35], 10);
      jspObject.setObject(successObject);
      if (this.baseContext.getFormat() == Format.HTML) {
        // HTML clients get a 303 See Other redirect instead of a rendered body, so a browser
        // refresh does not repost the form.
        return Response.seeOther(new URI(STRINGS[36])).build();
      }
      return buildResponse(null, new URI(this.rootUri), jspObject).build();
    } catch (Exception e) {
      jspObject.setObject(e);
    }return buildErrorResponse(jspObject).build();
  }

  @GET
  @Path("/updateIdentityStore")
  public Response getUpdateIdentityStore() throws URISyntaxException
  {
    JspObject jspObject = this.baseContext.getJspObject();
    buildResourceBreadcrumbs();
    try
    {
      SiteManager.getInstance().assertSiteConfigured();
      if (this.baseContext.getFormat() == Format.HTML) {
        SecurityConfig securityConfig = SiteManager.getInstance().getSiteSecurityManager().getSecurityConfig();
        if (securityConfig == null) {
          securityConfig = new SecurityConfig(null, null);
        }
        jspObject.setObject(securityConfig);
      }
      else {
        jspObject.setObject(AdminMacros.postOnlyRequest());
      }
      jspObject.getBreadcrumbs().put(this.httpServletRequest.getContextPath() + STRINGS[30] + STRINGS[31], STRINGS[29]);
      return buildResponse(null, new URI(this.identityStoreUri), jspObject).build();
    } catch (URISyntaxException e) {
      jspObject.setObject(e);
    }return buildErrorResponse(jspObject).build();
  }

  @POST
  @Path("/updateIdentityStore")
  public Response updateIdentityStore(@FormParam("userStoreConfig") String userStoreConfig, @FormParam("groupStoreConfig") String groupStoreConfig)
    throws URISyntaxException, SiteCreationException
  {
    JspObject jspObject = this.baseContext.getJspObject();
    try {
      SiteManager.getInstance().assertSiteConfigured();
      // Both configs are normalized before validation, so the validator checks the same strings
      // that are parsed below.
      userStoreConfig = normalizeStoreConfig(userStoreConfig);
      groupStoreConfig = normalizeStoreConfig(groupStoreConfig);
      IdentityStoreConfig userStore = null; IdentityStoreConfig groupStore = null;
      SiteSecurityManager siteSecurityManager = SiteManager.getInstance().getSiteSecurityManager();
      siteSecurityManager.validateIdentityConfig(userStoreConfig);
      siteSecurityManager.validateIdentityConfig(groupStoreConfig);
      // A missing or empty user or group config falls back to a BUILTIN store with no extra
      // settings rather than leaving that store unset.
      userStore = (userStoreConfig != null) && (userStoreConfig.length() > 0) ? IdentityStoreConfig.fromJSONString(userStoreConfig) : new IdentityStoreConfig(IdentityStoreType.BUILTIN, null, null);
      groupStore = (groupStoreConfig != null) && (groupStoreConfig.length() > 0) ? IdentityStoreConfig.fromJSONString(groupStoreConfig) : new IdentityStoreConfig(IdentityStoreType.BUILTIN, null, null);
      siteSecurityManager.updateIdentityStore(userStore, groupStore);
      JSONObject successObject = AdminMacros.createOperationSuccessObject();
      successObject.put(STRINGS[0], 10);
      // The redirect returns before the success object is attached, so only non-HTML clients ever
      // receive it.
      if (this.baseContext.getFormat() == Format.HTML) {
        return Response.seeOther(new URI(STRINGS[1])).build();
      }
      jspObject.setObject(successObject);
      return buildResponse(null, new URI(this.rootUri), jspObject).build();
    } catch (Exception e) {
      jspObject.setObject(e);
    }return buildErrorResponse(jspObject).build();
  }

  /**
   * Returns null or empty input sanitized as is, turns an empty object "{}" into "", and otherwise
   * sanitizes the JSON while keeping properties.userPassword out of sanitizing. Example:
   * {"properties":{"user":"a","userPassword":"p"}} has the password removed,
   * {"properties":{"user":"a"}} is sanitized and parsed again, and "p" is put back unchanged. Both
   * POST handlers depend on this, and their catch blocks turn any parse failure into an error
   * response.
   */
  private String normalizeStoreConfig(String value)
  {
    if ((value == null) || (value.isEmpty())) {
      return sanitize(value);
    }
    JSONObject storeObject = new JSONObject(value);
    if(storeObject.toString().equals("{}")){
      return "";
    }
    if (!storeObject.getJSONObject("properties").has("userPassword")) {
      return sanitize(value);
    }
    // Keep one value out of sanitizing and put it back afterwards.
    String preserved = storeObject.getJSONObject("properties").getString("userPassword");
    storeObject.getJSONObject("properties").remove("userPassword");
    // Sanitizing returns a string, so it is parsed again before the kept value can be reinserted.
    String sanitized = sanitize(storeObject.toString());
    JSONObject sanitizedObject = new JSONObject(sanitized);
    sanitizedObject.getJSONObject("properties").put("userPassword", preserved);
    return sanitizedObject.toString();
  }

  @GET
  @Path("/testIdentityStore")
  public Response getTestIdentityStore() throws URISyntaxException
  {
    JspObject jspObject = this.baseContext.getJspObject();
    buildResourceBreadcrumbs();
    try
    {
      SiteManager.getInstance().assertSiteConfigured();
      if (this.baseContext.getFormat() == Format.HTML) {
        SecurityConfig securityConfig = SiteManager.getInstance().getSiteSecurityManager().getSecurityConfig();
        if (securityConfig == null)
          securityConfig = new SecurityConfig(null, null);
        jspObject.setObject(securityConfig);
      }
      else {
        jspObject.setObject(AdminMacros.postOnlyRequest());
      }
      jspObject.getBreadcrumbs().put(this.httpServletRequest.getContextPath() + STRINGS[34] + STRINGS[33], STRINGS[32]);
      return buildResponse(null, new URI(this.testIdentityStoreUri), jspObject).build();
    } catch (URISyntaxException e) {
      jspObject.setObject(e);
    }return buildErrorResponse(jspObject).build();
  }

  @POST
  @Path("/testIdentityStore")
  public Response testIdentityStore(@FormParam("userStoreConfig") String userStoreConfig, @FormParam("groupStoreConfig") String groupStoreConfig)
    throws URISyntaxException, SiteCreationException
  {
    JspObject jspObject = this.baseContext.getJspObject();
    try
    {
      SiteManager.getInstance().assertSiteConfigured();
      userStoreConfig = normalizeStoreConfig(userStoreConfig);
      groupStoreConfig = normalizeStoreConfig(groupStoreConfig);
      IdentityStoreConfig userStore = null; IdentityStoreConfig groupStore = null;
      // Unlike updateIdentityStore, an empty config becomes null here instead of a BUILTIN
      // default, so only the stores actually submitted are tested.
      userStore = (userStoreConfig != null) && (userStoreConfig.length() > 0) ? IdentityStoreConfig.fromJSONString(userStoreConfig) : null;
      groupStore = (groupStoreConfig != null) && (groupStoreConfig.length() > 0) ? IdentityStoreConfig.fromJSONString(groupStoreConfig) : null;
      // The group store is passed first and the user store second.
      SiteManager.getInstance().getSiteSecurityManager().testIdentityStore(groupStore, userStore);
      jspObject.setObject(AdminMacros.createOperationSuccessObject());
      if (this.baseContext.getFormat() == Format.HTML) {
        // On success, HTML clients get the test page again with breadcrumbs and request attributes
        // set, instead of a redirect.
        buildResourceBreadcrumbs();
        jspObject.getBreadcrumbs().put(this.httpServletRequest.getContextPath() + STRINGS[17] + STRINGS[18], STRINGS[13]);
        // This replaces the success object set above, so the page is rendered from the configs
        // that were just tested rather than from the stored ones.
        jspObject.setObject(new SecurityConfig(userStore, groupStore));
        this.httpServletRequest.setAttribute(STRINGS[15], STRINGS[16]);
        this.httpServletRequest.setAttribute(STRINGS[14], STRINGS[19]);
        return buildResponse(null, new URI(this.testIdentityStoreUri), jspObject).build();
      }
      return buildResponse(null, new URI(this.testIdentityStoreUri), jspObject).build();
    }
    catch (Exception e) {
      jspObject.setObject(e);
    }return buildErrorResponse(jspObject).build();
  }

  /**
   * Adds the two base breadcrumb entries under the request's context path; the GET handlers call
   * it before adding their own page entry to the same JspObject.
   */
  @Override
  public void buildResourceBreadcrumbs()
  {
    this.baseContext.getJspObject().getBreadcrumbs().put(this.httpServletRequest.getContextPath() + STRINGS[9], STRINGS[11]);
    this.baseContext.getJspObject().getBreadcrumbs().put(this.httpServletRequest.getContextPath() + STRINGS[12], STRINGS[10]);
  }
}
