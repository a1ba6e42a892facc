package com.esri.arcgis.portal.admin.core.site.backuprestore;

/**
 * Constants of the site's backup and restore.
 */
public class BackupRestoreConstants {
	/** Files left out when content is copied for a backup or a restore: lock files and desktop litter. */
	public static final String[] EXCLUDED_FILES = {".lock", ".DS_Store", "Thumbs.db"};
}
