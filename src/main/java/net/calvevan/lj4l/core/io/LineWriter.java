package net.calvevan.lj4l.core.io;

import java.io.Closeable;
import java.util.function.Supplier;

/**
 * Highly customizable writer of lines.
 * Provides a convenient line access to any file type, even though style is high-profile line based style being the original and most universal mode to write text based files.
 */
public interface LineWriter extends Closeable {

	/**
	 * Set the path for this line writer.
	 * Automatically resets the counter of this line writer
	 * @param pathToSet The path to set
	 */
	void setPath(String pathToSet);

	/**
	 * Remove the path from this line writer.
	 * Automatically resets the counter of this line writer.
	 */
	void removePath();

	/**
	 * Write all lines supplied until the supplier returns null
	 * @param lineSupplier The lambda expression to call for every line to be written
	 * @return A result data object containing various details about the state of the operation
	 */
	ResultData writeLines(Supplier<String> lineSupplier);

	/**
	 * Close this line writer
	 */
	@Override
	void close();

}
