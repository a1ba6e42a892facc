/*
 * Builds the admin's JSON answers and checks integer parameters. The three-argument error builder
 * puts the message ahead of the details, passes them to the messages-only builder and then adds
 * the code; postOnlyRequest is that builder called with 405 and no details.
 */
package com.esri.arcgis.portal.admin.rest.util;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.commons.web.rest.HttpException;

/**
 * The admin's common answers (success, error, POST only) and parameter checks.
 */
public class AdminMacros {
	public static final String STATUS = "status";
	public static final String SUCCESS = "success";
	public static final String ERROR = "error";
	public static final String MESSAGES = "messages";
	public static final String CODE = "code";

	/** {"status":"error","messages":["..."],"code":405}: the operation is only supported through POST. */
	public static JSONObject postOnlyRequest() {
		// With null details, the messages array holds only this one message.
		return createJSONErrorObject("This operation is only supported via POST requests.", 405, null);
	}

	/** {"status":"success"} */
	public static JSONObject createOperationSuccessObject() {
		JSONObject json = new JSONObject();
		json.put(STATUS, SUCCESS);
		return json;
	}

	/** {"status":"error","messages":[...]} */
	public static JSONObject createJSONErrorObject(String[] messages) {
		JSONObject json = new JSONObject();
		json.put(STATUS, ERROR);
		JSONArray array = new JSONArray();
		if (messages != null) {
			for (String message : messages) {
				// A null message becomes an empty string, so the array keeps one entry per input.
				// A null messages array gives an empty array.
				array.put(message == null ? "" : message);
			}
		}
		json.put(MESSAGES, array);
		return json;
	}

	/** {"status":"error","messages":[message, details...],"code":code} */
	public static JSONObject createJSONErrorObject(String message, int code, String[] details) {
		int count = details == null ? 0 : details.length;
		// The array has one slot more than the details, for the leading message. For example, two
		// details give three entries: message, details[0], details[1].
		String[] messages = new String[count + 1];
		messages[0] = message;
		for (int i = 0; i < count; i++) {
			messages[i + 1] = details[i];
		}
		JSONObject json = createJSONErrorObject(messages);
		json.put(CODE, code);
		return json;
	}

	/** The integer value of a parameter; the default when blank, an HttpException when not an integer. */
	public static Integer getValidInteger(String value, String name, int defaultValue) {
		if (value == null || value.trim().isEmpty())
			return defaultValue;
		try {
			// Trimming lets " 42 " parse as 42. The error message quotes the value as it was
			// given, and the HttpException carries status 400.
			return Integer.valueOf(value.trim());
		} catch (NumberFormatException e) {
			throw new HttpException(400, "Invalid value '" + value + "' for the parameter " + name + ": an integer is expected.", e, null);
		}
	}
}
