/*
 * Holds a public key decoded from X.509-encoded bytes and checks signatures against it. Each call
 * creates a new Signature object, so no signing state carries over from one call to the next.
 */
package com.esri.gw.security.comm;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * Verifies signatures with a public key given as X.509 bytes (java.security).
 */
public class GWSignatureVerifier {

	private final String signatureAlgorithm;
	private final PublicKey publicKey;

	public GWSignatureVerifier(final String keyPairAlgorithm, final String signatureAlgorithm, final byte[] publicKey)
			throws GeneralSecurityException {
		this.publicKey = KeyFactory.getInstance(keyPairAlgorithm).generatePublic(new X509EncodedKeySpec(publicKey));
		this.signatureAlgorithm = signatureAlgorithm;
		// Looked up only to fail early: an unknown signature algorithm throws
		// NoSuchAlgorithmException here rather than at the first verify.
		Signature.getInstance(signatureAlgorithm);
	}

	public boolean verify(final byte[] data, final byte[] signatureBytes) throws GeneralSecurityException {
		final Signature signature = Signature.getInstance(signatureAlgorithm);
		signature.initVerify(publicKey);
		signature.update(data);
		return signature.verify(signatureBytes);
	}

	/** Verifies a Base64 signature of the text's UTF-8 bytes; false for a signature that is not Base64. */
	public boolean verify(final String data, final String base64Signature) throws GeneralSecurityException {
		final byte[] signatureBytes;
		try {
			// Whitespace around the signature is trimmed before decoding. The data is verified as
			// UTF-8 bytes, so the signer must have signed the same encoding of the text.
			signatureBytes = Base64.getDecoder().decode(base64Signature.trim());
		} catch (IllegalArgumentException e) {
			return false;
		}
		return verify(data.getBytes(StandardCharsets.UTF_8), signatureBytes);
	}
}
