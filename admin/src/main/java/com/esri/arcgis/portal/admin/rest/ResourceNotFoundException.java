package com.esri.arcgis.portal.admin.rest;

/**
* Thrown to indicate that a resource was not found.
*/
public class ResourceNotFoundException extends java.lang.RuntimeException {
	private static final String defaultMessage;
	
	static {
		defaultMessage = decode("");
	}
	
	// Reverses the XOR masking applied to the stored message.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 62;
					break;
				case 1:
					mask = 65;
					break;
				case 2:
					mask = 21;
					break;
				case 3:
					mask = 11;
					break;
				default:
					mask = 13;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
	
	  /**
	* Constructs a <code>ResourceNotFoundException</code> with the default detail message.
	*/
	public ResourceNotFoundException(){
        super(defaultMessage);
    }
	  /**
	* Constructs a <code>ResourceNotFoundException</code> with a single fixed string describing the exception.
	* 
	* @param s the detailed message
	*/
	public ResourceNotFoundException(final String s){
		super(s);
	}
	
	/**
	 * 
	 * @param  s  String
	 * @param  cause Throwable
	 */
	public ResourceNotFoundException(final String s, final Throwable cause){
        super(s, cause);
    }
	
	/**
	 * 
	 * @param  cause Throwable
	 */
	public ResourceNotFoundException(final Throwable cause){
        super(cause);
    }
	
	/**
	 * 
	 * @param  s  String
	 * @param  cause Throwable
	 * @param  enableSuppression boolean
	 * @param  writableStackTrace boolean
	 */
	public ResourceNotFoundException(final String s, final Throwable cause, final boolean enableSuppression, final boolean writableStackTrace){
        super(s, cause, enableSuppression, writableStackTrace);
    }
}
