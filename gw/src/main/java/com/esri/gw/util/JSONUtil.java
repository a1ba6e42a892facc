/*
 * Writes a JSON object to the servlet response. The f parameter chooses pretty or compact output,
 * and the callback parameter chooses JSONP wrapping; both parameters are looked up by name in any
 * case.
 */
package com.esri.gw.util;

import java.io.IOException;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Writes JSON answers of the gateway: pretty-printed for <code>f=pjson</code>,
 * wrapped in the <code>callback</code> function when the request names one.
 */
public class JSONUtil {

	/**
	 * Accepts only dotted JavaScript identifiers. For example, app.handle_1 passes and alert(1)
	 * does not, so a callback that does not match gets plain JSON.
	 */
	private static final Pattern CALLBACK = Pattern.compile("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*");

	public static void jsonObjectResponse(final org.json.JSONObject json, final HttpServletRequest request,
			final HttpServletResponse response) throws IOException, ServletException {
		if (json == null) {
			throw new ServletException("No JSON to answer with");
		}
		final String format = GWUtil.getParamIgnoreCase("f", request);
		// Any other f value, or none, gives compact output; toString(2) indents by two spaces.
		String body = "pjson".equalsIgnoreCase(format) ? json.toString(2) : json.toString();
		final String callback = GWUtil.getParamIgnoreCase("callback", request);
		if (!GWUtil.isEmpty(callback) && CALLBACK.matcher(callback).matches()) {
			body = callback + "(" + body + ");";
			response.setContentType("text/javascript;charset=UTF-8");
		} else {
			response.setContentType("application/json;charset=UTF-8");
		}
		response.getWriter().write(body);
		response.getWriter().flush();
	}
}
