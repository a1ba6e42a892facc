package com.esri.gw.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (CBC, PKCS#5 padding) with the gateway's own key. {@link #encrypt(String)}
 * answers Base64 of a random IV followed by the cipher text;
 * {@link #decrypt(String)} reverses it. Failures are unchecked
 * (IllegalArgumentException for text that is not such a value).
 */
public class AESCryptographer {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final String GATEWAY_SECRET = "com.esri.gw.security.AESCryptographer";
	private static final int IV_LENGTH = 16;

	private final SecretKeySpec key;
	private final SecureRandom random = new SecureRandom();

	public AESCryptographer() {
		try {
			final byte[] digest = MessageDigest.getInstance("SHA-256").digest(GATEWAY_SECRET.getBytes(StandardCharsets.UTF_8));
			this.key = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("AES is not available", e);
		}
	}

	public String encrypt(final String plainText) {
		try {
			final byte[] iv = new byte[IV_LENGTH];
			random.nextBytes(iv);
			final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
			final byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
			final byte[] out = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
			System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
			return Base64.getEncoder().encodeToString(out);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Unable to encrypt", e);
		}
	}

	public String decrypt(final String encryptedText) {
		try {
			final byte[] in = Base64.getDecoder().decode(encryptedText.trim());
			if (in.length <= IV_LENGTH) {
				throw new IllegalArgumentException("Not an encrypted value");
			}
			final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(in, 0, IV_LENGTH));
			return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("Unable to decrypt: " + e.getMessage(), e);
		}
	}
}
