package net.calvevan.lj4l.core.io.local;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.file.Paths;
import java.util.function.Supplier;

import net.calvevan.lj4l.core.io.LineWriter;
import net.calvevan.lj4l.core.io.ResultData;
import net.calvevan.lj4l.core.io.decorator.CountingOutputStream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Highly customizable writer of lines.
 * Provides a convenient line access to any local file type, even though style is high-profile line based style being the original and most universal mode to write text based files.
 */
public class LocalLineWriter implements LineWriter {

	private static final Logger LOG = LoggerFactory.getLogger(LocalLineWriter.class);

	private static final String ALREADY_CLOSED = "This local writer is already closed";
	private static final String CANNOT_WRITE_LINES_TO = "Cannot write lines to ";

	private boolean closed;
	private String path;
	/**
	 * Bytes written to the current path. A non-zero count makes the next write append instead of
	 * truncate.
	 */
	private CountingOutputStream decorator;
	private BufferedWriter writer;


	public LocalLineWriter() {
		this(null);
	}

	public LocalLineWriter(String pathToSet) {
		setPath(pathToSet);
	}


	/**
	 * Set the path for this local line writer.
	 * Automatically resets the counter of this local line writer
	 * @param pathToSet The path to set
	 */
	@Override
	public final void setPath(String pathToSet) {
		if(closed) throw(new IllegalStateException(ALREADY_CLOSED));
		if(pathToSet != null && StringUtils.isBlank(pathToSet)) throw(new IllegalArgumentException("Path may be null or must not be blank."));
		// Null is allowed, blank is rejected. Resetting the count below makes the first write
		// after a path change truncate the file.
		path = pathToSet;
		// Reset decorator counting stuff
		if(decorator != null) decorator.resetCount();
	}

	/**
	 * Remove the path from this local line writer.
	 * Automatically resets the counter of this local line writer.
	 */
	@Override
	public final void removePath() {
		setPath(null);
	}

	/**
	 * Write all supplied lines to the local file, appending once something has already been written to the current path
	 * @param lineSupplier The lambda expression to call for every line to be written
	 * @return A result data object containing various details about the state of the operation
	 */
	@Override
	public final ResultData writeLines(Supplier<String> lineSupplier) {
		if(closed) throw(new IllegalStateException(ALREADY_CLOSED));
		if(lineSupplier == null) throw(new IllegalArgumentException("Line supplier must not be null."));
		if(StringUtils.isBlank(path)) throw(new IllegalArgumentException(CANNOT_WRITE_LINES_TO + "a null or blank path."));
		return(doWriteLines(lineSupplier));
	}

	/**
	 * Opens the file per call, appending only when bytes were already counted, and writes lines
	 * until the supplier returns null.
	 */
	private ResultData doWriteLines(Supplier<String> lineSupplier) {
		int lineCount = 0;
		String line;
		// Check decorator
		if(decorator == null) decorator = new CountingOutputStream();
		// Check writer
		if(writer == null) writer = new BufferedWriter(new OutputStreamWriter(decorator));
		// Start writing
		// Enable try-with-resources to use safely the file i/o stream
		try(FileOutputStream output = new FileOutputStream(Paths.get(path).toFile(), decorator.getCount() > 0l)) {
			// Write lines
			decorator.setStream(output);
			line = lineSupplier.get();
			while(line != null) {
				writer.write(line);
				// Uses the platform line separator.
				writer.newLine();
				++lineCount;
				line = lineSupplier.get();
			}
			// Pushes buffered text through the decorator while the file is attached. Otherwise it
			// would reach the decorator after it detaches and land in its pending buffer.
			writer.flush();
		} catch(IOException ioe) {
			// Also covers failure to open the file. The writer always reports progress 0.
			return(new ResultData(ResultData.ResultState.IO_ERROR, ioe, 0));
		} finally {
			// Remove connection
			decorator.removeStream();
		}
		// Count is the number of lines written in this call.
		return(new ResultData(lineCount, 0));
	}

	/**
	 * Close this local line writer
	 */
	@Override
	public final void close() {
		// A second close does nothing. Afterwards setPath and writeLines throw
		// IllegalStateException.
		if(closed) return;
		closed = true;
		doClose();
	}

	private void doClose() {
		// Everything within try block to ensure finally block nullification of stuff is able to help GC
		try {
			if(decorator != null) decorator.close();
			if(writer != null) {
				try {
					writer.close();
					LOG.info("Closed.");
				} catch(IOException ignore) { }
			}
		} finally {
			decorator = null;
			writer = null;
		}
	}

}
