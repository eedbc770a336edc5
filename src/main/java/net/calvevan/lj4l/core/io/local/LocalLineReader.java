package net.calvevan.lj4l.core.io.local;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import net.calvevan.lj4l.core.io.LineReader;
import net.calvevan.lj4l.core.io.ResultData;
import net.calvevan.lj4l.core.io.decorator.CountingInputStream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Highly customizable reader of lines.
 * Provides a convenient line access to any local file type, even though style is high-profile line based style being the original and most universal mode to read text based files.
 */
public class LocalLineReader implements LineReader {

	private static final Logger LOG = LoggerFactory.getLogger(LocalLineReader.class);

	private static final String ALREADY_CLOSED = "This local reader is already closed";
	private static final String CANNOT_READ_LINES_FROM = "Cannot read lines from ";

	private boolean closed;
	private String path;
	private CountingInputStream decorator;
	private BufferedReader reader;
	/**
	 * Attributes for the read path and for the last exists() query. One instance is shared when
	 * both paths are equal.
	 */
	private LocalFileAttributes readAttributes, existsAttributes;

	/**
	 * 0 means nothing has been read from the current path yet, or the last read was left unfinished.
	 */
	private long prevLastModifiedInMillis;


	public LocalLineReader() {
		this(null);
	}

	public LocalLineReader(String pathToSet) {
		prevLastModifiedInMillis = 0l;
		setPath(pathToSet);
	}


	/**
	 * Set the path for this local line reader.
	 * Automatically resets the counter of this local line reader
	 * @param pathToSet The path to set
	 */
	@Override
	public final void setPath(String pathToSet) {
		if(closed) throw(new IllegalStateException(ALREADY_CLOSED));
		// Null means no path. Blank is rejected.
		if(pathToSet != null && StringUtils.isBlank(pathToSet)) throw(new IllegalArgumentException("Path may be null or must not be blank."));
		path = pathToSet;
		// Reset decorator counting stuff
		if(decorator != null) decorator.resetCount();
		// Drop text read ahead from the previous path
		reader = null;
		// Dispose the attributes held for read operations so that they are re-built
		readAttributes = null;
		// On a new path set by user, assume no existing previous reads occurred
		prevLastModifiedInMillis = 0l;
	}

	/**
	 * Remove the path from this local line reader.
	 * Automatically resets the counter of this local line reader.
	 */
	@Override
	public final void removePath() {
		setPath(null);
	}

	/**
	 * Read all lines added to the local file since the most recent read
	 * @param lineConsumer The lambda expression to call for every line read
	 * @return A result data object containing various details about the state of the operation
	 */
	@Override
	public final ResultData readLines(LineReader.LineConsumer lineConsumer) {
		if(closed) throw(new IllegalStateException(ALREADY_CLOSED));
		if(lineConsumer == null) throw(new IllegalArgumentException("Line consumer must not be null."));
		if(StringUtils.isBlank(path)) throw(new IllegalArgumentException(CANNOT_READ_LINES_FROM + "a null or blank path."));
		checkAndRefreshReadAttributes();
		// Check the file really exists, and is a file
		if(!readAttributes.fileExists() || !readAttributes.isFile()) return(new ResultData(ResultData.ResultState.FILE_NOT_FOUND, 0));
		// Check decorator
		if(decorator == null) decorator = new CountingInputStream();
		// If no new data has arrived we can shortcut the process
		long lastModifiedInMillis = readAttributes.lastModifiedInMillis(), lengthInBytes = readAttributes.lengthInBytes();
		// Nothing new if the modification time is unchanged or every byte is already counted. That
		// returns 0 lines at 100%. A read left unfinished (time 0) is always resumed.
		if(prevLastModifiedInMillis != 0l && (lastModifiedInMillis == prevLastModifiedInMillis || lengthInBytes == decorator.getCount())) {
			return(new ResultData(0, 100));
		}
		// Now we can safely update the return variable representing the last modification data
		// Save lengths to let progress be evaluated throughout the process of reading lines
		prevLastModifiedInMillis = lastModifiedInMillis;
		// File shrank, e.g. 500 bytes counted but now 200 long. Read again from byte 0.
		if(lengthInBytes < decorator.getCount()) {
			// Length shrunk: start from scratch
			decorator.resetCount();
			reader = null;
		}
		// Do low-level i/o lines reading
		return(doReadLines(lineConsumer, lengthInBytes));
	}

	/**
	 * Each call reopens the file, skips the bytes counted so far and reads until end of file or
	 * until the consumer declines more.
	 */
	private ResultData doReadLines(LineReader.LineConsumer lineConsumer, long lengthInBytes) {
		int lineCount = 0;
		String line;
		boolean carryOn = true;
		// Check reader
		if(reader == null) reader = new BufferedReader(new InputStreamReader(decorator));
		// Start reading
		// Enable try-with-resources to use safely the file i/o stream
		try(FileInputStream input = new FileInputStream(readAttributes.getFile())) {
			// Skip the bytes already read in previous passes
			long toBeSkipped = decorator.getCount();
			if(toBeSkipped > 0l) {
				// Skips on the raw file stream because the decorator's skip throws. A short skip
				// gives SKIP_ERROR.
				long skipped = input.skip(toBeSkipped);
				if(skipped < toBeSkipped) return(new ResultData(ResultData.ResultState.SKIP_ERROR, getProgress(lengthInBytes)));
			}
			// Read lines
			decorator.setStream(input);
			// The reader is reused across calls. The count tracks bytes it pulled through the
			// decorator, not bytes of delivered lines.
			line = reader.readLine();
			while(carryOn && line != null) {
				// A line the consumer declines after is still counted.
				carryOn = lineConsumer.acceptAndWantsMore(line);
				++lineCount;
				// A declining consumer leaves the next line for the next call.
				line = carryOn ? reader.readLine() : null;
			}
			// An unfinished read forgets the modification time, so the next call resumes it.
			if(!carryOn) prevLastModifiedInMillis = 0l;
		} catch(IOException ioe) {
			prevLastModifiedInMillis = 0l;
			// Carries the exception and the progress reached so far.
			return(new ResultData(ResultData.ResultState.IO_ERROR, ioe, getProgress(lengthInBytes)));
		} finally {
			// REMOVE connection
			decorator.removeStream();
		}
		// The decorator is detached without reset, so the next call resumes at this byte offset.
		return(new ResultData(lineCount, getProgress(lengthInBytes)));
	}

	private int getProgress(long lengthInBytes) {
		// Bytes counted as a percentage of file length, e.g. 1500 of 2000 gives 75. An empty file
		// gives 100.
		return(lengthInBytes > 0l ? (int)((decorator.getCount() * 100l) / lengthInBytes) : 100);
	}

	private void checkAndRefreshReadAttributes() {
		if(readAttributes == null) {
			// Reuse the exists() attributes for the same path rather than building a second
			// instance.
			if(existsAttributes != null && existsAttributes.getPath().equals(path)) readAttributes = existsAttributes;
		}
		if(readAttributes == null) readAttributes = new LocalFileAttributes(path);
		else readAttributes.refresh();
	}

	/**
	 * Check if some tested local path really exists
	 * @param pathToTest The local path to test
	 * @return Flag indicating whether the test local path really exists or does not
	 */
	@Override
	public final boolean exists(String pathToTest) {
		if(closed) throw(new IllegalStateException(ALREADY_CLOSED));
		if(StringUtils.isBlank(pathToTest)) throw(new IllegalArgumentException("Path must not be null or blank."));
		checkAndRefreshExistsAttributes(pathToTest);
		return(existsAttributes.fileExists());
	}

	private void checkAndRefreshExistsAttributes(String pathToTest) {
		if(existsAttributes == null) {
			if(readAttributes != null && readAttributes.getPath().equals(pathToTest)) existsAttributes = readAttributes;
		}
		// A different path replaces the instance, which may also be the one shared with reads.
		if(existsAttributes == null || !existsAttributes.getPath().equals(pathToTest)) existsAttributes = new LocalFileAttributes(pathToTest);
		else existsAttributes.refresh();
	}

	/**
	 * Close this local line reader
	 */
	@Override
	public final void close() {
		// A second close does nothing. Afterwards setPath, readLines and exists throw
		// IllegalStateException.
		if(closed) return;
		closed = true;
		doClose();
	}

	private void doClose() {
		// Everything within try block to ensure finally block nullification of stuff is able to help GC
		try {
			if(decorator != null) decorator.close();
			if(reader != null) {
				try {
					reader.close();
					LOG.info("Closed.");
				} catch(IOException ignore) { }
			}
		} finally {
			decorator = null;
			reader = null;
			// Remove all attributes
			readAttributes = existsAttributes = null;
		}
	}

}
