/*
 * Keeps the federation state in two collections of the file config store, keyed by the same
 * generated server id: servers holds each Server's JSON, and server-credentials holds the username
 * and encrypted password. Every remote call goes through the ServerClient and, after federation,
 * uses a token made from the stored credentials by the private generateToken. The methods that
 * change state are synchronized on this manager, so federation, updates and unfederation run one
 * at a time, while reads and validations do not wait for them.
 */
package com.esri.arcgis.portal.admin.core.federation;

import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathLocator;
import com.esri.arcgis.portal.admin.core.AccessInfo;
import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.client.ServerClient;
import com.esri.arcgis.portal.admin.core.store.FileConfigStore;
import com.esri.arcgis.portal.admin.rest.util.KeyUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Federates ArcGIS Servers with the portal. A server is federated by generating a token on its admin URL, checking
 * that it answers on its URL and changing its role to federated; it is then kept, with an id, in the configuration
 * store's servers collection, and its credentials (password encrypted) in server-credentials, so that each later
 * operation can generate a fresh token.
 */
public class ServerFederationManager {
	public static final String SERVERS = "servers";
	public static final String CREDENTIALS = "server-credentials";
	public static final String STATUS = "status";
	public static final String MESSAGES = "messages";

	private final FileConfigStore configStore;
	private final ServerClient serverClient = new ServerClient();
	private final Logger logger = LoggerFactory.getPortalAdminLogger(PathLocator.getDefaultLogHomeDir(), PathLocator.getEtcDir(false), PathLocator.getDefaultStatsDir());

	public ServerFederationManager(FileConfigStore configStore) {
		this.configStore = configStore;
	}

	public Server[] getRegisteredServers() {
		List<Server> servers = new ArrayList<Server>();
		for (String text : configStore.getEntries(SERVERS)) {
			servers.add(new Server(text));
		}
		return servers.toArray(new Server[servers.size()]);
	}

	/** The server with the id, or null. */
	public Server getServer(String id) {
		String text = configStore.getEntry(SERVERS, id);
		return text == null ? null : new Server(text);
	}

	public synchronized Server federateServer(String url, String adminUrl, String username, String password) throws Exception {
		url = trimUrl(url);
		// A blank admin URL falls back to the server URL; both lose surrounding spaces and
		// trailing slashes, so a URL ending in "/arcgis/" and one ending in "/arcgis" count as the
		// same server below.
		adminUrl = adminUrl == null || adminUrl.trim().isEmpty() ? url : trimUrl(adminUrl);
		if (url.isEmpty() || username == null || username.isEmpty() || password == null || password.isEmpty())
			throw new PortalException("The server URL, username and password are required to federate a server.");
		// Refuses a server whose URL or admin URL matches, ignoring case, the URL or admin URL of
		// one already stored.
		for (Server server : getRegisteredServers()) {
			if (url.equalsIgnoreCase(server.getUrl()) || adminUrl.equalsIgnoreCase(server.getAdminUrl()))
				throw new PortalException("The server " + url + " is already federated with the portal (id " + server.getId() + ").");
		}
		// The order matters: the token call checks the credentials, the rest info call checks that
		// the public URL answers, and only then is the role changed on the server; a failure in
		// any of them throws before anything is stored.
		AccessInfo accessInfo = serverClient.generateToken(adminUrl, username, password);
		serverClient.getServerRestInfo(url);
		serverClient.changeServerRole(ServerRole.FEDERATED_SERVER, null, adminUrl, accessInfo);
		URL parsed = new URL(url);
		// The name is the host, plus ":port" only when the URL names a port (getPort gives -1
		// otherwise); a URL with port 6443 gives host:6443.
		Server server = new Server(UUID.randomUUID().toString(), parsed.getHost() + (parsed.getPort() < 0 ? "" : ":" + parsed.getPort()), url, adminUrl);
		JSONObject credentials = new JSONObject();
		credentials.put("username", username);
		credentials.put("password", KeyUtil.encryptKey(password, false));
		// Credentials are written before the server entry, so any server listed in servers already
		// has the credentials that generateToken reads.
		configStore.putEntry(CREDENTIALS, server.getId(), credentials);
		configStore.putEntry(SERVERS, server.getId(), server);
		logger.log(Level.INFO, CommonLogCode.NO_CODE, "Server " + url + " federated with id " + server.getId() + ".");
		return server;
	}

	/** Checks each server; answers {"status":"success"|"error","servers":[each server's status]}. */
	public JSONObject validateAllServers() {
		JSONArray statuses = new JSONArray();
		boolean valid = true;
		for (Server server : getRegisteredServers()) {
			JSONObject status = validateServer(server);
			// One failing server marks the whole result as error; with no servers registered, the
			// result is success.
			valid &= "success".equals(status.getString(STATUS));
			statuses.put(status);
		}
		JSONObject result = new JSONObject();
		result.put(STATUS, valid ? "success" : "error");
		result.put(SERVERS, statuses);
		return result;
	}

	/** Generates a fresh token on the server and checks that it answers: {"id","url","status","messages"}. */
	public JSONObject validateServer(Server server) {
		JSONObject status = new JSONObject();
		status.put("id", server.getId());
		status.put("url", server.getUrl());
		JSONArray messages = new JSONArray();
		try {
			generateToken(server);
			serverClient.getServerRestInfo(server.getUrl());
			status.put(STATUS, "success");
		} catch (Exception e) {
			status.put(STATUS, "error");
			// String.valueOf turns an exception without a message into the text "null".
			messages.put(String.valueOf(e.getLocalizedMessage()));
		}
		status.put(MESSAGES, messages);
		return status;
	}

	/** Changes the server's role and function there, then stores them with its hosted flag (each kept when null). */
	public synchronized void updateFederatedServer(Server server, String isHosted, String serverRole, String serverFunction) throws Exception {
		// A blank role keeps the stored one; otherwise it is upper-cased, so "hosting_server"
		// gives HOSTING_SERVER, and a name that is no ServerRole makes valueOf throw before
		// anything changes.
		ServerRole role = serverRole == null || serverRole.trim().isEmpty() ? server.getServerRole() : ServerRole.valueOf(serverRole.trim().toUpperCase());
		// A blank flag keeps the stored one; any text other than "true" (ignoring case) reads as
		// false.
		boolean hosted = isHosted == null || isHosted.trim().isEmpty() ? server.isHosted() : Boolean.parseBoolean(isHosted.trim());
		// Only one server may be hosting: turning the flag on fails if another stored server
		// already has it.
		if (hosted) {
			for (Server other : getRegisteredServers()) {
				if (other.isHosted() && !other.getId().equals(server.getId()))
					throw new PortalException("The server " + other.getUrl() + " is already the hosting server of the portal.");
			}
		}
		// A null function keeps the stored one, while an empty string clears it; an empty function
		// is sent to the server as null.
		String function = serverFunction == null ? server.getServerFunction() : serverFunction;
		// The server is changed first; if that call throws, neither the given Server nor the store
		// is updated.
		serverClient.changeServerRole(role, function.isEmpty() ? null : function, server.getAdminUrl(), generateToken(server));
		server.setServerRole(role);
		server.setHosted(hosted);
		server.setServerFunction(function);
		configStore.putEntry(SERVERS, server.getId(), server);
	}

	/** Gives the server back its stand-alone role (if it can be reached) and forgets it. */
	public synchronized void unfederateServer(Server server) {
		try {
			// A server that cannot be reached or refuses the change is only logged, so it is still
			// removed from the portal below.
			serverClient.changeServerRole(ServerRole.STANDALONE, null, server.getAdminUrl(), generateToken(server));
		} catch (Exception e) {
			logger.log(Level.WARNING, CommonLogCode.NO_CODE, "Unable to make the server " + server.getUrl() + " stand-alone again: " + e.getLocalizedMessage());
		}
		configStore.removeEntry(SERVERS, server.getId());
		configStore.removeEntry(CREDENTIALS, server.getId());
		logger.log(Level.INFO, CommonLogCode.NO_CODE, "Server " + server.getUrl() + " unfederated.");
	}

	/**
	 * Reads the stored username and encrypted password, decrypts the password with KeyUtil and
	 * asks the admin URL for a new token; a server without stored credentials gives a
	 * PortalException.
	 */
	private AccessInfo generateToken(Server server) throws Exception {
		String text = configStore.getEntry(CREDENTIALS, server.getId());
		if (text == null)
			throw new PortalException("No credentials are stored for the server " + server.getUrl() + ".");
		JSONObject credentials = new JSONObject(text);
		return serverClient.generateToken(server.getAdminUrl(), credentials.getString("username"), KeyUtil.decryptKey(credentials.getString("password")));
	}

	/**
	 * Null becomes the empty string, and every trailing slash is cut: " h/arcgis// " becomes
	 * "h/arcgis".
	 */
	private static String trimUrl(String url) {
		url = url == null ? "" : url.trim();
		while (url.endsWith("/"))
			url = url.substring(0, url.length() - 1);
		return url;
	}
}
