package net.calvevan.lj4l.core.io.remote.sftp;

import static net.calvevan.lj4l.core.io.ResultData.ResultState.FILE_NOT_FOUND;
import static net.calvevan.lj4l.core.io.ResultData.ResultState.IO_ERROR;
import static net.calvevan.lj4l.core.io.ResultData.ResultState.NOT_CONNECTED;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import net.calvevan.lj4l.core.io.LineReader;
import net.calvevan.lj4l.core.io.ResultData;
import net.calvevan.lj4l.core.io.decorator.CountingInputStream;
import net.calvevan.lj4l.core.io.remote.ConnectedTestable;
import net.calvevan.lj4l.core.io.remote.error.NotConnectedException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tails a remote text file. Each readLines() call reads only bytes beyond the count held by the
 * CountingInputStream, resuming with a new SFTP stream at that offset.
 */
public class SftpLineReader implements LineReader, ConnectedTestable {

  private static final Logger LOG = LoggerFactory.getLogger(SftpLineReader.class);
  private static final String ALREADY_CLOSED = "This SFTP reader is already closed";
  private static final String CANNOT_READ_LINES_FROM = "Cannot read lines from ";

  private final SftpChannel channel;
  private final boolean autoCloseChannel;

  private boolean closed;

  private String path;
  private CountingInputStream decorator;
  private BufferedReader reader;
  /**
   * Attributes for the read path and for the last exists() query. One object is shared when both
   * paths are equal.
   */
  private SftpFileAttributes readAttributes;
  private SftpFileAttributes existsAttributes;
  private long prevLastModifiedInMillis = 0L;

  public SftpLineReader(SftpChannel channel, boolean autoCloseChannel) {
    this(channel, autoCloseChannel, null);
  }

  public SftpLineReader(SftpChannel channel, boolean autoCloseChannel, String path) {
    if (channel == null) {
      throw new IllegalArgumentException("SFTP channel must not be null.");
    }
    this.channel = channel;
    this.autoCloseChannel = autoCloseChannel;
    setPath(path);
  }

  @Override
  public final void setPath(String path) {
    if (closed) {
      throw new IllegalStateException(ALREADY_CLOSED);
    }
    // null means no path; only a blank path is rejected.
    if ((path != null) && StringUtils.isBlank(path)) {
      throw new IllegalArgumentException("Path may be null or must not be blank.");
    }
    this.path = path;
    // A new path restarts at byte 0 and forgets the modification time, so the next readLines()
    // reads the whole file.
    if (decorator != null) {
      decorator.resetCount();
    }
    // Text read ahead from the previous path is dropped.
    reader = null;
    readAttributes = null;
    prevLastModifiedInMillis = 0L;
  }

  @Override
  public final void removePath() {
    setPath(null);
  }

  @Override
  public final ResultData readLines(LineConsumer lineConsumer) {
    // Zero timeout and interval mean exactly one connect attempt.
    return readLines(lineConsumer, true, 0L, 0L);
  }

  public final ResultData readLines(LineConsumer lineConsumer, boolean autoConnect, long timeoutInSeconds, long tryIntervalInSeconds) {
    if (closed) {
      throw new IllegalStateException(ALREADY_CLOSED);
    }
    if (lineConsumer == null) {
      throw new IllegalArgumentException("Line consumer must not be null.");
    }
    if (StringUtils.isBlank(path)) {
      throw new IllegalArgumentException(CANNOT_READ_LINES_FROM + "a null or blank path.");
    }
    if (!isConnected() && autoConnect) {
      try {
        // The result is ignored; isConnected() below decides.
        channel.connect(timeoutInSeconds, tryIntervalInSeconds);
      } catch (NotConnectedException e) {
        return new ResultData(NOT_CONNECTED, e, 0);
      }
    }
    if (!isConnected()) {
      return new ResultData(NOT_CONNECTED, 0);
    }
    // Refresh the read attributes
    checkAndRefreshReadAttributes();
    // Make sure we are connected
    if (!readAttributes.isValid() && !isConnected()) {
      return new ResultData(NOT_CONNECTED, 0);
    }
    // Check for an existing regular file
    if (readAttributes.fileExists() && readAttributes.isFile()) {
      // Create count decorator first time
      if (decorator == null) {
        decorator = new CountingInputStream();
      }
      // Read new bytes if necessary
      long lastModifiedInMillis = readAttributes.lastModifiedInMillis();
      long lengthInBytes = readAttributes.lengthInBytes();
      // Both mtime and length must differ. mtime has second resolution, so growth within the same
      // second as the last read waits for a later change. A changed mtime with an equal length
      // leaves prevLastModifiedInMillis unchanged. A read left unfinished (mtime 0) is always resumed.
      if ((prevLastModifiedInMillis == 0L)
          || ((lastModifiedInMillis != prevLastModifiedInMillis) && (lengthInBytes != decorator.getCount()))) {
        // Store current modification time
        prevLastModifiedInMillis = lastModifiedInMillis;
        // Reset count if file reduced compared to number of read bytes …
        // (We may miss some lines at that point, because after the reduction, the file may have been grown again and we cannot
        // detect it.)
        if (lengthInBytes < decorator.getCount()) {
          // A shrunk file is reread from byte 0. For example, 500 bytes read and a file now 200
          // bytes starts again at offset 0.
          decorator.resetCount();
          reader = null;
        }
        return doReadLines(lineConsumer, lengthInBytes);
      }
      // Nothing new: 0 lines and 100 % progress.
      return new ResultData(0, 100);
    }
    // No file exists that could be read …
    return new ResultData(FILE_NOT_FOUND, 0);
  }

  private void checkAndRefreshReadAttributes() {
    // Reuses the exists() snapshot when it is for the same path.
    if ((readAttributes == null) && (existsAttributes != null) && existsAttributes.getPath().equals(path)) {
      readAttributes = existsAttributes;
    }
    if (readAttributes == null) {
      readAttributes = new SftpFileAttributes(channel, path);
    } else {
      readAttributes.refresh();
    }
  }

  private ResultData doReadLines(LineConsumer lineConsumer, long lengthInBytes) {
    // Create reader first time
    if (reader == null) {
      // Kept across calls and decoding with the platform default charset. Characters it buffered
      // past the last delivered line are delivered next time, while the new stream resumes at the
      // byte count.
      reader = new BufferedReader(new InputStreamReader(decorator));
    }
    boolean carryOn = true;
    int lineCount = 0;
    // Open remote input stream
    try (SftpInputStream in = new SftpInputStream(channel, path, decorator.getCount())) {
      decorator.setStream(in);
      // A declining consumer leaves the next line for the next call.
      for (String line = reader.readLine(); carryOn && (line != null); line = carryOn ? reader.readLine() : null) {
        carryOn = lineConsumer.acceptAndWantsMore(line);
        // The line on which the consumer returned false is counted too.
        lineCount++;
      }
      // An unfinished read forgets the modification time, so the next call resumes it.
      if (!carryOn) {
        prevLastModifiedInMillis = 0L;
      }
    } catch (NotConnectedException e) {
      prevLastModifiedInMillis = 0L;
      return new ResultData(NOT_CONNECTED, e, getProgress(lengthInBytes));
    } catch (IOException e) {
      prevLastModifiedInMillis = 0L;
      return new ResultData(IO_ERROR, e, getProgress(lengthInBytes));
    } finally {
      decorator.removeStream();
    }
    return new ResultData(lineCount, getProgress(lengthInBytes));
  }

  private int getProgress(long lengthInBytes) {
    // For example, 750 of 1000 bytes gives 75. A zero length gives 100. A file grown during
    // reading can give over 100.
    return (lengthInBytes > 0) ? (int) ((decorator.getCount() * 100L) / lengthInBytes) : 100;
  }

  @Override
  public final boolean exists(String pathToTest) {
    if (closed) {
      throw new IllegalStateException(ALREADY_CLOSED);
    }
    if (StringUtils.isBlank(pathToTest)) {
      throw new IllegalArgumentException("Path must not be null or blank.");
    }
    checkAndRefreshExistsAttributes(pathToTest);
    return existsAttributes.fileExists();
  }

  private void checkAndRefreshExistsAttributes(String pathToTest) {
    if ((existsAttributes == null) && (readAttributes != null) && readAttributes.getPath().equals(pathToTest)) {
      existsAttributes = readAttributes;
    }
    // Refreshes for the same path, otherwise replaces the snapshot.
    if ((existsAttributes != null) && existsAttributes.getPath().equals(pathToTest)) {
      existsAttributes.refresh();
    } else {
      existsAttributes = new SftpFileAttributes(channel, pathToTest);
    }
  }

  @Override
  public final boolean isConnected() {
    // A closed reader reports not connected whatever the channel's state.
    return !closed && channel.isConnected();
  }

  @Override
  public final void close() {
    if (closed) {
      return;
    }
    // Set first, so a second close() returns at once.
    closed = true;
    doClose();
    if (autoCloseChannel) {
      // The channel is closed only when this reader owns it.
      channel.close();
    }
  }

  private void doClose() {
    try {
      if (decorator != null) {
        decorator.close();
      }
      if (reader != null) {
        try {
          reader.close();
          LOG.info("Closed.");
        } catch (IOException ie) {
          // Ignore
        }
      }
    } finally {
      decorator = null;
      reader = null;
      readAttributes = null;
      existsAttributes = null;
    }
  }

}
