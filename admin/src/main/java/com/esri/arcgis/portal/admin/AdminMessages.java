package com.esri.arcgis.portal.admin;

/**
 * Messages of the portal administration for its users (errors answered to requests).
 * A message's parameters are written <code>{0}</code>, <code>{1}</code>, ... and filled in by {@link #getMessage(String...)}.
 */
public enum AdminMessages {
	SERVER_GENERATE_TOKEN_INVALID_CREDENTIALS("Unable to generate a token for the server: the user name or password is incorrect."),
	FAILED_GENERATE_TOKEN_FOR_SERVER("Failed to generate a token for the server {0} as the user {1}: {2}"),
	FAILED_TO_GET_URL("Failed to get the URL {0}."),
	FAILED_TO_POST_URL("Failed to post to the URL {0}.");

	private final String text;

	AdminMessages(String text) {
		this.text = text;
	}

	/** The message as it is, parameters unfilled. */
	public String message() {
		return text;
	}

	/** The message with its parameters {0}, {1}, ... replaced by the values. */
	public String getMessage(String... values) {
		return format(text, values);
	}

	/**
	 * Plain text replacement rather than MessageFormat, so quotes and braces need no escaping. A
	 * null value is written "null", and a null array returns the text unchanged. Replacement runs
	 * in index order over the growing result, so a value containing "{1}" is itself replaced by
	 * values[1]. Example: "{0} of {1}" with "a", "b" gives "a of b".
	 */
	static String format(String text, String... values) {
		String result = text;
		for (int i = 0; values != null && i < values.length; i++) {
			result = result.replace("{" + i + "}", String.valueOf(values[i]));
		}
		return result;
	}
}
