/*
 * Maps each of the gateway's three log levels onto a java.util.logging level, which PortalLogger
 * passes to its logger through toJulLevel.
 */
package com.esri.gw.logging;

/**
 * Levels of the gateway's log records, as java.util.logging's.
 */
public enum Level {
	SEVERE(java.util.logging.Level.SEVERE),
	WARNING(java.util.logging.Level.WARNING),
	INFO(java.util.logging.Level.INFO);

	private final java.util.logging.Level julLevel;

	Level(final java.util.logging.Level julLevel) {
		this.julLevel = julLevel;
	}

	public java.util.logging.Level toJulLevel() {
		return julLevel;
	}
}
