/*
 * Checks that an initialized GWProConfigPortalInitializer throws a RuntimeException from
 * getProAppSigner and getCustomerServiceSignatureVerifier, whatever licence manager it gets: one
 * whose keys are null, one with real RSA keys, or none at all.
 */
package com.esri.gw.pro;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.esri.gw.GWLicenseManager;
import com.esri.gw.PortalLicenseManager;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.junit.jupiter.api.Test;

/** The signer and verifiers, asked of the licence manager as GWPortalServlet joins them, are refused. */
class GWProConfigPortalInitializerTest {

	@Test
	void signerAndVerifiersAreRefusedWithoutTheLicenceKeys() throws Exception {
		PortalLicenseManager licenseManager = new PortalLicenseManager();
		// Both keys come back null here, so this manager is the keyless case.
		assertNull(licenseManager.getPrivateKeyForSigningLicenses());
		assertNull(licenseManager.getPublicKeyForEntitlementsSignatureVerification("app"));
		final KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		// The anonymous manager returns this pair's encoded halves, whatever the appId.
		GWLicenseManager withKeys = new GWLicenseManager() {
			public byte[] getPrivateKeyForSigningLicenses() {
				return keys.getPrivate().getEncoded();
			}

			public byte[] getPublicKeyForEntitlementsSignatureVerification(String appId) {
				return keys.getPublic().getEncoded();
			}
		};
		for (GWLicenseManager manager : new GWLicenseManager[] { licenseManager, withKeys, null }) {
			// A fresh initializer each round means no state carries over from an earlier manager.
			final GWProConfigPortalInitializer initializer = new GWProConfigPortalInitializer();
			initializer.setLicenseManager(manager);
			initializer.init();
			assertThrows(RuntimeException.class, initializer::getProAppSigner);
			assertThrows(RuntimeException.class, () -> initializer.getCustomerServiceSignatureVerifier("app"));
		}
	}
}
