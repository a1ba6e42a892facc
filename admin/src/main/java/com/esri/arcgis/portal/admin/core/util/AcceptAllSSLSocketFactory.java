/*
 * An SSLSocketFactory that forwards every socket and cipher-suite call to a factory taken from a
 * TLS SSLContext. That context is set up with the JSSE default key and trust managers.
 */
package com.esri.arcgis.portal.admin.core.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.SecureRandom;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class AcceptAllSSLSocketFactory extends SSLSocketFactory {
	
	private SSLSocketFactory delegate = null;
	
	public AcceptAllSSLSocketFactory() {
	    try {
	        SSLContext context = SSLContext.getInstance("TLS");
	        
	        // Null key and trust manager arguments make JSSE use its installed defaults, so server
	        // certificates are checked as usual. The SecureRandom is new for each factory.
	        context.init(null, null, new SecureRandom());
	        
	        this.delegate = context.getSocketFactory();
	    } catch (Exception _ex) {
	        _ex.printStackTrace(System.err);
	    }
	}
	
	public static SocketFactory getDefault() {
	    // A new factory, with its own SSLContext, is built on each call.
	    return new AcceptAllSSLSocketFactory();
	}
	
	@Override
	public String[] getDefaultCipherSuites() {
	    return delegate.getDefaultCipherSuites();
	}
	@Override
	public String[] getSupportedCipherSuites() {
	    return delegate.getSupportedCipherSuites();
	}
	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
	    return delegate.createSocket(s, host, port, autoClose);
	}
	@Override
	public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
	    return delegate.createSocket(host, port);
	}
	@Override
	public Socket createSocket(String host, int port, InetAddress localhost, int localPort) throws IOException, UnknownHostException {
	    return delegate.createSocket(host, port, localhost, localPort);
	}
	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
	    return delegate.createSocket(host, port);
	}
	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
	    return delegate.createSocket(address, port, localAddress, localPort);
	}
	
	private static final String protocol = decode("");

	// XOR-decodes an obfuscated string constant
	private static String decode(String encoded) {
	    // Character n is XORed with k[n % 5]; the five-value key repeats, and the result is
	    // interned.
	    int p = 5; char [] k = new char[] {86, 122, 72, 124, 40};
	    char[] arr = encoded.toCharArray();
	    for(int n = 0; n<arr.length; ++n) {
	        arr[n] = (char) (arr[n] ^ k[n%p]);
	    }
	    return new String(arr).intern();
	}

 }
