package com.esri.arcgis.portal.admin;

import com.esri.arcgis.discovery.logging.LogCode;

/**
 * The log codes of the portal administration, each with its number and English message.
 * A message's parameters are written <code>{0}</code>, <code>{1}</code>, ...; {@link #params(String...)}
 * gives the code with them filled in, for the Logger or a PortalException.
 */
public enum AdminLogCode implements LogCode {
	/**
	 * Each code has a unique number, 9001 to 9020 in declaration order. getCode returns it whether
	 * the message was filled in or not.
	 */
	DIR_PATH_EMPTY(9001, "The path of the {0} directory is empty."),
	COPYING_DIRECTORY_INACCESSIBLE(9002, "The content directory cannot be written to."),
	UNZIPPING_TEMPLATE_CONTENT(9003, "Unzipping the template content into the content directory."),
	UNABLE_TO_UNZIP_PORTAL_CONTENT(9004, "Unable to unzip the template content into the content directory."),
	COPYING_TEMPLATE_CONTENT(9005, "Copying the template content into the content directory."),
	FAILED_TO_REGISTER_PORTAL_DIR(9006, "Failed to register the {0} directory: {1}"),
	ERROR_AT_CHECK_UPDATE_URL(9007, "An error occurred while updating the item URLs."),
	SHARED_CONTENT_FOLDER_EMPTY(9008, "The path of the content directory is empty."),
	SHARED_CONTENT_FOLDER_NOT_EXISTS(9009, "The content directory does not exist."),
	SHARED_CONTENT_FOLDER_HAS_NO_WRITE_ACCESS(9010, "The portal cannot write to the content directory."),
	SHARED_CONTENT_FOLDER_HAS_NO_ITEMS_FOLDER(9011, "The content directory has no items folder."),
	SITE_INITIALIZED_BUT_CONTENT_NOT_ACCESSIBLE(9012, "The site is initialized but its content directory is not accessible."),
	RENAME_DIR_FAILED(9013, "Failed to rename the directory {0}."),
	IMPORT_CONTENT_FAILED(9014, "Failed to import the content."),
	LIVING_ATLAS_ACCESS_CREDENTIAL_STORED_SUCCESSFULLY(9015, "The Living Atlas access credential of type {0} was stored."),
	FAILED_TO_STORE_LIVING_ATLAS_ACCESS_CREDENTIAL(9016, "Failed to store the Living Atlas access credential of type {0}."),
	LIVING_ATLAS_ACCESS_CREDENTIAL_REMOVED_SUCCESSFULLY(9017, "The Living Atlas access credential of type {0} was removed."),
	FAILED_TO_REMOVE_LIVING_ATLAS_ACCESS_CREDENTIAL(9018, "Failed to remove the Living Atlas access credential of type {0}."),
	FAILED_TO_GET_LIVING_ATLAS_ACCESS_CREDENTIAL(9019, "Failed to get the Living Atlas access credential."),
	UNABLE_TO_GET_LICENSE_FROM_LOCAL_MACHINE(9020, "Unable to get the portal's license from this machine.");

	/** A log code with its parameters filled in. */
	public static final class Params implements LogCode {
		/**
		 * The constant this was made from. getCode delegates to it, so a filled code reports the
		 * same number as its constant.
		 */
		private final AdminLogCode code;
		private final String message;

		/**
		 * Only params(...) creates one, so message always holds the text after substitution.
		 */
		private Params(AdminLogCode code, String message) {
			this.code = code;
			this.message = message;
		}

		@Override
		public int getCode() {
			return code.getCode();
		}

		@Override
		public String message() {
			return message;
		}

		@Override
		public String toString() {
			return message;
		}
	}

	private final int code;
	private final String text;

	AdminLogCode(int code, String text) {
		this.code = code;
		this.text = text;
	}

	@Override
	public int getCode() {
		return code;
	}

	/** The message as it is, parameters unfilled. */
	@Override
	public String message() {
		return text;
	}

	/** This code with the parameters {0}, {1}, ... of its message replaced by the values. */
	public Params params(String... values) {
		// Example: DIR_PATH_EMPTY.params("content") has code 9001 and the message "The path of the
		// content directory is empty." A placeholder without a value stays as written, and values
		// beyond the placeholders are ignored.
		return new Params(this, AdminMessages.format(text, values));
	}
}
