package com.esri.gw;

import com.esri.gw.util.GWUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * A request to the gateway, with the response format its <code>f</code>
 * parameter asks for (html when it has none, null when it names no known format).
 */
public class GWRequest {

	public static final String FORMAT_PARAM = "f";

	private final GWFormat format;

	public GWRequest(final HttpServletRequest request) {
		final String f = GWUtil.getParamIgnoreCase(FORMAT_PARAM, request);
		// A blank f gives html. Otherwise the value is trimmed and matched ignoring case, so "
		// JSON " gives json and f=xml gives null.
		this.format = GWUtil.isEmpty(f) ? GWFormat.html : GWFormat.fromString(f.trim());
	}

	public GWFormat getFormat() {
		return format;
	}
}
