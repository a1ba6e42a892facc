package com.esri.arcgis.portal.admin.core.util;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * The https socket factory of the portal's HTTP client: the given SSL context
 * with the default (browser compatible) host name verification.
 */
@SuppressWarnings("deprecation")
public class DefaultSslSocketFactory extends SSLSocketFactory {

	/**
	 * HttpClient passes SSLContext.getDefault() here, so the JVM's default trust settings apply.
	 */
	public DefaultSslSocketFactory(SSLContext sslContext) {
		super(sslContext);
	}
}
