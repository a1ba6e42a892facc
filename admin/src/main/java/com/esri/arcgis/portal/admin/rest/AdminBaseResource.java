/*
 * Turns a resource's result object into the JSON response text for the admin REST resources that
 * extend this abstract class. Compact output is used for JSON and indented output for TJSON or
 * PJSON, and the text is wrapped in a JSONP call when a callback name is given. A static message
 * table, filled once when the class loads, supplies the error texts used by both
 * generateJsonString and assertAlphaNumericStrings. Subclasses must also supply
 * buildResourceBreadcrumbs.
 */
package com.esri.arcgis.portal.admin.rest;

import com.esri.arcgis.discovery.json.JSONException;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.json.JSONSerializable;
import com.esri.arcgis.portal.admin.rest.util.AdminMacros;
import com.esri.arcgis.portal.admin.rest.util.RequestUtil;
import com.esri.commons.web.data.util.WebUtil;
import com.esri.commons.web.rest.Format;
import com.esri.commons.web.rest.HttpException;
import com.esri.commons.web.rest.JsonConverterException;
import com.esri.commons.web.rest.JspObject;
import com.esri.commons.web.rest.resources.RootResource;

public abstract class AdminBaseResource extends RootResource {

	public static int baseResourceCount = 0;
	
    public static final String ALPHANUMERIC_REGEX_PATTERN = "";
	 /**
	  * Read by index: entries 1 and 2 fill error objects in generateJsonString, and entries 3, 5,
	  * 6 and 7 surround the parameter name in assertAlphaNumericStrings.
	  */
	 private static final String[] messageTable;
	static {
		String[] encoded = {"", "", "", "", "", "", "", ""};
		messageTable = new String[encoded.length];
		// Slot i of messageTable holds the decoded form of encoded[i], so the order of the encoded
		// array fixes each message's index.
		for (int i = 0; i < encoded.length; i++) {
			messageTable[i] = decode(encoded[i]);
		}
	}
	
	// Reverses the XOR masking applied to the stored messages.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			// The mask repeats every five characters; for example, position 7 gives 7 % 5 = 2 and
			// so mask 38. Because XOR undoes itself, applying the same masks again gives back the
			// input.
			switch (i % 5) {
				case 0:
					mask = 41;
					break;
				case 1:
					mask = 10;
					break;
				case 2:
					mask = 38;
					break;
				case 3:
					mask = 2;
					break;
				default:
					mask = 76;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		// Interning makes equal decoded texts share one String instance.
		return new String(chars).intern();
	}

	
	/* (non-Javadoc)
	 * @see com.esri.commons.web.rest.resources.RootResource#generateJsonString(com.esri.commons.web.rest.JspObject)
	 */
	 
	@Override
	protected String generateJsonString(final JspObject jspObject) throws JsonConverterException {
		String jsonString = null;
		try {
			// Read before serialization but applied only at the end, after the body text is built.
			String callbackFunctionName = baseContext.getCallbackFunctionName();
			
			Object msg = jspObject.getObject();
			// A missing result still produces a response body: an error object built from message
			// 2.
			if (msg == null) {
				msg = AdminMacros.createJSONErrorObject( new String[]{
					messageTable[2] 
				});
			}
			
			final Format format = baseContext.getFormat();
			try {
				if (msg instanceof JSONSerializable) {
					// JSON gives single-line text, while TJSON and PJSON indent by 4 spaces. Any
					// other format leaves jsonString null here.
					switch (format) {
						case JSON:
						{
							jsonString = ((JSONSerializable)msg).toJSON().toString();
							break;
						}
						
						case TJSON:
						case PJSON:
						{
							jsonString = ((JSONSerializable)msg).toJSON().toString(4);
						}
					}
				}
				else if (msg instanceof JSONObject) {
					switch (format) {
						case JSON:
						{
							jsonString = ((JSONObject)msg).toString();
							break;
						}
						
						case TJSON:
						case PJSON:
						{
							jsonString = ((JSONObject)msg).toString(4);
						}
					}
				}
				else if (msg instanceof HttpException) {
					// HttpException results go to RootResource and return straight away, so the
					// callback wrapping below never applies to them.
					return super.generateJsonString(jspObject);
				}
				else {
					// Any result that is neither JSONSerializable nor JSONObject becomes an error
					// object built from message 1.
					jsonString = AdminMacros.createJSONErrorObject( new String[]{
						messageTable[1] 
					} ).toString();
				}
				// With a callback such as "cb", a body {...} becomes "cb({...});". A blank name
				// leaves the plain JSON.
				if (!WebUtil.isBlank(callbackFunctionName)) {
					if (!isCallbackName(callbackFunctionName)) {
						throw new HttpException("Invalid callback function name.");
					}
					jsonString = callbackFunctionName + "(" + jsonString + ");";
				}
			}
			catch (JSONException e) {
				throw e;
			}
		}
		catch (JSONException e) { }
		return jsonString;
	}
	
	/**
	 * Accepts dotted names such as "app.cb". The -1 limit keeps empty trailing parts, so "a." and
	 * "a..b" fail on the empty part, and "1a" fails the identifier-start test.
	 */
	private static boolean isCallbackName(final String name) {
		for (String part : name.split("\\.", -1)) {
			if (part.isEmpty() || !Character.isJavaIdentifierStart(part.charAt(0))) {
				return false;
			}
			for (int i = 1; i < part.length(); i++) {
				char c = part.charAt(i);
				if (!Character.isJavaIdentifierPart(c) || Character.isIdentifierIgnorable(c)) {
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Each concrete resource must implement this.
	 */
	public abstract void buildResourceBreadcrumbs();
	
	
	/**
	 * A null value fails with messages 6 and 3 around the name. Otherwise the value must be one or
	 * more ASCII letters or digits, so "abc123" passes while "" and "a-b" fail with messages 5 and
	 * 7.
	 */
	public void assertAlphaNumericStrings(String paramValue, String paramName) {
        
        try {
        	if (paramValue == null) {
        		throw new HttpException(messageTable[6] + paramName + messageTable[3]);
        	}
        }
        catch (HttpException e) {
            throw e;
        }
        try {
        	if (!paramValue.matches("^[a-zA-Z0-9]+$")) {
        		throw new HttpException(messageTable[5] + paramName + messageTable[7]);
        	}
        }
        catch (HttpException e) {
            throw e;
        }
    }
	
	/**
	 * Delegates entirely to RequestUtil.xssSanitize.
	 */
	public static String sanitize(final String text) {
        return RequestUtil.xssSanitize(text);
    }


}
