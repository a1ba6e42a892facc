/*
 * Hands each X.509 trust check to the JVM's default trust manager, taken from a
 * TrustManagerFactory initialized without a key store. The delegate is loaded on first use if init
 * was never called, and replaced whenever init runs again, so a changed trust store is picked up
 * by calling init.
 */
package com.esri.gw.security;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The certificates the gateway trusts on its outgoing HTTPS calls: the JVM's
 * trust store (javax.net.ssl.trustStore, or the JDK's cacerts), which
 * {@link #init()} reads again.
 */
public class GWTrustManager implements X509TrustManager {

	/**
	 * Volatile so checks on other threads see a delegate that init has swapped in, without taking
	 * the lock.
	 */
	private volatile X509TrustManager delegate;

	public synchronized void init() {
		try {
			final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null key store makes the factory fall back to the JVM's default trust store.
			factory.init((KeyStore) null);
			for (TrustManager trustManager : factory.getTrustManagers()) {
				if (trustManager instanceof X509TrustManager) {
					delegate = (X509TrustManager) trustManager;
					return;
				}
			}
			throw new IllegalStateException("The JVM has no X.509 trust manager");
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Unable to read the trust store: " + e.getMessage(), e);
		}
	}

	@Override
	public void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
		trustManager().checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
		trustManager().checkServerTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return trustManager().getAcceptedIssuers();
	}

	private X509TrustManager trustManager() {
		// Lazy first load; init is synchronized, so concurrent first calls may each load a
		// delegate, but none returns null once init succeeds.
		if (delegate == null) {
			init();
		}
		return delegate;
	}
}
