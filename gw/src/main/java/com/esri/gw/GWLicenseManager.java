package com.esri.gw;

/**
 * The gateway's licence manager: hands out the keys that sign the licences and
 * verify the entitlements' signatures.
 */
public interface GWLicenseManager {

	/** The private key (PKCS#8 bytes) that signs user licences, or null when there is none. */
	byte[] getPrivateKeyForSigningLicenses();

	/** The public key (X.509 bytes) that verifies the entitlements of a licensed app, or null when there is none. */
	byte[] getPublicKeyForEntitlementsSignatureVerification(String appId);
}
