package com.esri.gw.util;

import com.esri.gw.util.json.JSONObject;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

/**
 * Request and response helpers of the gateway.
 */
public class GWUtil {

	public static final String SUCCESS = "success";
	public static final String MESSAGE = "message";

	/** The value of the request parameter whose name matches <code>name</code> in any case, or null. */
	public static String getParamIgnoreCase(final String name, final HttpServletRequest request) {
		if (name == null || request == null) {
			return null;
		}
		// The exact name wins, so with both "f" and "F" present "f" is used; otherwise the first
		// match in the container's name order.
		final String exact = request.getParameter(name);
		if (exact != null) {
			return exact;
		}
		for (Enumeration<String> names = request.getParameterNames(); names.hasMoreElements();) {
			final String candidate = names.nextElement();
			if (name.equalsIgnoreCase(candidate)) {
				return request.getParameter(candidate);
			}
		}
		return null;
	}

	public static boolean isEmpty(final String value) {
		return GWStringUtil.isEmpty(value);
	}

	/** <code>{"success": success, "message": message}</code>; without the message when it is null. */
	public static JSONObject successJson(final boolean success, final String message) {
		final JSONObject json = new JSONObject();
		json.put(SUCCESS, success);
		// An empty message is kept as "", so only null drops the key.
		if (message != null) {
			json.put(MESSAGE, message);
		}
		return json;
	}
}
