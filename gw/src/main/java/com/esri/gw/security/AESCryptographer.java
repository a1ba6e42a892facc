package com.esri.gw.security;

import com.esri.arcgis.portal.util.Cryptographer;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

/**
 * AES (CBC, PKCS#5 padding) with the gateway's own key, through the portal's
 * {@link Cryptographer}. {@link #encrypt(String)} answers Base64 of a random IV
 * followed by the cipher text; {@link #decrypt(String)} reverses it. Failures are
 * unchecked (IllegalArgumentException for text that is not such a value).
 */
public class AESCryptographer {

	private static final String GATEWAY_SECRET = "com.esri.gw.security.AESCryptographer";

	private final Cryptographer cryptographer = new Cryptographer(GATEWAY_SECRET);

	public String encrypt(final String plainText) {
		try {
			return cryptographer.encrypt(plainText);
		} catch (UnsupportedEncodingException e) {
			// The only checked failure is an unsupported encoding, a fault of the platform rather
			// than of the input, hence IllegalStateException.
			throw new IllegalStateException("Unable to encrypt", e);
		}
	}

	public String decrypt(final String encryptedText) {
		try {
			// Surrounding whitespace is trimmed, so a value read back with a trailing newline
			// still decrypts; null text throws NullPointerException here, not
			// IllegalArgumentException.
			return cryptographer.decrypt(encryptedText.trim());
		} catch (GeneralSecurityException | UnsupportedEncodingException e) {
			throw new IllegalArgumentException("Unable to decrypt: " + e.getMessage(), e);
		}
	}
}
