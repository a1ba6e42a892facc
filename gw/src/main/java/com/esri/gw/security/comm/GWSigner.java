/*
 * Counterpart of GWSignatureVerifier: holds a private key decoded from PKCS#8 bytes and signs data
 * with it. Each call creates a new Signature, so no state carries over between calls.
 */
package com.esri.gw.security.comm;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

/**
 * Signs data with a private key given as PKCS#8 bytes (java.security).
 */
public class GWSigner {

	private final String signatureAlgorithm;
	private final PrivateKey privateKey;

	public GWSigner(final String keyPairAlgorithm, final String signatureAlgorithm, final byte[] privateKey)
			throws GeneralSecurityException {
		this.privateKey = KeyFactory.getInstance(keyPairAlgorithm).generatePrivate(new PKCS8EncodedKeySpec(privateKey));
		this.signatureAlgorithm = signatureAlgorithm;
		// Checks that the signature algorithm exists, so a bad name fails in the constructor
		// instead of at the first sign.
		Signature.getInstance(signatureAlgorithm);
	}

	public byte[] sign(final byte[] data) throws GeneralSecurityException {
		final Signature signature = Signature.getInstance(signatureAlgorithm);
		signature.initSign(privateKey);
		signature.update(data);
		return signature.sign();
	}

	/** The Base64 signature of the text's UTF-8 bytes. */
	public String sign(final String data) throws GeneralSecurityException {
		// The result verifies with GWSignatureVerifier.verify(String, String) for the same text
		// and the matching public key.
		return Base64.getEncoder().encodeToString(sign(data.getBytes(StandardCharsets.UTF_8)));
	}
}
