package com.esri.arcgis.portal.util;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts configuration values (keys, passwords) with AES/CBC.
 * The AES key is derived (SHA-256) from a fixed program constant (or the caller's); each encryption
 * uses a fresh random IV, which is stored in front of the cipher text. The result is Base64.
 */
public class Cryptographer {

	/**
	 * Output is Base64 of IV followed by cipher text. A 5-byte text pads to 16 bytes, giving 32
	 * bytes and 44 Base64 characters.
	 */
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final String KEY_SOURCE = "com.esri.arcgis.portal.util.Cryptographer";
	/**
	 * The IV is one AES block long; decrypt reads the first 16 bytes as the IV.
	 */
	private static final int IV_LENGTH = 16;

	private final SecretKeySpec key;
	/**
	 * Random IVs make two encryptions of the same text differ.
	 */
	private final SecureRandom random = new SecureRandom();

	public Cryptographer() {
		this(KEY_SOURCE);
	}

	/** A cryptographer whose key is derived from the given text. */
	public Cryptographer(String keySource) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(keySource.getBytes("UTF-8"));
			// The first 16 digest bytes form an AES-128 key. Values only decrypt with the same key
			// source.
			key = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public String encrypt(String plainText) throws UnsupportedEncodingException {
		byte[] data = plainText.getBytes("UTF-8");
		byte[] iv = new byte[IV_LENGTH];
		random.nextBytes(iv);
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(data);
			// IV and cipher text are joined into one buffer, so one string carries both.
			byte[] result = new byte[IV_LENGTH + encrypted.length];
			System.arraycopy(iv, 0, result, 0, IV_LENGTH);
			System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
			return Base64.getEncoder().encodeToString(result);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Reverses {@link #encrypt(String)}; throws if the text is not one of its results. */
	public String decrypt(String cipherText) throws GeneralSecurityException, UnsupportedEncodingException {
		byte[] data = Base64.getDecoder().decode(cipherText);
		// With 16 bytes or fewer there is no cipher block after the IV. Invalid Base64 throws
		// IllegalArgumentException from the decoder.
		if (data.length <= IV_LENGTH) {
			throw new GeneralSecurityException("Not an encrypted value");
		}
		// A new Cipher per call, so calls share no cipher state.
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, 0, IV_LENGTH));
		return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), "UTF-8");
	}
}
