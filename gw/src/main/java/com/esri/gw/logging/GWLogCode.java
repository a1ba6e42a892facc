package com.esri.gw.logging;

import java.text.MessageFormat;

/**
 * Coded messages of the gateway's log; {@link #params(Object...)} fills a
 * message's place holders.
 */
public enum GWLogCode {
	/**
	 * Each code is printed as the "[9001] " style prefix of its message, so two constants sharing
	 * a code could not be told apart in the log.
	 */
	UNABLE_TO_CLEAR_CACHE(9001, "Unable to clear the cache. {0}"),
	FAILED_TO_APPLY_SCHEDULED_ENTITLEMENTS(9002, "Failed to apply the scheduled entitlements. {0}"),
	ENTITLEMENTS_EFFECTIVE_WERE_SUCCESSFULLY_APPLIED(9003, "Entitlements effective {0} were successfully applied."),
	ENTITLEMENTS_SCHEDULER_CANNOT_BE_CONFIGURED(9004, "The entitlements scheduler cannot be configured. {0}"),
	FAILED_TO_REGISTER_ACCOUNT_EXCEEDED_LICENSE(9005, "Failed to register the account of {0} ({1}): the licensed number of users is exceeded."),
	FAILED_TO_SIGN_IN_MEMBER_EXCEEDED_LICENSE(9006, "Failed to sign in the member: the licensed number of {0} users is exceeded.");

	private final int code;
	private final String message;

	GWLogCode(final int code, final String message) {
		this.code = code;
		this.message = message;
	}

	/** The message with its place holders filled, prefixed by its code. */
	public String params(final Object... args) {
		// Example: UNABLE_TO_CLEAR_CACHE.params("disk full") gives "[9001] Unable to clear the
		// cache. disk full". A null array formats as no arguments and leaves "{0}" in the text.
		// Numbers get the default locale's grouping, so 1500 reads "1,500" in English.
		return "[" + code + "] " + MessageFormat.format(message, args == null ? new Object[0] : args);
	}
}
