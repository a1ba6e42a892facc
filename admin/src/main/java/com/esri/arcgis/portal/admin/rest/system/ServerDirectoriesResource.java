/*
 * Serves the /system/directories admin endpoints that list, show, register and edit server
 * directories through the site manager's system manager. Each handler takes the request's
 * JspObject from baseContext and stores a model object in it: directory data, a post-only marker,
 * a status object or a caught exception. It then builds either a normal response naming a view URI
 * or an error response. Registration and editing sanitize their form fields; on success they
 * redirect HTML clients or return the status in the requested format, and registration also asks
 * Tomcat to stop asynchronously. Paths, view URIs and breadcrumb labels come from stringTable,
 * which the static initializer fills once per class load.
 */
package com.esri.arcgis.portal.admin.rest.system;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.admin.core.site.SiteCreationException;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.system.ServerDirectory;
import com.esri.arcgis.portal.admin.core.system.ServerDirectoryInfos;
import com.esri.arcgis.portal.admin.core.system.ServerDirectoryType;
import com.esri.arcgis.portal.admin.rest.AdminBaseResource;
import com.esri.arcgis.portal.admin.rest.ResourceNotFoundException;
import com.esri.arcgis.portal.admin.rest.util.AdminMacros;
import com.esri.arcgis.portal.util.TomcatController;
import com.esri.commons.web.rest.Format;
import com.esri.commons.web.rest.JspObject;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;

import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Response;

@Path("/system/directories")
public class ServerDirectoriesResource extends AdminBaseResource {
	/**
	 * These instance fields read stringTable, which the static initializer has filled before any
	 * instance exists, so their place above the static block does not matter.
	 */
	private String rootUri = stringTable[15];
	private String registerUri = stringTable[14];
	private String directoryUri = stringTable[13];
	private String editUri = stringTable[16];
	
	/**
	 * Lists every registered directory; only URISyntaxException is caught here, so a failure in
	 * assertSiteConfigured or the system manager propagates out of the method instead of becoming
	 * an error response.
	 */
	@GET
	public Response getRoot()  throws URISyntaxException {
		final JspObject jspObject = baseContext.getJspObject();
		buildResourceBreadcrumbs();
		try {
			SiteManager.getInstance().assertSiteConfigured();
			// The directory array is wrapped as a list and labelled "directories" for rendering.
			ServerDirectoryInfos directories = new ServerDirectoryInfos(Arrays.asList(SiteManager.getInstance().getSystemManager().getAllServerDirectories()), "directories");
			jspObject.setObject(directories);
			return buildResponse(null, new URI(rootUri), jspObject).build();
		} catch (URISyntaxException e) {
			jspObject.setObject(e);
		}
		return buildErrorResponse(jspObject).build();
	}

	/**
	 * Answers GET on the register path with a post-only marker rather than performing a
	 * registration, and adds one breadcrumb after the shared ones.
	 */
	@Path("/register")
	@GET
	public Response getRegisterDirectory() throws URISyntaxException {
		final JspObject jspObject = baseContext.getJspObject();
		buildResourceBreadcrumbs();
		try {
			SiteManager.getInstance().assertSiteConfigured();
			jspObject.setObject(AdminMacros.postOnlyRequest());
			jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath()+stringTable[10]+stringTable[11], stringTable[12]);
			return buildResponse(new EntityTag(""), new URI(registerUri), jspObject).build();
		} catch (URISyntaxException e) {
			jspObject.setObject(e);
		}
		return buildErrorResponse(jspObject).build();
	}
	
	/**
	 * Registers a new directory from form fields; any exception is caught and rendered as an error
	 * response, including an unknown or null type name rejected by ServerDirectoryType.valueOf.
	 */
	@Path("/register")
	@POST
	public Response registerDirectory(@FormParam("name") String name,
									  @FormParam("physicalPath") String physicalPath,
									  @FormParam("directoryType") String directoryTypeStr,
								   	  @FormParam("description") String description) throws URISyntaxException, SiteCreationException {
		final JspObject jspObject = baseContext.getJspObject();
		try {
			SiteManager.getInstance().assertSiteConfigured();
			name = sanitize(name);
			physicalPath = sanitize(physicalPath);
			directoryTypeStr = sanitize(directoryTypeStr);
			description = sanitize(description);
			// valueOf needs the exact, case-sensitive enum constant name after sanitizing, so a
			// mismatch fails here before anything is registered.
			ServerDirectory serverDirectory = new ServerDirectory(name, physicalPath, ServerDirectoryType.valueOf(directoryTypeStr));
			serverDirectory.setDescription(description);
			SiteManager.getInstance().getSystemManager().registerServerDirectory(serverDirectory);
			// Reached only after registerServerDirectory returns normally, so a registration that
			// throws never triggers the stop request.
			new TomcatController().stopServerAynchronously(10000L);
			JSONObject status = AdminMacros.createOperationSuccessObject();
			// The status carries the number 10 under a table key alongside the success fields.
			status.put(stringTable[1], 10);
			jspObject.setObject(status);
			// HTML clients get a 303 See Other redirect to a fixed table URI, so the status object
			// is rendered only for other formats.
			if(baseContext.getFormat() == Format.HTML)
				return Response.seeOther(new URI(stringTable[0])).build();
			return buildResponse(null, new URI(rootUri), jspObject).build();
		} catch (Exception e) {
			jspObject.setObject(e);
		}
		return buildErrorResponse(jspObject).build();
	}
	
	/**
	 * Shows one directory by its path name; an unmatched name becomes ResourceNotFoundException,
	 * which the catch turns into an error response like any other failure.
	 */
	@Path("/{name}")
	@GET
	public Response getDirectory(@PathParam("name") String name) throws URISyntaxException {
		final JspObject jspObject = baseContext.getJspObject();
		buildResourceBreadcrumbs();
		try {
			SiteManager.getInstance().assertSiteConfigured();
			ServerDirectory serverDirectory = SiteManager.getInstance().getSystemManager().getServerDirectory(name);
			if (serverDirectory == null) 
				throw new ResourceNotFoundException();
			jspObject.setObject(serverDirectory);
			// The breadcrumb key joins the context path, a table prefix and the raw name, and its
			// label is the name itself.
			jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath()+stringTable[8]+name, name);
			return buildResponse(null, new URI(directoryUri), jspObject).build();
		} catch (Exception e) {
			jspObject.setObject(e);
		}		
		return buildErrorResponse(jspObject).build();
	}
	
	/**
	 * Answers GET on the edit path without calling assertSiteConfigured; the post-only marker set
	 * first is always overwritten, either by the directory or by a caught exception.
	 */
	@Path("/{name}/edit")
	@GET
	public Response getEditDirectory(@PathParam("name") String name) throws URISyntaxException {
		final JspObject jspObject = baseContext.getJspObject();
		buildResourceBreadcrumbs();
		try {
			jspObject.setObject(AdminMacros.postOnlyRequest());
			ServerDirectory serverDirectory = SiteManager.getInstance().getSystemManager().getServerDirectory(name);	
			if (serverDirectory == null) 
				throw new ResourceNotFoundException();
			jspObject.setObject(serverDirectory);
			jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath()+stringTable[5]+name, name);
			// Adds a second breadcrumb for the edit page, built from a table prefix, the name and
			// a table suffix.
			jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath()+stringTable[3]+name+""+stringTable[4], stringTable[2]);
			return buildResponse(new EntityTag(""), new URI(editUri), jspObject).build();
		} catch (Exception e) {
			jspObject.setObject(e);
		}		
		return buildErrorResponse(jspObject).build();
	}
	
	/**
	 * Updates an existing directory; the name comes from the URL and is looked up without
	 * sanitizing, while the form fields are sanitized.
	 */
	@Path("/{name}/edit")
	@POST
	public Response editDirectory(@PathParam("name") String name,
								  @FormParam("physicalPath") String physicalPath,
								  @FormParam("description") String description) throws URISyntaxException {
		final JspObject jspObject = baseContext.getJspObject();
		try {
			SiteManager.getInstance().assertSiteConfigured();
			physicalPath = sanitize(physicalPath);
			description = sanitize(description);
			ServerDirectory serverDirectory = SiteManager.getInstance().getSystemManager().getServerDirectory(name);	
			if (serverDirectory == null) 
				throw new ResourceNotFoundException();
			// The path is overwritten with whatever was submitted, but the description changes
			// only for a non-null, non-empty value, so a blank description keeps the old one.
			serverDirectory.setDirectoryPath(physicalPath);
			if(description != null && !description.isEmpty())
				serverDirectory.setDescription(description);
			// The fetched object is modified first and then handed to editDirectory to apply the
			// update.
			SiteManager.getInstance().getSystemManager().editDirectory(serverDirectory);
			JSONObject status = AdminMacros.createOperationSuccessObject();
			status.put(stringTable[7], 10);
			jspObject.setObject(status);
			if(baseContext.getFormat() == Format.HTML)
				return Response.seeOther(new URI(stringTable[6])).build();
			return buildResponse(null, new URI(rootUri), jspObject).build();
		} catch (Exception e) {
			jspObject.setObject(e);
		}		
		return buildErrorResponse(jspObject).build();
	}

	/**
	 * Adds the two shared breadcrumbs, each keyed by the context path plus a table suffix;
	 * handlers call it before adding their page-specific entries.
	 */
	@Override
	public void buildResourceBreadcrumbs() {
		baseContext.getJspObject().getBreadcrumbs().put(httpServletRequest.getContextPath()+stringTable[18], stringTable[17]);
		baseContext.getJspObject().getBreadcrumbs().put(httpServletRequest.getContextPath()+stringTable[20], stringTable[19]);
	}
	
	
	/**
	 * Holds the 21 decoded strings; it is assigned once, after the last slot is filled.
	 */
	private static final String[] stringTable;

	// Decodes the XOR-masked strings into the string table.
	static {
		// target always refers to this same array, and i names the slot that the next decoded
		// string goes into.
		String[] strings = new String[21];
		String[] target = strings;
		int i = 0;
		String key = "";
		// j selects the branch run after each decode: starting at -1 sends the first result
		// through the default branch into slot 0, then branch k stores slot k+1 and sets j to k+1,
		// up to branch 19, which stores slot 20.
		int j = -1;

		decode: while (true) {
			int step = j;
			char[] rawChars = key.toCharArray();
			int rawLength = rawChars.length;
			int offset = 0;
			int limit = rawLength;
			char[] decodedChars = rawChars;
			// A one-character key starts in decoding mode at once; longer keys first pass the
			// limit check, which then switches to decoding one character per pass.
			boolean checkDone = rawLength != 1;

			while (true) {
				if (!checkDone) {
					char[] buffer = decodedChars;
					int position = offset;
					while (true) {
						char rawChar = buffer[position];
						int mask;
						// The mask cycles through five fixed values by character position; for
						// example, offset 7 gives 7 % 5 = 2 and mask 118, and offset 10 gives mask
						// 94 again.
						switch (offset % 5) {
						case 0:
							mask = 94;
							break;
						case 1:
							mask = 115;
							break;
						case 2:
							mask = 118;
							break;
						case 3:
							mask = 57;
							break;
						default:
							mask = 82;
							break;
						}
						// XOR replaces the character in place in the array taken from the key.
						buffer[position] = (char) (rawChar ^ mask);
						offset++;
						if (limit != 0)
							break;
						buffer = decodedChars;
						position = limit;
					}
					checkDone = true;
					continue;
				}

				// When offset reaches the length, the result is interned and stored, and the
				// switch loads the next key and slot and restarts the outer loop.
				if (limit <= offset) {
					String decoded = new String(decodedChars).intern();
					switch (step) {
						case 0:
							target[i] = decoded;
							target = strings;
							i = 2;
							key = "";
							j = 1;
							continue decode;
						case 1:
							target[i] = decoded;
							target = strings;
							i = 3;
							key = "";
							j = 2;
							continue decode;
						case 2:
							target[i] = decoded;
							target = strings;
							i = 4;
							key = "";
							j = 3;
							continue decode;
						case 3:
							target[i] = decoded;
							target = strings;
							i = 5;
							key = "";
							j = 4;
							continue decode;
						case 4:
							target[i] = decoded;
							target = strings;
							i = 6;
							key = "";
							j = 5;
							continue decode;
						case 5:
							target[i] = decoded;
							target = strings;
							i = 7;
							key = "";
							j = 6;
							continue decode;
						case 6:
							target[i] = decoded;
							target = strings;
							i = 8;
							key = "";
							j = 7;
							continue decode;
						case 7:
							target[i] = decoded;
							target = strings;
							i = 9;
							key = "";
							j = 8;
							continue decode;
						case 8:
							target[i] = decoded;
							target = strings;
							i = 10;
							key = "";
							j = 9;
							continue decode;
						case 9:
							target[i] = decoded;
							target = strings;
							i = 11;
							key = "";
							j = 10;
							continue decode;
						case 10:
							target[i] = decoded;
							target = strings;
							i = 12;
							key = "";
							j = 11;
							continue decode;
						case 11:
							target[i] = decoded;
							target = strings;
							i = 13;
							key = "";
							j = 12;
							continue decode;
						case 12:
							target[i] = decoded;
							target = strings;
							i = 14;
							key = "";
							j = 13;
							continue decode;
						case 13:
							target[i] = decoded;
							target = strings;
							i = 15;
							key = "";
							j = 14;
							continue decode;
						case 14:
							target[i] = decoded;
							target = strings;
							i = 16;
							key = "";
							j = 15;
							continue decode;
						case 15:
							target[i] = decoded;
							target = strings;
							i = 17;
							key = "";
							j = 16;
							continue decode;
						case 16:
							target[i] = decoded;
							target = strings;
							i = 18;
							key = "";
							j = 17;
							continue decode;
						case 17:
							target[i] = decoded;
							target = strings;
							i = 19;
							key = "";
							j = 18;
							continue decode;
						case 18:
							target[i] = decoded;
							target = strings;
							i = 20;
							key = "";
							j = 19;
							continue decode;
						case 19:
							target[i] = decoded;
							// The full array is published to stringTable only after the last slot
							// is written.
							stringTable = strings;
							break decode;
						default:
							target[i] = decoded;
							target = strings;
							i = 1;
							key = "";
							j = 0;
							continue decode;
					}
				}
				// Characters remain, so the next pass decodes one more.
				checkDone = false;
			}
		}
	}

}
