package com.esri.gw.logging;

import java.util.logging.Logger;

/**
 * The gateway's log, written through java.util.logging (logger
 * <code>com.esri.gw</code>); debug records are at the FINE level.
 */
public class PortalLogger {

	/**
	 * Every gateway record goes to this one logger name, so a level or filter set on "com.esri.gw"
	 * sees them all.
	 */
	private static final Logger LOGGER = Logger.getLogger("com.esri.gw");

	public static void log(final Level level, final String message) {
		LOGGER.log(level.toJulLevel(), message);
	}

	public static void debug(final String message) {
		LOGGER.fine(message);
	}

	/**
	 * The throwable's own text is the message and the throwable is attached, so its stack trace is
	 * kept at FINE.
	 */
	public static void debug(final Throwable t) {
		LOGGER.log(java.util.logging.Level.FINE, String.valueOf(t), t);
	}

	public static void error(final String message, final Throwable t) {
		LOGGER.log(java.util.logging.Level.SEVERE, message, t);
	}
}
