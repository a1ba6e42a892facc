/*
 * Serializes a one-item ObjectList under its root name and opens a client socket from
 * AcceptAllSSLSocketFactory to read the protocols it supports.
 */
package com.esri.arcgis.portal.admin.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.portal.admin.core.system.DatabaseInfo;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;

/** A list wrapped under its root name; the SSL socket factory on a TLS context. */
class ObjectListAndSslTest {

	@Test
	void wrapsItemsUnderTheRootNameAndMakesTlsSockets() throws Exception {
		DatabaseInfo db = new DatabaseInfo();
		db.setName("portaldb");
		// Each item's JSON goes, in order, into an array under the root name.
		assertEquals("{\"databases\":[{\"name\":\"portaldb\"}]}", new ObjectList<DatabaseInfo>(Arrays.asList(db), "databases").toJSON().toString());

		AcceptAllSSLSocketFactory factory = (AcceptAllSSLSocketFactory) AcceptAllSSLSocketFactory.getDefault();
		assertTrue(factory.getDefaultCipherSuites().length > 0);
		// A server socket on a free port (0) gives the client something to connect to; only the
		// supported protocols are read.
		try (ServerSocket server = new ServerSocket(0); Socket socket = factory.createSocket("localhost", server.getLocalPort())) {
			assertTrue(Arrays.asList(((SSLSocket) socket).getSupportedProtocols()).contains("TLSv1.2"));
		}
	}
}
