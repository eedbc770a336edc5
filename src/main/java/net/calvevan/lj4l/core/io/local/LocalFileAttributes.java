package net.calvevan.lj4l.core.io.local;

import java.io.File;
import java.nio.file.Paths;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps one non-blank path. Every query hits the file system again, so no value is cached between
 * calls.
 */
public final class LocalFileAttributes {

	private static final Logger LOG = LoggerFactory.getLogger(LocalFileAttributes.class);

	private final String path;
	private final File file;

	// Avoid spamming
	private int currentLogState;


	public LocalFileAttributes(String pathToSet) {
		// Null, empty and whitespace-only paths are rejected.
		if(StringUtils.isBlank(pathToSet)) throw(new IllegalArgumentException("Path must not be null or blank."));
		path = pathToSet;
		file = Paths.get(path).toFile();
		// Logs the initial found or missing state at once.
		refresh();
	}


	public final String getPath() {
		return path;
	}

	/**
	 * Get the file handle linked to this set of file attributes
	 * @return The file linked to these file attributes
	 */
	public final File getFile() {
		return file;
	}

	/**
	 * Refresh the file attributes linked to the path held by this file attributes instance
	 */
	public final void refresh() {
		if (file.exists()) logAttributesState(1);
		else logAttributesState(2);
	}

	/**
	 * State 0 is the start, 1 is found and 2 is missing. Only a change of state is logged, so
	 * polling an unchanged file logs once.
	 */
	private void logAttributesState(final int newLogState) {
		if(currentLogState == newLogState) return;
		// Update log state
		currentLogState = newLogState;
		// Log current status
		if(currentLogState == 1) LOG.info("Got attributes for {}", path);
		else if(currentLogState == 2) LOG.warn("File {} not found.", path);
	}

	/**
	 * Flag indicating whether the attributes held by this instance of file attributes are useful
	 * @return Flag indicating whether the attributes held by this instance of file attributes are useful
	 */
	public final boolean isValid() {
		return true;
	}

	/**
	 * Flag indicating whether the file path linked to this instance of file attributes really exists
	 * @return Flag indicating whether the file path linked to this instance of file attributes really exists
	 */
	public final boolean fileExists() {
		return file.exists();
	}

	/**
	 * Get the size in bytes, or zero if the linked entry is not a regular file
	 * @return The size in bytes, or zero if the linked entry is not a regular file
	 */
	public final long lengthInBytes() {
		// Missing files and directories both report 0.
		return file.isFile() ? file.length() : 0l;
	}

	/**
	 * Get the last modified time in milliseconds of the file linked to this instance of file attributes as referenced by file path
	 * @return The last modified time in milliseconds of the file
	 */
	public final long lastModifiedInMillis() {
		// File.lastModified gives 0 when the file does not exist or cannot be read.
		return file.lastModified();
	}

	/**
	 * Flag indicating whether the linked path points to a file or not
	 * @return Flag indicating whether the linked path points to a file or not
	 */
	public final boolean isFile() {
		return file.isFile();
	}

}
