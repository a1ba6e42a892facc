// Stand-in for the maker's web commons library: the base of the REST resources, on JAX-RS.
package com.esri.commons.web.rest.resources;

import com.esri.arcgis.discovery.json.JSONSerializable;
import com.esri.commons.web.data.util.WebUtil;
import com.esri.commons.web.rest.BaseContext;
import com.esri.commons.web.rest.Format;
import com.esri.commons.web.rest.HttpException;
import com.esri.commons.web.rest.JsonConverterException;
import com.esri.commons.web.rest.JspObject;

import java.net.URI;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base of the REST resources. JAX-RS hands the request in through {@link #setHttpServletRequest},
 * which also creates {@link #baseContext}. Answers are JSON (f=json, pjson, tjson; with a JSONP callback
 * if asked) or, for f=html, a plain page with the breadcrumbs and the object as JSON.
 */
public class RootResource {

    private static final String CALLBACK_PATTERN = "[A-Za-z_$][A-Za-z0-9_$]*(\\.[A-Za-z_$][A-Za-z0-9_$]*)*";

    protected HttpServletRequest httpServletRequest;
    protected BaseContext baseContext = new BaseContext(null);

    @Context
    public void setHttpServletRequest(HttpServletRequest request) {
        this.httpServletRequest = request;
        this.baseContext = new BaseContext(request);
    }

    /** The object as JSON text: errors as {"error":{"code","message","details"}}, pretty for pjson and tjson. */
    protected String generateJsonString(JspObject jspObject) throws JsonConverterException {
        String json;
        try {
            Format format = baseContext.getFormat();
            json = toJson(jspObject.getObject(), format == Format.PJSON || format == Format.TJSON ? 2 : 0);
        } catch (RuntimeException e) {
            throw new JsonConverterException("Could not convert the response to JSON: " + e.getMessage(), e);
        }
        String callback = baseContext.getCallbackFunctionName();
        if (WebUtil.isBlank(callback)) {
            return json;
        }
        if (!callback.matches(CALLBACK_PATTERN)) {
            throw new HttpException("Invalid callback function name.");
        }
        return callback + "(" + json + ");";
    }

    /**
     * The answer for the object: 200 with its JSON, or for f=html a page. The entity tag is set when it
     * has a value; the URI (the maker's JSP view) is not used, as there are no JSP views here.
     */
    public Response.ResponseBuilder buildResponse(EntityTag entityTag, URI viewUri, JspObject jspObject) {
        try {
            Format format = baseContext.getFormat();
            Response.ResponseBuilder builder;
            if (format == Format.HTML) {
                builder = Response.ok(htmlPage(jspObject, toJson(jspObject.getObject(), 2)), MediaType.TEXT_HTML_TYPE.withCharset("UTF-8"));
            } else {
                String json = generateJsonString(jspObject);
                if (json == null) {
                    throw new JsonConverterException("Could not convert the response to JSON.", null);
                }
                builder = Response.ok(json, WebUtil.isBlank(baseContext.getCallbackFunctionName())
                        ? mediaType(format) : new MediaType("application", "javascript", "UTF-8"));
            }
            if (entityTag != null && !WebUtil.isBlank(entityTag.getValue())) {
                builder.tag(entityTag);
            }
            return builder;
        } catch (JsonConverterException | RuntimeException e) {
            JspObject error = new JspObject();
            error.getBreadcrumbs().putAll(jspObject.getBreadcrumbs());
            error.setObject(e);
            return buildErrorResponse(error);
        }
    }

    /**
     * The error answer for the object (normally an exception): {"status":"error","messages":[..],"code":..}
     * with that HTTP code: 404 for a ResourceNotFoundException, an HttpException's own code, else 500.
     */
    public Response.ResponseBuilder buildErrorResponse(JspObject jspObject) {
        Object object = jspObject.getObject();
        int code = 500;
        JSONObject error;
        if (object instanceof JSONObject) {
            error = (JSONObject) object;
            code = error.optInt("code", 500);
        } else {
            JSONArray messages = new JSONArray().put(message(object));
            if (object instanceof HttpException) {
                code = ((HttpException) object).getErrorCode();
                for (String detail : ((HttpException) object).getDetails()) {
                    messages.put(detail);
                }
            }
            if (object != null && object.getClass().getSimpleName().equals("ResourceNotFoundException")) {
                code = 404;
            }
            code = code < 400 || code > 599 ? 500 : code;
            error = new JSONObject().put("status", "error").put("messages", messages).put("code", code);
        }
        code = code < 400 || code > 599 ? 500 : code;
        Format format = baseContext.getFormat();
        if (format == Format.HTML) {
            return Response.status(code).entity(htmlPage(jspObject, error.toString(2))).type(MediaType.TEXT_HTML_TYPE.withCharset("UTF-8"));
        }
        String json = format == Format.JSON ? error.toString() : error.toString(2);
        return Response.status(code).entity(json).type(mediaType(format));
    }

    private static MediaType mediaType(Format format) {
        return (format == Format.JSON ? MediaType.APPLICATION_JSON_TYPE : MediaType.TEXT_PLAIN_TYPE).withCharset("UTF-8");
    }

    private static String message(Object object) {
        if (!(object instanceof Throwable)) {
            return String.valueOf(object);
        }
        Throwable error = (Throwable) object;
        if (!WebUtil.isBlank(error.getMessage())) {
            return error.getMessage();
        }
        return error.getCause() != null && !WebUtil.isBlank(error.getCause().getMessage())
                ? error.getCause().getMessage() : error.getClass().getSimpleName();
    }

    private static String toJson(Object object, int indent) {
        Object json;
        if (object instanceof HttpException) {
            HttpException e = (HttpException) object;
            JSONObject error = new JSONObject().put("code", e.getErrorCode()).put("message", message(e)).put("details", e.getDetails());
            json = new JSONObject().put("error", error);
        } else if (object instanceof Throwable) {
            JSONObject error = new JSONObject().put("code", 500).put("message", message(object)).put("details", new JSONArray());
            json = new JSONObject().put("error", error);
        } else if (object instanceof JSONSerializable) {
            json = ((JSONSerializable) object).toJSON();
        } else {
            json = object == null ? new JSONObject() : JSONObject.wrap(object);
        }
        if (json instanceof JSONObject) {
            return indent > 0 ? ((JSONObject) json).toString(indent) : json.toString();
        }
        if (json instanceof JSONArray) {
            return indent > 0 ? ((JSONArray) json).toString(indent) : json.toString();
        }
        return JSONObject.valueToString(json);
    }

    private static String htmlPage(JspObject jspObject, String json) {
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>ArcGIS Portal Directory</title></head><body>\n<p>");
        String separator = "";
        for (Map.Entry<String, Object> crumb : jspObject.getBreadcrumbs().entrySet()) {
            html.append(separator).append("<a href=\"").append(escape(crumb.getKey())).append("\">")
                    .append(escape(String.valueOf(crumb.getValue()))).append("</a>");
            separator = " &gt; ";
        }
        return html.append("</p>\n<pre>").append(escape(json)).append("</pre>\n</body></html>\n").toString();
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
