package net.calvevan.lj4l.core.io;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;

import net.calvevan.lj4l.core.io.ResultData.ResultState;

/**
 * The tail contract every LineReader keeps, checked against the file the reader's path names.
 */
public final class TailCheck {

	private TailCheck() {}

	/**
	 * Changes the content and moves the modification time on, as a later write would. File times
	 * may be coarse (SFTP gives whole seconds), so waiting is not enough.
	 */
	public static void change(Path file, String text, StandardOpenOption... options) throws IOException {
		FileTime before = Files.getLastModifiedTime(file);
		Files.writeString(file, text, options);
		Files.setLastModifiedTime(file, FileTime.fromMillis(before.toMillis() + 2000));
	}

	/**
	 * Writes two lines to file, then expects the reader to hand over both, then only an appended
	 * one, then nothing. Returns the lines handed over.
	 */
	public static List<String> assertTails(LineReader reader, Path file) throws IOException {
		Files.writeString(file, "a\nb\n");
		List<String> lines = new ArrayList<>();
		ResultData first = reader.readLines(lines::add);
		assertEquals(ResultState.SUCCESS, first.getState());
		assertEquals(2, first.getCount());
		assertEquals(100, first.getProgress());
		change(file, "c\n", StandardOpenOption.APPEND);
		assertEquals(1, reader.readLines(lines::add).getCount());
		assertEquals(List.of("a", "b", "c"), lines);
		ResultData nothingNew = reader.readLines(lines::add);
		assertEquals(ResultState.SUCCESS, nothingNew.getState());
		assertEquals(0, nothingNew.getCount());
		assertEquals(100, nothingNew.getProgress());
		return(lines);
	}

	/**
	 * Has the reader stop after the first of three lines: the next call hands over the other two
	 * though the file is unchanged. Text read ahead before a stop is dropped when the path is set
	 * again or the file shrinks.
	 */
	public static void assertResumesAfterStop(LineReader reader, String path, Path file) throws IOException {
		Files.writeString(file, "a\nb\nc\n");
		List<String> lines = new ArrayList<>();
		assertEquals(1, reader.readLines(line -> !lines.add(line)).getCount());
		assertEquals(2, reader.readLines(lines::add).getCount());
		assertEquals(List.of("a", "b", "c"), lines);
		lines.clear();
		reader.setPath(path);
		reader.readLines(line -> !lines.add(line));
		reader.setPath(path);
		reader.readLines(line -> !lines.add(line));
		change(file, "x\n");
		reader.readLines(lines::add);
		assertEquals(List.of("a", "a", "x"), lines);
	}

}
