package com.esri.arcgis.portal.admin.core.security;

import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathLocator;
import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.store.ConfigStore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The web server's certificates: the portal keystore (PKCS12, kept in the configuration store and opened with the
 * site password) and the certificate settings (SSLConfig).
 */
public class SSLManager {
	public static final String DEFAULT_ALIAS = "portal";

	private final ConfigStore configStore;
	private final Logger logger = LoggerFactory.getPortalAdminLogger(PathLocator.getDefaultLogHomeDir(), PathLocator.getEtcDir(false), PathLocator.getDefaultStatsDir());

	public SSLManager(ConfigStore configStore) {
		this.configStore = configStore;
	}

	/** The aliases of the portal keystore (none if there is no keystore). */
	public List<String> listCertificates() throws Exception {
		byte[] bytes = configStore.getKeyStore();
		// No stored keystore gives an empty list, not an error; this is the case when keytool
		// failed at setup.
		if (bytes == null)
			return new ArrayList<String>();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		// The keystore opens with the site password, the same one keytool was given when it
		// created the keystore.
		keyStore.load(new ByteArrayInputStream(bytes), configStore.getSiteConfig().getSitePassword().toCharArray());
		return Collections.list(keyStore.aliases());
	}

	/** Stores the certificate settings (keyAlias, sslProtocols, cipherSuites). */
	public void updateWebServerCertificateConfigLocal(Map<String, String> config) {
		configStore.putSSLConfig(new SSLConfig(config));
	}

	/**
	 * Creates the portal keystore with a self-signed certificate for the host under the alias "portal", with the
	 * JDK's keytool; if keytool cannot run, the portal has no keystore and this is logged.
	 */
	public void createSelfSignedCertificate(String hostName) {
		File temp = null;
		try {
			temp = File.createTempFile("portal-keystore", ".p12");
			// Only the unique path is kept, and keytool creates the file itself.
			temp.delete();
			String password = configStore.getSiteConfig().getSitePassword();
			// This is the keytool of the running JVM, so no PATH lookup is involved.
			String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
			// keytool reads the password from its environment, which other users cannot see
			ProcessBuilder builder = new ProcessBuilder(keytool, "-genkeypair", "-alias", DEFAULT_ALIAS, "-keyalg", "RSA", "-keysize", "2048",
					"-validity", "3650", "-dname", "CN=" + hostName, "-keystore", temp.getPath(), "-storetype", "PKCS12",
					"-storepass:env", "PORTAL_KEYSTORE_PASSWORD", "-keypass:env", "PORTAL_KEYSTORE_PASSWORD");
			builder.environment().put("PORTAL_KEYSTORE_PASSWORD", password);
			// Errors are merged into the output so one reader drains everything, and keytool
			// cannot block on a full pipe.
			Process process = builder.redirectErrorStream(true).start();
			InputStream output = process.getInputStream();
			// Reading to end of stream waits until keytool closes its output, before the timed
			// wait below.
			while (output.read() >= 0) {
				// keytool's messages are not needed
			}
			// A timeout, a non-zero exit or a missing file each count as failure.
			if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0 || !temp.isFile())
				throw new PortalException("keytool could not create the keystore.");
			configStore.putKeyStore(Files.readAllBytes(temp.toPath()));
		} catch (Exception e) {
			logger.log(Level.WARNING, CommonLogCode.NO_CODE, "Unable to create a self-signed certificate: " + e.getLocalizedMessage());
		} finally {
			// The temporary file is removed in every case; the keystore then exists only in the
			// configuration store.
			if (temp != null)
				temp.delete();
		}
	}
}
