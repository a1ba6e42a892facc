package com.esri.gw.data;

/**
 * The licence level of a portal user.
 */
public enum GWUserLevel {
	/**
	 * GWDatabase compares levels by identity; a null level filter there matches any level.
	 */
	LEVEL1, LEVEL2
}
