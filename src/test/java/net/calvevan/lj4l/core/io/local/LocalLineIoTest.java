/*
 * Tests for the local line writer and reader on files in a JUnit temporary folder. The writer
 * replaces the file on its first call after a path is set and appends on later calls. Problems
 * such as a folder path or a missing file come back as result states, not exceptions. The reader
 * is checked against the shared tail contract.
 */
package net.calvevan.lj4l.core.io.local;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;

import net.calvevan.lj4l.core.io.ResultData;
import net.calvevan.lj4l.core.io.ResultData.ResultState;
import net.calvevan.lj4l.core.io.TailCheck;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalLineIoTest {

	@TempDir
	Path dir;

	/**
	 * The supplier hands out the lines in order and then null, and the null ends the write.
	 */
	static ResultData write(LocalLineWriter writer, String... lines) {
		Iterator<String> it = List.of(lines).iterator();
		return(writer.writeLines(() -> it.hasNext() ? it.next() : null));
	}

	@Test
	void writerTruncatesFirstThenAppends() throws IOException {
		Path file = dir.resolve("out.txt");
		Files.writeString(file, "old\n");
		LocalLineWriter writer = new LocalLineWriter(file.toString());
		ResultData first = write(writer, "a", "b", "c");
		assertEquals(ResultState.SUCCESS, first.getState());
		assertEquals(3, first.getCount());
		assertEquals(2, write(writer, "d", "e").getCount());
		assertEquals(List.of("a", "b", "c", "d", "e"), Files.readAllLines(file));
		// Setting the path again, even to the same file, makes the next write truncate, so only
		// "f" is left.
		writer.setPath(file.toString());
		write(writer, "f");
		assertEquals(List.of("f"), Files.readAllLines(file));
		writer.close();
		// Once the writer is closed, both setPath and writeLines throw IllegalStateException.
		assertThrows(IllegalStateException.class, () -> writer.setPath(file.toString()));
		assertThrows(IllegalStateException.class, () -> write(writer, "g"));
	}

	@Test
	void writerReportsIoErrorForDirectory() {
		// A folder cannot be written as a file. The result reports IO_ERROR and keeps the caught
		// exception.
		ResultData result = write(new LocalLineWriter(dir.toString()), "a");
		assertEquals(ResultState.IO_ERROR, result.getState());
		assertNotNull(result.getCaught());
	}

	@Test
	void readerTailsFile() throws IOException {
		Path file = dir.resolve("in.txt");
		LocalLineReader reader = new LocalLineReader(file.toString());
		TailCheck.assertTails(reader, file);
		reader.close();
		assertThrows(IllegalStateException.class, () -> reader.readLines(line -> true));
	}

	@Test
	void readerResumesAfterConsumerStops() throws IOException {
		Path file = dir.resolve("in.txt");
		TailCheck.assertResumesAfterStop(new LocalLineReader(file.toString()), file.toString(), file);
	}

	@Test
	void readerReportsMissingFile() {
		String missing = dir.resolve("missing.txt").toString();
		LocalLineReader reader = new LocalLineReader(missing);
		// exists is true for the folder too, so it tests the path for existence, not for being a
		// regular file.
		assertEquals(ResultState.FILE_NOT_FOUND, reader.readLines(line -> true).getState());
		assertFalse(reader.exists(missing));
		assertTrue(reader.exists(dir.toString()));
	}

}
