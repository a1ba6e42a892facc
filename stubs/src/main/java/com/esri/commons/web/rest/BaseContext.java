// Stand-in for the maker's web commons library: the per-request context of a REST resource.
package com.esri.commons.web.rest;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Form;

/**
 * Per-request context of a resource: the {@link JspObject} it answers with, the response format
 * ({@code f} parameter) and the JSONP callback ({@code callback} parameter). Parameters are read when
 * first asked for (inside the resource method), from the query string, else from the form that
 * JAX-RS (Jersey) has already read for {@code @FormParam}s, else from the servlet request.
 */
public class BaseContext {

    /** The request attributes under which Jersey keeps a form it has read (decoded, and as sent). */
    private static final String[] FORM_ATTRIBUTES = {
            "jersey.config.server.representation.decoded.form", "jersey.config.server.representation.form"};

    private final HttpServletRequest request;
    private final JspObject jspObject = new JspObject();
    private Format format;
    private String callback;
    private boolean callbackRead;

    public BaseContext(HttpServletRequest request) {
        this.request = request;
    }

    public JspObject getJspObject() {
        return jspObject;
    }

    public Format getFormat() {
        if (format == null) {
            format = Format.fromString(getParameter("f"));
        }
        return format;
    }

    public String getCallbackFunctionName() {
        if (!callbackRead) {
            callback = getParameter("callback");
            callbackRead = true;
        }
        return callback;
    }

    /** The first value of a request parameter, or null. */
    public String getParameter(String name) {
        if (request == null) {
            return null;
        }
        String query = request.getQueryString();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (decode(eq < 0 ? pair : pair.substring(0, eq)).equals(name)) {
                    return eq < 0 ? "" : decode(pair.substring(eq + 1));
                }
            }
        }
        for (String attribute : FORM_ATTRIBUTES) {
            Object form = request.getAttribute(attribute);
            if (form instanceof Form) {
                List<String> values = ((Form) form).asMap().get(name);
                return values == null || values.isEmpty() ? null : values.get(0);
            }
        }
        try {
            return request.getParameter(name);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return text;
        }
    }
}
