package com.esri.arcgis.portal.admin.core.util;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.admin.AdminLogCode;
import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreConnection;
import com.esri.arcgis.portal.admin.core.store.FileConfigStore;
import com.esri.arcgis.portal.admin.core.store.content.ContentStore;
import com.esri.arcgis.portal.admin.core.store.content.FileSystemContentStore;
import com.esri.arcgis.portal.util.FileUtil;
import com.esri.arcgis.portal.util.PathFinder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * Helpers of the site's configuration: the content directory (copying, validation),
 * the content store JSON (<code>{"type": "fileStore", "provider": "FileSystem", "connectionString": dir}</code>),
 * the product configuration file, threads and the keycodes folder.
 */
public class ConfigUtil {
	public static final String TYPE = "type";
	public static final String PROVIDER = "provider";
	public static final String FILE_STORE = "fileStore";
	public static final String FILE_SYSTEM = "FileSystem";

	/** Sets key to value in the properties read from the stream and saves them to the file at path. */
	public static void updateProductConfiguration(InputStream is, String path, String key, String value) throws ConfigurationException {
		PropertiesConfiguration props = new PropertiesConfiguration();
		// Must come before load; otherwise values containing commas are split into lists and saved
		// back that way.
		props.setDelimiterParsingDisabled(true);
		props.load(is);
		props.setProperty(key, value);
		// The saved file holds every property read from the stream, not just key.
		props.save(new File(path));
	}

	public static void copyDir(String src, String dest, boolean overwrite) throws IOException {
		copyDir(src, dest, overwrite, null, null);
	}

	public static void copyDir(String src, String dest, boolean overwrite, List<String> excludes) throws IOException {
		copyDir(src, dest, overwrite, null, excludes);
	}

	/**
	 * Copies the src tree into dest. If includes is not null, only the files and folders at or under one of
	 * those paths (of the src tree) are copied. Files and folders whose name (or path relative to src) is in
	 * excludes are left out. Existing files are replaced only if overwrite.
	 */
	public static void copyDir(String src, String dest, final boolean overwrite, Set<Path> includes, List<String> excludes) throws IOException {
		// Both roots are absolute and normalized so the equals and startsWith tests below compare
		// like with like.
		final Path srcRoot = Paths.get(src).toAbsolutePath().normalize();
		final Path destRoot = Paths.get(dest).toAbsolutePath().normalize();
		final List<Path> included = new ArrayList<Path>();
		if (includes != null) {
			for (Path p : includes) {
				// A relative include is resolved against the working directory, not against src.
				included.add(p.toAbsolutePath().normalize());
			}
		}
		final boolean all = includes == null;
		final List<String> excluded = excludes == null ? Collections.<String>emptyList() : excludes;
		Files.createDirectories(destRoot);
		Files.walkFileTree(srcRoot, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
				// The root itself is never excluded or filtered.
				if (dir.equals(srcRoot)) {
					return FileVisitResult.CONTINUE;
				}
				// Skipping destRoot keeps a dest inside src from being copied into itself. Folders
				// that only lead to an include are walked but not created.
				if (dir.equals(destRoot) || isExcluded(dir) || !(all || isIncluded(dir) || isAncestorOfIncluded(dir))) {
					return FileVisitResult.SKIP_SUBTREE;
				}
				if (all || isIncluded(dir)) {
					Files.createDirectories(target(dir));
				}
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
				if (!isExcluded(file) && (all || isIncluded(file))) {
					Path target = target(file);
					if (overwrite || !Files.exists(target)) {
						// Parents are made here because ancestors of an include are never created
						// in preVisitDirectory.
						Files.createDirectories(target.getParent());
						// REPLACE_EXISTING only matters when overwrite is set, since existing
						// targets were skipped otherwise; COPY_ATTRIBUTES keeps file times.
						Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
					}
				}
				return FileVisitResult.CONTINUE;
			}

			private Path target(Path p) {
				return destRoot.resolve(srcRoot.relativize(p).toString());
			}

			private boolean isExcluded(Path p) {
				// An exclusion matches a bare name anywhere in the tree or a path from src with
				// '/' separators, e.g. "logs" or "data/tmp.txt".
				String relative = srcRoot.relativize(p).toString().replace(File.separatorChar, '/');
				return excluded.contains(p.getFileName().toString()) || excluded.contains(relative);
			}

			private boolean isIncluded(Path p) {
				for (Path i : included) {
					// startsWith compares whole name elements, so "a/bc" is not under "a/b".
					if (p.startsWith(i)) {
						return true;
					}
				}
				return false;
			}

			private boolean isAncestorOfIncluded(Path p) {
				for (Path i : included) {
					if (i.startsWith(p)) {
						return true;
					}
				}
				return false;
			}
		});
	}

	/** Throws a PortalException unless dir is an existing, writable content directory with content in it. */
	public static void validateContentDir(String dir) {
		// Checks run in order empty, missing, not writable, no content; the first failing one is
		// reported.
		if (dir == null || dir.trim().isEmpty()) {
			throw new PortalException(AdminLogCode.SHARED_CONTENT_FOLDER_EMPTY);
		}
		File f = new File(dir);
		if (!f.isDirectory()) {
			throw new PortalException(AdminLogCode.SHARED_CONTENT_FOLDER_NOT_EXISTS);
		}
		if (!FileUtil.canWrite(dir)) {
			throw new PortalException(AdminLogCode.SHARED_CONTENT_FOLDER_HAS_NO_WRITE_ACCESS);
		}
		String[] children = f.list();
		// list() returns null on an I/O error, which also counts as no content.
		if (children == null || children.length == 0) {
			throw new PortalException("The content directory has no content: " + dir);
		}
	}

	/** Throws a PortalException unless path is an existing, writable directory; name names it in the message. */
	public static void validateDir(String name, String path) {
		// Same order as validateContentDir, but an empty folder passes.
		if (path == null || path.trim().isEmpty()) {
			throw new PortalException(AdminLogCode.DIR_PATH_EMPTY.params(name).message());
		}
		if (!new File(path).isDirectory()) {
			throw new PortalException("The " + name + " directory " + path + " does not exist or is not a directory.");
		}
		if (!FileUtil.canWrite(path)) {
			throw new PortalException("The " + name + " directory " + path + " cannot be written to.");
		}
	}

	/**
	 * The content store JSON of a backup: backupPath is a folder holding the backed up config store's files,
	 * whose content store config is the content directory. Null if there is no such folder or config.
	 */
	public static String getContentStoreJson(String backupPath) {
		if (backupPath == null || !new File(backupPath).isDirectory()) {
			return null;
		}
		ConfigStoreConnection connection = new ConfigStoreConnection();
		// The backup folder itself serves as the root of the file config store.
		connection.put(ConfigStoreConnection.CONNECTION_STRING, new File(backupPath).getAbsolutePath());
		FileConfigStore store = new FileConfigStore();
		store.connect(connection);
		String contentDir;
		try {
			contentDir = store.getContentStoreConfig();
		} finally {
			// Disconnect even when reading the config fails.
			store.disconnect();
		}
		if (contentDir == null) {
			return null;
		}
		JSONObject json = new JSONObject();
		json.put(TYPE, FILE_STORE);
		json.put(PROVIDER, FILE_SYSTEM);
		json.put(ConfigStoreConnection.CONNECTION_STRING, contentDir);
		return json.toString();
	}

	/**
	 * Creates the content store that the JSON describes, after checking its directory with
	 * {@link #validateDir(String, String)} (name: how messages call it). Only file stores are supported.
	 */
	public static ContentStore validateAndCreateStore(String name, String contentStoreJson) throws Exception {
		if (contentStoreJson == null || contentStoreJson.trim().isEmpty()) {
			throw new PortalException("No content store configuration was given for " + name + ".");
		}
		JSONObject json = new JSONObject(contentStoreJson);
		String type = json.optString(TYPE);
		// An empty type is taken as a file store; any other type but fileStore is rejected.
		if (!type.isEmpty() && !FILE_STORE.equals(type)) {
			throw new PortalException("The content store type " + type + " is not supported.");
		}
		String dir = json.optString(ConfigStoreConnection.CONNECTION_STRING);
		// The directory only has to exist and be writable; unlike validateContentDir it may be
		// empty.
		validateDir(name, dir);
		FileSystemContentStore store = new FileSystemContentStore(dir);
		// The store keeps the given JSON, extra keys included.
		store.setContentStoreJson(json);
		return store;
	}

	/** A thread factory whose threads are daemons (they do not keep the JVM running). */
	public static ThreadFactory getDaemonThreadFactory() {
		// Names and priority come from the default factory; only the daemon flag changes.
		final ThreadFactory delegate = Executors.defaultThreadFactory();
		return new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = delegate.newThread(r);
				t.setDaemon(true);
				return t;
			}
		};
	}

	/** The keycodes folder: the configured folder, a relative one taken under the portal's home (blank: the home). */
	public static String getKeyCodesDir(String configuredDir) {
		// Examples: null or blank gives the home; "keycodes" gives home/keycodes; an absolute path
		// stays as it is. Surrounding blanks are trimmed.
		File dir = new File(configuredDir == null ? "" : configuredDir.trim());
		if (!dir.isAbsolute()) {
			dir = new File(PathFinder.getPortalHomeDir(), dir.getPath());
		}
		return dir.getAbsolutePath();
	}
}
