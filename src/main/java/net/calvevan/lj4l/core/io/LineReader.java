package net.calvevan.lj4l.core.io;

import java.io.Closeable;

/**
 * Highly customizable reader of lines.
 * Provides a convenient line access to any file type, even though style is high-profile line based style being the original and most universal mode to read text based files.
 */
public interface LineReader extends Closeable {

	/**
	 * Set the path for this line reader.
	 * Automatically resets the counter of this line reader
	 * @param pathToSet The path to set
	 */
	void setPath(String pathToSet);

	/**
	 * Remove the path from this line reader.
	 * Automatically resets the counter of this line reader.
	 */
	void removePath();

	/**
	 * Read all lines added to the file since the most recent read
	 * @param lineConsumer The lambda expression to call for every line read
	 * @return A result data object containing various details about the state of the operation
	 */
	ResultData readLines(LineConsumer lineConsumer);

	/**
	 * Check if some tested path really exists
	 * @param pathToTest The path to test
	 * @return Flag indicating whether the test path really exists or does not
	 */
	boolean exists(String pathToTest);

	/**
	 * Close this line reader
	 */
	@Override
	void close();


	/**
	 * Functional interface
	 */
	@FunctionalInterface
	interface LineConsumer {

		/**
		 * Whenever a new line has been read, this lambda is called to process that line
		 * @param line The line from the file
		 * @return Flag indicating whether more lines are wanted
		 */
		boolean acceptAndWantsMore(String line);

	}

}
