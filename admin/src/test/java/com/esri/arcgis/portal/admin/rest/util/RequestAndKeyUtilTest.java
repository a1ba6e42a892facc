/*
 * Encrypts and decrypts keys through KeyUtil, then reads parameters and a header from a proxy
 * request through RequestUtil's case-insensitive lookups, and checks sanitizing, success JSON and
 * the required-field check.
 */
package com.esri.arcgis.portal.admin.rest.util;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.commons.web.rest.HttpException;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

/** Keys encrypted and decrypted through the Cryptographer; request parameters and answers of RequestUtil. */
class RequestAndKeyUtilTest {

	@Test
	void encryptsKeysAndReadsRequests() throws Exception {
		String encrypted = KeyUtil.encryptKey("s3cret", true);
		// Two encryptions of the same key differ.
		assertNotEquals(encrypted, KeyUtil.encryptKey("s3cret", true));
		// Surrounding spaces are trimmed before decrypting; a value that is not encrypted comes
		// back trimmed as it is.
		assertEquals("s3cret", KeyUtil.decryptKey(" " + encrypted + " "));
		assertEquals("s3cret", KeyUtil.decryptKey(KeyUtil.encryptKey("s3cret", false)));
		assertEquals("plain", KeyUtil.decryptKey(" plain "));

		// LinkedHashMap keeps the parameter names in insertion order.
		Map<String, String[]> params = new LinkedHashMap<String, String[]>();
		params.put("Name", new String[] {" portal "});
		params.put("empty", new String[] {""});
		params.put("ids", new String[] {"a, b ,c"});
		params.put("types", new String[] {"x", " y"});
		String[] encoding = new String[1];
		HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> {
			switch (method.getName()) {
				case "getParameterNames": return Collections.enumeration(params.keySet());
				case "getParameterValues": return params.get(args[0]);
				case "getParameter": return params.get(args[0])[0];
				case "getHeaderNames": return Collections.enumeration(Collections.singleton("X-Forwarded-Host"));
				case "getHeader": return " host ";
				case "setCharacterEncoding": return encoding[0] = (String) args[0];
				// Any other method throws, so a call outside these fails the test.
				default: throw new UnsupportedOperationException(method.getName());
			}
		});
		// The lookup ignores the name's case, trims the value and sets the request encoding to
		// UTF-8.
		assertEquals("portal", RequestUtil.getParameterIgnoreCase("NAME", req));
		assertEquals("UTF-8", encoding[0]);
		// An empty value reads as null here, but as an empty string in the AllowEmptyString form.
		assertNull(RequestUtil.getParameterIgnoreCase("empty", req));
		assertEquals("", RequestUtil.getParameterIgnoreCaseAllowEmptyString("EMPTY", req));
		// A single value is split on commas and each part trimmed; several values are each
		// trimmed; an empty one gives null.
		assertArrayEquals(new String[] {"a", "b", "c"}, RequestUtil.getParameterValuesIgnoreCase("IDS", req));
		assertArrayEquals(new String[] {"x", "y"}, RequestUtil.getParameterValuesIgnoreCase("types", req));
		assertArrayEquals(new String[] {"portal"}, RequestUtil.getParameterValuesIgnoreCase("name", req));
		assertNull(RequestUtil.getParameterValuesIgnoreCase("empty", req));
		assertEquals("host", RequestUtil.getHeaderIgnoreCase("x-forwarded-host", req));
		// Tags and the script element with its contents are removed; text and quotes stay.
		assertEquals("hi \"you\"", RequestUtil.xssSanitize("<b>hi</b> <script>x()</script>\"you\""));

		assertEquals("{\"success\":true}", RequestUtil.successJson(true, null).toString());
		assertEquals("{\"success\":false,\"error\":{\"message\":\"bad\"}}", RequestUtil.successJson(false, "bad").toString());
		assertThrows(HttpException.class, () -> RequestUtil.validateRequiredField("name", "", "register"));
		RequestUtil.validateRequiredField("name", "n", "register");
	}
}
