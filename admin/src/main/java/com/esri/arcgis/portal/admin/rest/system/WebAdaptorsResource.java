/*
 * Serves the admin REST pages under /system/webadaptors. It lists registered web adaptors,
 * registers, views, edits and unregisters one, and reads or replaces the shared web adaptor
 * configuration. Each handler takes the per-request JspObject from baseContext, adds breadcrumbs,
 * sets one payload object on it and passes it to buildResponse with a page URI from stringTable.
 * Caught exceptions are usually put on that same object and rendered by buildErrorResponse. Most
 * handlers first call SiteManager.assertSiteConfigured, and every change goes through the system
 * manager that SiteManager returns.
 */
package com.esri.arcgis.portal.admin.rest.system;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.admin.core.site.SiteCreationException;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.system.WebAdaptor;
import com.esri.arcgis.portal.admin.core.system.WebAdaptorConfig;
import com.esri.arcgis.portal.admin.core.system.WebAdaptorInfos;
import com.esri.arcgis.portal.admin.rest.AdminBaseResource;
import com.esri.arcgis.portal.admin.rest.ResourceNotFoundException;
import com.esri.arcgis.portal.admin.rest.util.AdminMacros;
import com.esri.commons.web.rest.Format;
import com.esri.commons.web.rest.JspObject;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;

import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Response;

/**
 * Instance field initializers run after the static block at the end of the class, so stringTable
 * is already filled when these URL paths are read.
 */
@Path("/system/webadaptors")
public class WebAdaptorsResource extends AdminBaseResource {

	// url path for the web adaptors root page

	private String rootUrl = stringTable[10];

	// url path for webadaptor registration
	private String registerUrl = stringTable[5];

	// url path for web adaptor landing page
	private String webAdaptorUrl = stringTable[6];
	// url path for edit web adaptor page
	private String editUrl = stringTable[7];
	// url path for unregister webadaptor
	private String unregisterUrl=stringTable[8];
	// url path for web adaptor config.
	private String configUrl = stringTable[11];
	// url path for web adaptor config update
	private String updateConfigUrl=stringTable[9];

	// flag flipped while building the resource breadcrumbs
	public static boolean breadcrumbToggle;

	/**
	 * Only URISyntaxException is caught here, so an exception from assertSiteConfigured or
	 * getAllWebAdaptors leaves the method instead of going through buildErrorResponse.
	 */
	@GET
	public Response getRoot() throws URISyntaxException {
		JspObject jspObj = baseContext.getJspObject();
		// Breadcrumbs are built before the site check, so breadcrumbToggle may flip even when the
		// request then fails.
		buildResourceBreadcrumbs();
		try {
			SiteManager.getInstance().assertSiteConfigured();
			WebAdaptor[] webadaptors = SiteManager.getInstance().getSystemManager()
					.getAllWebAdaptors();
			// The array is wrapped as a list, and WebAdaptorInfos gets the name "webAdaptors" for
			// it.
			jspObj.setObject(new WebAdaptorInfos(Arrays.asList(webadaptors),
					"webAdaptors"));
			return buildResponse(null, new URI(rootUrl), jspObj).build();
		} catch (URISyntaxException e) {
			jspObj.setObject(e);
			return buildErrorResponse(jspObj).build();
		}

	}

	/**
	 * A POST to the root returns exactly the same listing as the GET.
	 */
	@POST
	public Response getRootForm() throws URISyntaxException {
		return getRoot();
	}

	@Path("/register")
	@GET
	// WebAdaptors resource which is used to register the WebAdaptor

	public Response getRegisterWebAdaptor() throws URISyntaxException {
		JspObject jspObj = baseContext.getJspObject();
		buildResourceBreadcrumbs();
		try {
			SiteManager.getInstance().assertSiteConfigured();
			// The GET view carries only the object from AdminMacros.postOnlyRequest; the
			// registration itself happens in the POST handler below.
			jspObj.setObject(AdminMacros.postOnlyRequest());
			jspObj
					.getBreadcrumbs()
					.put(
							httpServletRequest.getContextPath() + stringTable[24]
									+ stringTable[25], stringTable[23]);// breadcrumbs
			return buildResponse(new EntityTag(""), new URI(registerUrl), jspObj)
					.build();
		} catch (URISyntaxException e) {
			jspObj.setObject(e);
			return buildErrorResponse(jspObj).build();
		}

	}

	@Path("/register")
	@POST
	// Used when the form is submitted - registering webadaptor
	public Response registerWebAdaptor(
			@FormParam("webAdaptorURL") String webAdaptorURL,
			@FormParam("machineName") String machineName,
			@FormParam("machineIP") String machineIP,
			@FormParam("description") String description,
			@FormParam("httpPort") int httpPort,
			@FormParam("httpsPort") int httpsPort) throws URISyntaxException,
			SiteCreationException {
		JspObject jspObj = baseContext.getJspObject();
		try {
			SiteManager.getInstance().assertSiteConfigured();
			// Only the text fields go through sanitize; the two ports are used as received.
			webAdaptorURL = sanitize(webAdaptorURL);
			machineName = sanitize(machineName);
			machineIP = sanitize(machineIP);
			description = sanitize(description);

			WebAdaptor webadaptor = new WebAdaptor(webAdaptorURL, machineName,
					machineIP);
			webadaptor.setHttpPort(httpPort);
			webadaptor.setHttpsPort(httpsPort);
			webadaptor.setDescription(description);

			SiteManager.getInstance().getSystemManager()
					.registerWebAdaptor(webadaptor, true);
			jspObj.setObject(AdminMacros.createOperationSuccessObject());

			// HTML clients get a 303 redirect to stringTable[14], and the success object set just
			// above is not sent to them.
			if (baseContext.getFormat() == Format.HTML) {
				return Response.seeOther(new URI(stringTable[14])).build();
			} else {
				StringBuffer url = httpServletRequest.getRequestURL();
				if (url != null && url.length() > 0) {
					try {
						// The protocol test ignores case, so both "https" and "HTTPS" qualify.
						// Only over https does the reply also carry the shared key, the new id and
						// the adaptor's JSON.
						if ((new URL(url.toString())).getProtocol()
								.equalsIgnoreCase("https")) {
							WebAdaptorConfig webAdaptorConfig = SiteManager.getInstance().getSystemManager().getWebAdaptorConfig();

							// A null config throws ResourceNotFoundException, which the inner
							// catch swallows, so the caller still gets the plain success object
							// without the shared key.
							if (webAdaptorConfig != null) {
								JSONObject obj = AdminMacros.createOperationSuccessObject();

								obj.put("sharedKey", webAdaptorConfig.getSharedKey());
								obj.put("id", webadaptor.getId());
								obj.put("webAdaptor", webadaptor
										.toJSON());
								jspObj.setObject(obj);
								return buildResponse(null, new URI(rootUrl),
										jspObj).build();
							} else throw new ResourceNotFoundException();
						}
					} catch (Exception e) {
						// any failure here falls back to the plain success response
					}
				}
				// Reached for plain http requests, an empty request URL, or any failure inside the
				// https branch.
				return buildResponse(null, new URI(rootUrl), jspObj).build();
			}
		} catch (Exception e) {
			jspObj.setObject(e);
			return buildErrorResponse(jspObj).build();
		}
	}

	@Path("/config")
	@GET
	// WebAdaptors configuration
	public Response getWebAdaptorConfig() throws URISyntaxException {
		JspObject jspObj = baseContext.getJspObject();
		buildResourceBreadcrumbs();

		try {
			SiteManager.getInstance().assertSiteConfigured();

			WebAdaptorConfig webAdaptorConfig = SiteManager.getInstance()
					.getSystemManager().getWebAdaptorConfig();
			// A missing configuration is turned into ResourceNotFoundException so that it renders
			// as an error response.
			if (webAdaptorConfig == null)
				throw new ResourceNotFoundException();
			jspObj.setObject(webAdaptorConfig);
			// This breadcrumb is added after the two generic ones from buildResourceBreadcrumbs.
			jspObj.getBreadcrumbs().put(
					httpServletRequest.getContextPath() + stringTable[2], stringTable[1]);

			return buildResponse(null, new URI(configUrl), jspObj).build();

		} catch (Exception e) {
			jspObj.setObject(e);
			return buildErrorResponse(jspObj).build();
		}

	}

	/*
	 * Landing page of a single web adaptor
	 */
	@Path("/{id}")
	@GET
	public Response webAdaptor(@PathParam("id") String id)
			throws URISyntaxException {
		JspObject jspObj = baseContext.getJspObject();
		buildResourceBreadcrumbs();

		try {

			SiteManager.getInstance().assertSiteConfigured();
			WebAdaptor webAdaptor = SiteManager.getInstance()
					.getSystemManager().getWebAdaptor(id);
			if (webAdaptor == null)
				throw new ResourceNotFoundException();

			jspObj.setObject(webAdaptor);

			// breadcrumbs
			jspObj.getBreadcrumbs().put(
					httpServletRequest.getContextPath() + stringTable[0] + id, id);


			return buildResponse(null, new URI(webAdaptorUrl), jspObj).build();
		}
		catch (Exception e) {
			// For JSON, any exception, a site-not-configured failure included, becomes an error
			// object with code 404. It is returned through buildResponse with the normal page URI,
			// not through buildErrorResponse.
			if (baseContext.getFormat() == Format.JSON) {
				JSONObject errObj = AdminMacros.createJSONErrorObject(e
						.getMessage(), 404, null);
				jspObj.setObject(errObj);

				return buildResponse(null, new URI(webAdaptorUrl), jspObj).build();
			} else {
				jspObj.setObject(e);
				return buildErrorResponse(jspObj).build();
			}
		}

	}

	/**
	 * The POST form of a single adaptor's page simply delegates to the GET handler.
	 */
	@Path("/{id}")
	@POST
	public Response getWebAdaptor(@PathParam("id") String id)
			throws URISyntaxException {
		return webAdaptor(id);
	}

	@Path("/config/update")
	@GET
	public Response getUpdateConfig() throws URISyntaxException {
		JspObject jspObj = baseContext.getJspObject();
		buildResourceBreadcrumbs();

		try {

			// This handler does not assert that the site is configured. HTML clients see the
			// current configuration, which may be null; other formats get only the post-only
			// marker.
			if (baseContext.getFormat() == Format.HTML) {
				WebAdaptorConfig webAdaptorConfig = SiteManager.getInstance()
						.getSystemManager().getWebAdaptorConfig();
				jspObj.setObject(webAdaptorConfig);

				// breadcrumbToggle is read after buildResourceBreadcrumbs may have flipped it.
				// When it is true, the HTML view also shows the post-only marker in place of the
				// configuration.
				if (breadcrumbToggle)
					jspObj.setObject(AdminMacros.postOnlyRequest());
			} else
				jspObj.setObject(AdminMacros.postOnlyRequest());

			jspObj.getBreadcrumbs().put(
					httpServletRequest.getContextPath() + stringTable[27],
					stringTable[26]);// breadcrumbs

			jspObj
					.getBreadcrumbs()
					.put(
							httpServletRequest.getContextPath() + stringTable[28] + stringTable[29],
							stringTable[30]);// breadcrumbs



			return buildResponse(null, new URI(updateConfigUrl), jspObj).build();

		} catch (Exception e) {
			jspObj.setObject(e);
			return buildErrorResponse(jspObj).build();
		}

	}

	@Path("/config/update")
	@POST
	public Response updateConfig(
			@FormParam("webAdaptorsConfig") String config)
			throws URISyntaxException {
		JspObject jspObj = baseContext.getJspObject();
		buildResourceBreadcrumbs();

		try {
			// The JSON text goes through sanitize before WebAdaptorConfig.fromJSONString parses
			// it; a parse failure falls into the catch below and renders as an error.
			config = sanitize(config);
			WebAdaptorConfig webAdaptorConfig = WebAdaptorConfig
			.fromJSONString(config);
			
			// No assertSiteConfigured call comes before this update, unlike the registration and
			// edit handlers.
			SiteManager.getInstance().getSystemManager().updateWebAdaptorConfig(webAdaptorConfig);
			jspObj.setObject(AdminMacros.createOperationSuccessObject());

			// HTML clients are redirected to stringTable[36]; other formats get the success object
			// under the config page URI.
			if (baseContext.getFormat() == Format.HTML)
				return Response.seeOther(new URI(stringTable[36])).build();
			else
				return buildResponse(null, new URI(configUrl), jspObj).build();

		} catch (Exception e) {
			jspObj.setObject(e);
			return buildErrorResponse(jspObj).build();
		}

	}
	
	
	@Path("/{id}/edit")
	@GET
	public Response getEditWebAdaptor(@PathParam("id") String id)
			throws URISyntaxException {
		JspObject jspObj = baseContext.getJspObject();
		buildResourceBreadcrumbs();
		try {
			// Only HTML loads the adaptor, so an unknown id is reported as not found for HTML
			// alone; other formats get the post-only marker whether or not the id exists.
			if (baseContext.getFormat() == Format.HTML) {
				WebAdaptor webAdaptor = SiteManager.getInstance()
						.getSystemManager().getWebAdaptor(id);
				if (webAdaptor == null)
					throw new ResourceNotFoundException();
				jspObj.setObject(webAdaptor);
				// breadcrumbs
				jspObj.getBreadcrumbs().put(
						httpServletRequest.getContextPath() + stringTable[22] + id, id);

				jspObj
						.getBreadcrumbs()
						.put(
								httpServletRequest.getContextPath() + stringTable[21] + id + "" + stringTable[19],
								stringTable[20]);// breadcrumbs

				// As in getUpdateConfig, a true breadcrumbToggle replaces the loaded adaptor with
				// the post-only marker.
				if (breadcrumbToggle)
					jspObj.setObject(AdminMacros.postOnlyRequest());
			} else
				jspObj.setObject(AdminMacros.postOnlyRequest());

			return buildResponse(new EntityTag(""), new URI(editUrl), jspObj)
					.build();

		} catch (Exception e) {
			jspObj.setObject(e);
			return buildErrorResponse(jspObj).build();
		}

	}

	@Path("/{id}/edit")
	@POST
	public Response editWebAdaptor(@PathParam("id") String id,
			@FormParam("machineName") String machineName,
			@FormParam("machineIP") String machineIP,
			@FormParam("description") String description,
			@FormParam("URL") String URL,
			@FormParam("httpPort") int httpPort,
			@FormParam("httpsPort") int httpsPort) throws URISyntaxException {
		JspObject jspObj = baseContext.getJspObject();
		try {
			SiteManager.getInstance().assertSiteConfigured();
			machineName = sanitize(machineName);
			machineIP = sanitize(machineIP);
			description = sanitize(description);
			URL = sanitize(URL);
			// The adaptor is built entirely from the path id and the submitted fields, not from
			// the stored record, so an absent port field is passed on as 0.
			WebAdaptor webAdaptor = new WebAdaptor(id, machineName, machineIP,
					description, URL, httpPort, httpsPort);
			SiteManager.getInstance().getSystemManager()
					.editWebAdaptor(webAdaptor, true);
			JSONObject obj = AdminMacros.createOperationSuccessObject();
			// The success object gets one extra entry, 15 under the key stringTable[4]. Only
			// non-HTML clients see it, because HTML clients are redirected.
			obj.put(stringTable[4], 15);
			jspObj.setObject(obj);
			if (baseContext.getFormat() == Format.HTML) {

				return Response.seeOther(new URI(stringTable[3])).build();
			} else
				return buildResponse(null, new URI(rootUrl), jspObj).build();

		} catch (Exception e) {
			jspObj.setObject(e);
			return buildErrorResponse(jspObj).build();
		}

	}

	@Path("/{id}/unregister")
	@GET
	public Response getUnregisterWebAdaptor(@PathParam("id") String id)
			throws URISyntaxException {
		JspObject jspObj = baseContext.getJspObject();
		buildResourceBreadcrumbs();
		try {

			jspObj.setObject(AdminMacros.postOnlyRequest());
			WebAdaptor webAdaptor = SiteManager.getInstance()
					.getSystemManager().getWebAdaptor(id);
			// An unknown id raises ResourceNotFoundException, which renders through
			// buildErrorResponse.
			if (webAdaptor == null)
				throw new ResourceNotFoundException();
			jspObj.setObject(webAdaptor);
			// breadcrumbs
			jspObj.getBreadcrumbs().put(
					httpServletRequest.getContextPath() + stringTable[38] + id, id);

			jspObj
					.getBreadcrumbs()
					.put(
							httpServletRequest.getContextPath() + stringTable[39] + id + "" + stringTable[37],
							stringTable[40]);// breadcrumbs

			return buildResponse(new EntityTag(""), new URI(unregisterUrl), jspObj).build();

		} catch (Exception e) {
			jspObj.setObject(e);
			return buildErrorResponse(jspObj).build();
		}

	}

	@Path("/{id}/unregister")
	@POST
	public Response unregisterWebAdaptor(@PathParam("id") String id)
			throws URISyntaxException {
		JspObject jspObj = baseContext.getJspObject();
		try {

			SiteManager.getInstance().assertSiteConfigured();
			// The id is passed on unchecked, so any not-found handling is left to
			// unregisterWebAdaptor.
			SiteManager.getInstance().getSystemManager().unregisterWebAdaptor(id);
			JSONObject obj = AdminMacros.createOperationSuccessObject();
			// As with editing, an extra numeric entry, here 10 under stringTable[18], reaches only
			// non-HTML clients.
			obj.put(stringTable[18], 10);
			jspObj.setObject(obj);
			if (baseContext.getFormat() == Format.HTML) {

				return Response.seeOther(new URI(stringTable[17])).build();
			} else
				return buildResponse(null, new URI(rootUrl), jspObj).build();

		} catch (Exception e) {
			jspObj.setObject(e);
			return buildErrorResponse(jspObj).build();
		}

	}

	/*
	 * for building individual resource breadcrumbs
	 */
	@Override
	public void buildResourceBreadcrumbs() {
		// The flag is read before the two breadcrumbs are added, and the flip is computed from
		// this snapshot.
		boolean toggle = breadcrumbToggle;

		// The two generic breadcrumbs are added on every call, ahead of any page-specific ones the
		// handlers add afterwards.
		baseContext
				.getJspObject()
				.getBreadcrumbs()
				.put(
						httpServletRequest.getContextPath() + stringTable[32],
						stringTable[33]);// breadcrumbs

		// resource breadcrumbs
		baseContext.getJspObject().getBreadcrumbs().put(
				httpServletRequest.getContextPath() + stringTable[34],
				stringTable[31]);

		// When SiteManager.toggleFlag is false, breadcrumbToggle is left unchanged. When it is
		// true, each call inverts it (false becomes true, then false on the next call), so its
		// value depends on how many requests across all instances ran this method.
		if (!SiteManager.toggleFlag)
			return;

		breadcrumbToggle = !toggle;
	}

	/**
	 * Filled once by the static block below and indexed by fixed positions throughout the class.
	 */
	private static final String[] stringTable;

	static {
		// literals are stored masked with a repeating five-character XOR key
		String[] encoded = {
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"" };
		// Character i of each entry is XORed with mask[i % 5], so the key repeats every five
		// characters; character 7 of an entry, for example, uses mask[2], which is 97.
		int[] mask = { 92, 65, 97, 33, 123 };
		String[] table = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			char[] data = encoded[index].toCharArray();
			// An empty entry has no characters, so the inner loop does nothing for it.
			for (int i = 0; i < data.length; i++) {
				data[i] ^= mask[i % 5];
			}
			// intern returns the JVM's canonical instance of the decoded string, so equal entries
			// share one String object.
			table[index] = new String(data).intern();
		}
		stringTable = table;
	}

}
