package com.esri.arcgis.portal.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

/**
 * File and folder helpers of the portal. Text is read and written as UTF-8.
 */
public class FileUtil {

	/** Whether the file can be written, or, for a folder, a file can be created in it. */
	public static boolean canWrite(String path) {
		File f = new File(path);
		// A path that does not exist is never writable.
		if (!f.exists()) {
			return false;
		}
		if (!f.isDirectory()) {
			return f.canWrite();
		}
		// For a folder, a temporary file is actually created and deleted, so the answer reflects
		// real permission to create files.
		try {
			Files.delete(Files.createTempFile(f.toPath(), ".write", ".tmp"));
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Copies the folder's tree into dest (created as needed); existing files are replaced only if overwrite. */
	public static void copyDir(String src, String dest, boolean overwrite) throws IOException {
		File srcDir = new File(src);
		if (!srcDir.isDirectory()) {
			throw new IOException("Not a directory: " + src);
		}
		File destDir = new File(dest);
		// An existing destination folder is reused; its other files are kept.
		if (!destDir.isDirectory() && !destDir.mkdirs()) {
			throw new IOException("Cannot create directory: " + dest);
		}
		File[] children = srcDir.listFiles();
		if (children == null) {
			throw new IOException("Cannot list directory: " + src);
		}
		for (File child : children) {
			File target = new File(destDir, child.getName());
			if (child.isDirectory()) {
				copyDir(child.getPath(), target.getPath(), overwrite);
			} else {
				copyFile(child.getPath(), target.getPath(), overwrite);
			}
		}
	}

	/** Copies a file (parent folders created as needed); an existing dest is replaced only if overwrite. */
	public static void copyFile(String src, String dest, boolean overwrite) throws IOException {
		Path target = new File(dest).toPath();
		// An existing target is left untouched without overwrite.
		if (Files.exists(target) && !overwrite) {
			return;
		}
		if (target.getParent() != null) {
			Files.createDirectories(target.getParent());
		}
		// File attributes such as the modification time are copied too.
		Files.copy(new File(src).toPath(), target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
	}

	public static String readFileAsString(String path) throws IOException {
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Writes content to the file at path (parent folders created as needed).
	 * Argument order: path first, then content. overwrite true replaces the file's content, false appends to it.
	 */
	public static void writeStringToFile(String path, String content, boolean overwrite) throws IOException {
		Path target = new File(path).toPath();
		if (target.getParent() != null) {
			Files.createDirectories(target.getParent());
		}
		byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
		if (overwrite) {
			// Creates the file, or truncates an existing one.
			Files.write(target, bytes);
		} else {
			// Creates the file if missing, otherwise appends to its end.
			Files.write(target, bytes, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		}
	}

	/** Renames (moves) a file or folder; throws if that is not possible. */
	public static void renameTo(String src, String dest) throws IOException {
		// Fails if dest already exists, because no replace option is given.
		Files.move(new File(src).toPath(), new File(dest).toPath());
	}

	/** Deletes the folder with all its content (or the file); true if nothing is left at path. */
	public static boolean deleteDir(String path) {
		File f = new File(path);
		// For a plain file or a missing path the list is null, so only the delete below runs.
		File[] children = f.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteDir(child.getPath());
			}
		}
		f.delete();
		// A missing path also gives true; a child that cannot be deleted leaves its folder in
		// place and gives false.
		return !f.exists();
	}

	/** Whether both name the same folder once resolved (canonical paths). */
	public static boolean isSameDir(File dir1, File dir2) throws IOException {
		// Resolves ".." and links, so "/a/b/../c" and "/a/c" compare equal.
		return dir1.getCanonicalFile().equals(dir2.getCanonicalFile());
	}

	/**
	 * Opens a class path resource (resolved like {@link Class#getResourceAsStream(String)}), or else a file
	 * at that path; null if there is neither or the name is blank.
	 */
	public static InputStream getFileResourceAsStream(Class<?> clazz, String name) throws IOException {
		if (name == null || name.trim().isEmpty()) {
			return null;
		}
		// Class path resources take precedence over a file with the same path. The caller closes
		// the stream.
		InputStream is = clazz.getResourceAsStream(name);
		if (is == null && new File(name).isFile()) {
			is = new FileInputStream(name);
		}
		return is;
	}
}
