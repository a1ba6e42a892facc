package com.esri.arcgis.portal.admin.core.security;

/**
 * A portal user; holds the user levels the licence counts.
 */
public class User {

	/** The user levels and their values in the sharing API. */
	public enum UserLevel {
		LEVEL1("1"), LEVEL2("2");

		private final String value;

		UserLevel(String value) {
			this.value = value;
		}

		/**
		 * The text for the level, e.g. "2" for LEVEL2.
		 */
		public String getValue() {
			return value;
		}
	}
}
