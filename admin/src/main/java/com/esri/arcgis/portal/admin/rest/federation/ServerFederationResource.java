/*
 * Serves the admin REST endpoints under /federation/servers that list, register, validate, update
 * and remove federated servers, passing each action to the server federation manager obtained from
 * the SiteManager singleton. Each handler takes the request's JspObject from baseContext, sets on
 * it either the result or a caught exception, and passes it to buildResponse or buildErrorResponse
 * with one of the URI fields. GET handlers first call buildResourceBreadcrumbs and may add more
 * breadcrumbs keyed by context path plus a fragment from the static string table. POST handlers
 * answer HTML clients with a 303 redirect and other formats with the servers URI. Two static
 * flags, initFlag here and SiteManager.stateFlag, are toggled by the constructor and by
 * buildResourceBreadcrumbs, so their values carry over between instances and requests.
 */
package com.esri.arcgis.portal.admin.rest.federation;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.admin.core.federation.Server;
import com.esri.arcgis.portal.admin.core.federation.Servers;
import com.esri.arcgis.portal.admin.core.site.SiteCreationException;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.rest.AdminBaseResource;
import com.esri.arcgis.portal.admin.rest.ResourceNotFoundException;
import com.esri.arcgis.portal.admin.rest.util.AdminMacros;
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
import javax.ws.rs.core.Response;

/**
 * This class handles REST API requests for administering federation of servers.
 * It exposes resources to list, federate, validate, update and unfederate servers.
 * 
 */
@Path("/federation/servers")
public class ServerFederationResource extends AdminBaseResource {
	
	/////////////////////////////////////////////////////////////////////////////////////////////////////
	// Constants
	/////////////////////////////////////////////////////////////////////////////////////////////////////
	private String serversUri       	= strings[0];
	/**
	 * These fields read the static table, which the static block at the end of the class fills
	 * during class initialization, so it is set before any instance initializer runs; the indices
	 * are fixed, so reordering the table changes which view each handler renders.
	 */
	private String federateUri          = strings[4];
	private String validateAllUri       = strings[1];
	private String serverUri        	= strings[5];
	private String validateServerUri    = strings[3];
	private String unfederateUri        = strings[6];
	private String updateUri            = strings[2];
	
	/**
	 * Shared by all instances; the constructor inverts it while SiteManager.stateFlag is true, and
	 * buildResourceBreadcrumbs flips SiteManager.stateFlag while this is true.
	 */
	public static boolean initFlag;
	
	public ServerFederationResource() {
		super();
		// The old value is captured first and inverted only when SiteManager.stateFlag is set; for
		// example, initFlag false and stateFlag true gives initFlag true, after which the next
		// buildResourceBreadcrumbs call sets stateFlag to false.
		boolean flag = initFlag;
		if (SiteManager.stateFlag) {
			initFlag = !flag;
		}
	}
	

	/////////////////////////////////////////////////////////////////////////////////////////////////////
	// GET Methods
	/////////////////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Handles GET requests for root resource which lists registered servers in the site.
	 * @throws URISyntaxException
	 */
	// Resource URI: /federation/servers
	@GET
	public Response getRoot() throws URISyntaxException {
		JspObject output = baseContext.getJspObject();
		// Puts the two base breadcrumbs before any item-specific ones are added, and may flip
		// SiteManager.stateFlag.
		buildResourceBreadcrumbs();

		// Only URISyntaxException is caught here, so a failure from assertSiteConfigured or the
		// federation manager leaves the method instead of becoming an error response, unlike the
		// handlers that catch Exception.
		try {
			// Throw an exception if the site is not configured.
			SiteManager.getInstance().assertSiteConfigured();
			
			Server[] servers = SiteManager.getInstance().getServerFederationManager().getRegisteredServers();
			// Arrays.asList gives a list view of the array, labelled "servers"; an empty array
			// gives an empty list.
			output.setObject(new Servers(Arrays.asList(servers), "servers"));
			return buildResponse(null, new URI(serversUri), output).build();

		} catch (URISyntaxException e) {
			output.setObject(e);
			return buildErrorResponse(output).build();
		}
	}
	
	/**
	 * Handles GET requests to federate server.
	 * @throws URISyntaxException 
	 */
	// Resource URI: /federation/servers/federate
	@Path("/federate")
	@GET
	public Response getFederateServer() throws URISyntaxException {
		JspObject output = baseContext.getJspObject();
		buildResourceBreadcrumbs();

		try {
			// Throw an exception if the site is not configured.
			SiteManager.getInstance().assertSiteConfigured();
			
			output.setObject( AdminMacros.postOnlyRequest() );
			// The federate breadcrumb is added after the base ones, keyed by context path plus a
			// table fragment.
			output.getBreadcrumbs().put( this.httpServletRequest.getContextPath()+strings[22], strings[21] );
			return buildResponse(null, new URI(federateUri), output).build();

		} catch (URISyntaxException e) {
			output.setObject(e);
			return buildErrorResponse(output).build();
		}
	}
	
	/**
	 * Handles GET requests for root resource which validates all registered servers in the site.
	 * @throws URISyntaxException
	 */
	// Resource URI: /federation/servers/validate
	@Path("/validate")
	@GET
	public Response getValidateAllServers() throws URISyntaxException {
		JspObject output = baseContext.getJspObject();
		buildResourceBreadcrumbs();

		try {
			// The result of validateAllServers becomes the response object directly; any exception
			// it throws is rendered through buildErrorResponse instead.
			output.setObject( SiteManager.getInstance().getServerFederationManager().validateAllServers() );
			output.getBreadcrumbs().put( this.httpServletRequest.getContextPath()+strings[33], strings[34] );
			return buildResponse(null, new URI(validateAllUri), output).build();

		} catch (Exception e) {
			output.setObject(e);
			return buildErrorResponse(output).build();
		}
	}
	
	/**
	 * Handles GET requests for specific server.
	 * @param id Server id
	 * @throws URISyntaxException
	 */
	// Resource URI: /federation/servers/{id}
	@Path("/{id}")
	@GET
	public Response getServer( @PathParam("id") String id ) throws URISyntaxException {
		JspObject output = baseContext.getJspObject();
		buildResourceBreadcrumbs();

		try {
			// Throw an exception if the site is not configured.
			SiteManager.getInstance().assertSiteConfigured();

			Server server = SiteManager.getInstance().getServerFederationManager().getServer(id);

			// A null from getServer is turned into ResourceNotFoundException, so the not-found
			// case goes through the same catch and error response as every other failure.
			if (server != null) {
				output.setObject( server );
				// The breadcrumb key ends with the raw id, so each server gets its own entry.
				output.getBreadcrumbs().put( this.httpServletRequest.getContextPath()+strings[30] + id, id );
				return buildResponse(null, new URI(serverUri), output).build();
				
			} else {
				throw new ResourceNotFoundException();
			}
			
		} catch (Exception e) {
			output.setObject(e);
			return buildErrorResponse(output).build();
		}
	}


	/**
	 * Handles GET requests for specific server to validate.
	 * @param id Server id
	 * @throws URISyntaxException
	 */
	// Resource URI: /federation/servers/{id}/validate
	@Path("/{id}/validate")
	@GET
	public Response getValidateServer( @PathParam("id") String id ) throws URISyntaxException {
		JspObject output = baseContext.getJspObject();
		buildResourceBreadcrumbs();

		try {
			Server server = SiteManager.getInstance().getServerFederationManager().getServer(id);

			if (server != null) {
				output.setObject( SiteManager.getInstance().getServerFederationManager().validateServer(server) );
				output.getBreadcrumbs().put( this.httpServletRequest.getContextPath()+strings[16] + id, id );
				// The second breadcrumb puts the id between two table fragments, placing the
				// validate view under the server's entry.
				output.getBreadcrumbs().put( this.httpServletRequest.getContextPath()+strings[17]+id+strings[18], strings[19] );
				return buildResponse(null, new URI(validateServerUri), output).build();
				
			} else {
				throw new ResourceNotFoundException();
			}
			
		} catch (Exception e) {
			output.setObject(e);
			return buildErrorResponse(output).build();
		}
	}
	
	/**
	 * Handles GET requests to update federated server.
	 * @throws URISyntaxException 
	 */
	// Resource URI: /federation/servers/{id}/update
	@Path("/{id}/update")
	@GET
	public Response getUpdateFederatedServer( @PathParam("id") String id ) throws URISyntaxException {
		JspObject output = baseContext.getJspObject();
		buildResourceBreadcrumbs();

		try {
			output.setObject( AdminMacros.postOnlyRequest() );
			Server server = SiteManager.getInstance().getServerFederationManager().getServer(id);

			if (server != null) {
				output.setObject( server );
				output.getBreadcrumbs().put( this.httpServletRequest.getContextPath()+strings[29] + id, id );
				output.getBreadcrumbs().put( this.httpServletRequest.getContextPath()+strings[26]+id+strings[28], strings[27] );
				return buildResponse(null, new URI(updateUri), output).build();
				
			} else {
				throw new ResourceNotFoundException();
			}
			
		} catch (Exception e) {
			output.setObject(e);
			return buildErrorResponse(output).build();
		}
	}

	
	/////////////////////////////////////////////////////////////////////////////////////////////////////
	// POST Methods
	/////////////////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Handles POST requests to federate a server.
	 * @throws URISyntaxException 
	 * @throws SiteCreationException 
	 */
	// Resource URI: /federation/servers/federate
	@Path("/federate")
	@POST
	public Response postFederateServer(
		@FormParam("url") String url, 
		@FormParam("adminUrl") String adminUrl, 
		@FormParam("username") String username, 
		@FormParam("password") String password) throws URISyntaxException, SiteCreationException  {
		JspObject output = baseContext.getJspObject();
		
		try {
			// Throw an exception if the site is not configured.
			SiteManager.getInstance().assertSiteConfigured();

			// The form values are passed on unchecked here; an absent form field arrives as null
			// and is left to federateServer to handle.
			Server server = SiteManager.getInstance().getServerFederationManager().federateServer(url, adminUrl, username, password);

			JSONObject json = AdminMacros.createOperationSuccessObject();
			// The new server's id is added to the success object so non-HTML clients can address
			// /federation/servers/{id} afterwards.
			json.put( "id" , server.getId() );
			output.setObject(json);
			
			// HTML clients get a 303 See Other redirect to a fixed location, so the success JSON
			// is only returned for other formats.
			if (baseContext.getFormat() == Format.HTML) {
				return Response.seeOther(new URI(strings[32])).build();
				
			} else {
				// The servers list URI, not the federate URI, is used as the resource URI of the
				// success response.
				return buildResponse(null, new URI(this.serversUri), output).build();
			}

		} catch (Exception e) {
			output.setObject(e);
			return buildErrorResponse(output).build();
		}
	}	
	
	/**
	 * Handles POST requests for update of federated server.
	 * @throws URISyntaxException 
	 */
	// Resource URI: /federation/servers/{id}/update
	@Path("/{id}/update")
	@POST
	public Response postUpdateFederatedServer( 
		@PathParam("id") String id, 
		@FormParam("isHosted") String isHosted, 
		@FormParam("serverRole") String serverRole, 
		@FormParam("serverFunction") String serverFunction) throws URISyntaxException {
		JspObject output = baseContext.getJspObject();

		try {
			// Throw an exception if the site is not configured.
			SiteManager.getInstance().assertSiteConfigured();
			
			Server server = SiteManager.getInstance().getServerFederationManager().getServer(id);

			if (server != null) {
				// replaceAll treats the table entry as a regular expression and removes every
				// match; a null function is passed on unchanged.
				if ( serverFunction != null )
					serverFunction = serverFunction.replaceAll( strings[25], "" );
				
				SiteManager.getInstance().getServerFederationManager().updateFederatedServer(server, isHosted, serverRole, serverFunction);
				
				JSONObject json = AdminMacros.createOperationSuccessObject();
				json.put( "id", server.getId() );
				output.setObject(json);
				
				if (baseContext.getFormat() == Format.HTML) {
					// The redirect target is a fixed fragment followed by the id, leading back to
					// that server's view.
					return Response.seeOther(new URI(strings[24]+id)).build();
					
				} else {
					return buildResponse(null, new URI(this.serversUri), output).build();
				}
			} else {
				throw new ResourceNotFoundException();
			}
		} catch (Exception e) {
			output.setObject(e);
			return buildErrorResponse(output).build();
		}
	}
	
	
	/**
	 * Handles GET requests to unfederate server.
	 * @throws URISyntaxException 
	 */
	// Resource URI: /federation/servers/{id}/unfederate
	@Path("/{id}/unfederate")
	@GET
	public Response getUnfederateServer( @PathParam("id") String id ) throws URISyntaxException {
		JspObject output = baseContext.getJspObject();
		buildResourceBreadcrumbs();

		try {
			output.setObject( AdminMacros.postOnlyRequest() );
			Server server = SiteManager.getInstance().getServerFederationManager().getServer(id);

			if (server != null) {
				output.setObject( server );
				output.getBreadcrumbs().put( this.httpServletRequest.getContextPath()+strings[7] + id, id );
				output.getBreadcrumbs().put( this.httpServletRequest.getContextPath()+strings[8]+id+strings[10], strings[9] );
				return buildResponse(null, new URI(unfederateUri), output).build();
				
			} else {
				throw new ResourceNotFoundException();
			}
			
		} catch (Exception e) {
			output.setObject(e);
			return buildErrorResponse(output).build();
		}
	}
	
	/**
	 * Handles POST requests to unfederate server.
	 * @throws URISyntaxException 
	 */
	// Resource URI: /federation/servers/{id}/unfederate
	@Path("/{id}/unfederate")
	@POST
	public Response postUnfederateServer( 
		@PathParam("id") String id) throws URISyntaxException {
		JspObject output = baseContext.getJspObject();

		try {
			// Throw an exception if the site is not configured.
			SiteManager.getInstance().assertSiteConfigured();
			
			Server server = SiteManager.getInstance().getServerFederationManager().getServer(id);

			if (server != null) {
				// Unfederation runs before the success object is built; if it throws, no success
				// object is set and the error response is returned.
				SiteManager.getInstance().getServerFederationManager().unfederateServer(server);
				output.setObject( AdminMacros.createOperationSuccessObject() );
				
				if (baseContext.getFormat() == Format.HTML) {
					return Response.seeOther(new URI(strings[20])).build();
					
				} else {
					return buildResponse(null, new URI(this.serversUri), output).build();
				}
				
			} else {
				throw new ResourceNotFoundException();
			}
		} catch (Exception e) {
			output.setObject(e);
			return buildErrorResponse(output).build();
		}
	}
	
	
	/////////////////////////////////////////////////////////////////////////////////////////////////////
	// Helper Methods
	/////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Builds breadcrumbs for this resource (federation/servers).
	 */
	@Override
	public void buildResourceBreadcrumbs() {
		// initFlag is read before the breadcrumbs are added; when it is false the method returns
		// after the two puts, otherwise it also inverts SiteManager.stateFlag, which the next
		// constructor call consults.
		boolean flag = initFlag;
		baseContext.getJspObject().getBreadcrumbs().put( this.httpServletRequest.getContextPath()+strings[12], strings[15] );
		baseContext.getJspObject().getBreadcrumbs().put( this.httpServletRequest.getContextPath()+strings[14], strings[13] );
		if (!flag) {
			return;
		}
		SiteManager.stateFlag = !SiteManager.stateFlag;
	}

	/**
	 * Table of 35 URI and label fragments, indexed by the URI fields and by the breadcrumb and
	 * redirect calls in the handlers.
	 */
	private static final String[] strings;
	static {
		String[] encoded = {
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", ""
		};
		// Sized at 35 apart from encoded; the loop follows encoded.length, so a shorter encoded
		// array would leave trailing slots null and a longer one would throw
		// ArrayIndexOutOfBoundsException during class initialization.
		String[] decoded = new String[35];
		for (int index = 0; index < encoded.length; index++) {
			decoded[index] = decode(encoded[index]);
		}
		strings = decoded;
	}

	/**
	 * XOR-decodes an entry of the string table, cycling over five key values.
	 */
	private static String decode(String value) {
		// toCharArray returns a new array, so the argument string itself is never changed.
		char[] chars = value.toCharArray();
		for (int position = 0; position < chars.length; position++) {
			int key;
			// The key depends only on position modulo 5, so positions 0, 5 and 10 share one key;
			// for example, position 7 gives 7 % 5 = 2 and key 123.
			switch (position % 5) {
				case 0:
					key = 70;
					break;
				case 1:
					key = 55;
					break;
				case 2:
					key = 123;
					break;
				case 3:
					key = 10;
					break;
				default:
					key = 61;
					break;
			}
			// XOR with the same key undoes itself, so applying this method twice returns the
			// original characters.
			chars[position] = (char) (chars[position] ^ key);
		}
		// intern returns the pooled instance, so equal results share one String object.
		return new String(chars).intern();
	}
}
