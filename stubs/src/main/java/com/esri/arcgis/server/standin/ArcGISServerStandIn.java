// Stand-in for an ArcGIS Server: the calls the portal's federation makes (token, info, server role).
package com.esri.arcgis.server.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A small ArcGIS Server on the JDK's HTTP server, under the context {@code /arcgis}. It knows one user and
 * password, issues tokens for them at {@code admin/generateToken} (bound to the referer named there and valid for the
 * asked expiration in minutes), reports its {@code rest/info}, and keeps the role that
 * {@code admin/security/config/changeServerRole} sets (also read back at {@code admin/security/config}). Admin calls
 * need a token it issued, sent with the same Referer header. Errors come as ArcGIS Server answers them: HTTP 200
 * with {@code {"error":{...}}} (token, REST) or {@code {"status":"error","messages":[..],"code":..}} (admin).
 * <p>
 * Run: {@code java -cp stubs/target/classes:<org.json jar> com.esri.arcgis.server.standin.ArcGISServerStandIn <port> <user> <password>}
 * (port 0: a free one); the server's URL is then {@code http://<host>:<port>/arcgis}.
 */
public class ArcGISServerStandIn {

    /** The roles ArcGIS Server accepts; it starts stand-alone. */
    public static final List<String> ROLES = Arrays.asList("STANDALONE", "FEDERATED_SERVER", "FEDERATED_SERVER_WITH_RESTRICTED_PUBLISHING");

    private final String user;
    private final String password;
    private final HttpServer server;
    private final Map<String, String[]> tokens = new ConcurrentHashMap<String, String[]>();
    /**
     * The role lives only in memory and goes back to STANDALONE when the process restarts, whereas
     * ArcGIS Server keeps its role in its configuration store.
     */
    private volatile String serverRole = "STANDALONE";
    private volatile String serverFunction = "";

    public ArcGISServerStandIn(int port, String user, String password) throws IOException {
        this.user = user;
        this.password = password;
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/arcgis/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("Usage: ArcGISServerStandIn <port> <user> <password>");
            System.exit(2);
        }
        ArcGISServerStandIn standIn = new ArcGISServerStandIn(Integer.parseInt(args[0]), args[1], args[2]);
        standIn.start();
        System.out.println("ArcGIS Server stand-in at http://localhost:" + standIn.getPort() + "/arcgis (user " + args[1] + ")");
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getServerRole() {
        return serverRole;
    }

    public String getServerFunction() {
        return serverFunction;
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject answer;
        int status = 200;
        try {
            Map<String, String> params = readParameters(exchange);
            String path = exchange.getRequestURI().getPath().substring("/arcgis/".length());
            while (path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            String referer = exchange.getRequestHeaders().getFirst("Referer");
            if (path.equals("admin/generateToken") || path.equals("tokens/generateToken")) {
                answer = generateToken(params);
            } else if (path.equals("rest/info")) {
                // A fixed version is answered for every request, unlike ArcGIS Server, which
                // reports the release it actually runs.
                answer = new JSONObject().put("currentVersion", 10.91).put("fullVersion", "10.9.1")
                        .put("authInfo", new JSONObject().put("isTokenBasedSecurity", true).put("tokenServicesUrl", "http://"
                                + exchange.getRequestHeaders().getFirst("Host") + "/arcgis/admin/generateToken"));
            } else if (path.equals("admin/security/config/changeServerRole")) {
                answer = checkToken(params, referer);
                if (answer == null) {
                    answer = changeServerRole(params);
                }
            } else if (path.equals("admin/security/config")) {
                answer = checkToken(params, referer);
                if (answer == null) {
                    answer = new JSONObject().put("serverRole", serverRole).put("serverFunction", serverFunction);
                }
            } else {
                status = 404;
                answer = restError(404, "Resource not found.", path);
            }
        } catch (RuntimeException e) {
            status = 500;
            answer = adminError(500, String.valueOf(e.getMessage()));
        }
        // The answer is always JSON and the f parameter is never read, unlike ArcGIS Server, which
        // also answers as HTML or pjson when f asks for it.
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject generateToken(Map<String, String> params) {
        if (!user.equals(params.get("username")) || !password.equals(params.get("password"))) {
            return restError(401, "Unable to generate token.", "Invalid username or password.");
        }
        long minutes = 60;
        try {
            minutes = Long.parseLong(params.getOrDefault("expiration", "60"));
        } catch (NumberFormatException e) {
            return restError(400, "Unable to generate token.", "Invalid expiration.");
        }
        long expires = System.currentTimeMillis() + minutes * 60000L;
        String token = UUID.randomUUID().toString().replace("-", "");
        // Binding uses only the referer parameter; the client parameter, which ArcGIS Server reads
        // to choose how a token is bound, is ignored here, so a request without a referer
        // parameter gets a token bound to nothing.
        tokens.put(token, new String[] {params.get("referer"), String.valueOf(expires)});
        return new JSONObject().put("token", token).put("expires", expires);
    }

    /** Null if the request carries a live token issued for its Referer; else the admin error to answer. */
    private JSONObject checkToken(Map<String, String> params, String referer) {
        String token = params.get("token");
        String[] issued = token == null ? null : tokens.get(token);
        if (issued == null || Long.parseLong(issued[1]) < System.currentTimeMillis()) {
            return adminError(498, "Invalid token.");
        }
        if (issued[0] != null && !issued[0].equals(referer)) {
            return adminError(498, "Invalid token: the token was issued for another referer.");
        }
        return null;
    }

    private JSONObject changeServerRole(Map<String, String> params) {
        String role = params.get("serverRole");
        if (!ROLES.contains(role)) {
            return adminError(400, "Invalid server role '" + role + "'. Expected one of " + ROLES + ".");
        }
        serverRole = role;
        serverFunction = params.getOrDefault("serverFunction", "");
        System.out.println("ArcGIS Server stand-in: server role " + serverRole + ", function '" + serverFunction + "'");
        return new JSONObject().put("status", "success");
    }

    private static JSONObject restError(int code, String message, String detail) {
        return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)
                .put("details", new JSONArray().put(detail)));
    }

    private static JSONObject adminError(int code, String message) {
        return new JSONObject().put("status", "error").put("messages", new JSONArray().put(message)).put("code", code);
    }

    /** The query's and the form body's parameters. */
    private static Map<String, String> readParameters(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0;) {
                bytes.write(buf, 0, n);
            }
        }
        parse(new String(bytes.toByteArray(), StandardCharsets.UTF_8), params);
        return params;
    }

    private static void parse(String text, Map<String, String> params) throws IOException {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }
}
