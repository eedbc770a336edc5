package net.calvevan.lj4l.core.io.remote.sftp;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.function.Supplier;

import net.calvevan.lj4l.core.io.LineWriter;
import net.calvevan.lj4l.core.io.ResultData;
import net.calvevan.lj4l.core.io.decorator.CountingOutputStream;
import net.calvevan.lj4l.core.io.remote.ConnectedTestable;
import net.calvevan.lj4l.core.io.remote.error.NotConnectedException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SFTP-backed line-by-line text/ASCII file writer.
 *
 * A SFTP writer can change the remote path, that is, write different files.
 * Note that this implementation is <b>not</b> thread-safe and has to be protected from concurrent calls from
 * multiple threads via an external synchronization mechanism.
 *
 * Class usage:
 *
 *   - Create a SFTP writer (once per SFTP channel/session).
 *   - Sets a remote path.
 *   - Get a line pulling supplier which is responsible to feed lines.
 *   - Write the lines as remote file.
 *   - Change to a different path if required.
 *   - Use a different line supplier if required.
 *   - Close writer.
 *   - This also closes the SFTP channel if auto-close is enabled.
 *
 * Auto-close of the channel can be disabled in the according constructor. This can be useful for example when a
 * new writer is created for each supplier (each line supplier result is written to a different file).
 */
public class SftpLineWriter implements LineWriter, ConnectedTestable {

  /**
   * Loggers are per class: writer log messages are reported under the category of the class passed
   * here.
   */
  private static final Logger LOG = LoggerFactory.getLogger(SftpLineWriter.class);

  private static final String ALREADY_CLOSED = "This SFTP writer is already closed";
  private static final String CANNOT_WRITE_LINES_TO = "Cannot write lines to ";

  private final SftpChannel channel;
  private final boolean autoCloseChannel;
  /**
   * One-way flag: once set, setPath and writeLines throw IllegalStateException and isConnected
   * reports false.
   */
  private boolean closed;

  private String path;
  /**
   * Created on the first write and kept across writes and path changes. Its count decides whether
   * the next write overwrites or appends.
   */
  private CountingOutputStream decorator;
  /**
   * Wraps the decorator and is reused across calls. Only the stream underneath the decorator
   * changes per write.
   */
  private BufferedWriter writer;


  /**
   * SFTP writer.
   * No (remote) path is set for the channel, it has to be set separately by using {@link #setPath(String)}.
   *
   * @param channel          SFTP channel
   * @param autoCloseChannel If true, automatically close the channel when this writer closes.
   */
  public SftpLineWriter(final SftpChannel channel, final boolean autoCloseChannel) {
    // Delegates with a null path, so the writer starts without a path.
    this(channel, autoCloseChannel, null);
  }

  /**
   * SFTP writer with (remote) path.
   *
   * @param channel          SFTP channel.
   * @param autoCloseChannel If true, automatically close the channel when this writer closes.
   *                         If false, the channel has to be closed separately.
   * @param path             Optional remote path (path is initially not set if this is null).
   * @throws IllegalArgumentException if the channel is null or the path is not null but blank.
   */
  public SftpLineWriter(final SftpChannel channel, final boolean autoCloseChannel, final String path) {
    if (channel == null) {
      throw new IllegalArgumentException("SFTP channel must not be null.");
    }
    this.channel = channel;
    this.autoCloseChannel = autoCloseChannel;
    // setPath is final, so a subclass cannot change what runs during construction. Here closed is
    // false and decorator is null, so only validation and assignment happen.
    setPath(path);
  }


  /**
   * Sets a new remote path for this writer channel.
   *
   * @param path new path for this writer, may be null
   * @throws IllegalStateException    if this writer is already closed.
   * @throws IllegalArgumentException if the path is not null but blank.
   */
  @Override
  public final void setPath(final String path) {
    if (closed) {
      throw new IllegalStateException(ALREADY_CLOSED);
    }
    // Null is accepted and clears the path. Only a non-null blank value such as "  " is rejected.
    if ((path != null) && StringUtils.isBlank(path)) {
      throw new IllegalArgumentException("Path may be null or must not be blank.");
    }
    this.path = path;
    // Resetting the count makes the next write to this path open in OVERWRITE mode. This happens
    // even when the same path is set again.
    if (decorator != null) {
      decorator.resetCount();
    }
  }

  /**
   * Removes the remote path for this writer, no remote file can then be written.
   *
   * @see #setPath(String)
   */
  @Override
  public final void removePath() {
    setPath(null);
  }


  /**
   * Writes lines pulled from a text line supplier.
   * The supplier is called repeatedly until its next line is null or an error occurred.
   * The lines supplied are written to the remote file.
   *
   * @param lineSupplier supplier of plain text/ASCII lines.
   * @return the complete result of the writing operation.
   * @throws IllegalArgumentException if the supplier is null or no path is set.
   */
  @Override
  public final ResultData writeLines(Supplier<String> lineSupplier) {
    // Auto-connects, passing zero as both timeout and try interval to the channel.
    return writeLines(lineSupplier, true, 0L, 0L);
  }

  /**
   * Writes lines pulled from a text line supplier.
   * This provides more control compared to {@link #writeLines(Supplier)}.
   * In particular, a reconnect mechanism can be applied if the channel is not connected.
   *
   * @param lineSupplier      supplier of plain text/ASCII lines
   * @param autoConnect       If true, connect automatically, if not connected yet.
   *                          If false, and not connected yet, no file is written and result is NOT_CONNECTED.
   * @param timeoutInSeconds  max timeout for connecting (in seconds).
   * @param tryIntervalInSeconds interval for repeated connection tries.
   * @return the complete result of the writing operation, e.g. if the writer is not connected.
   * @throws IllegalArgumentException if the supplier is null or no path is set.
   * @see #writeLines(Supplier)
   */
  public final ResultData writeLines(Supplier<String> lineSupplier,
                                     boolean autoConnect, long timeoutInSeconds, long tryIntervalInSeconds) {
    if (closed) {
      throw new IllegalStateException(ALREADY_CLOSED);
    }
    if (lineSupplier == null) {
      throw new IllegalArgumentException("Line supplier must not be null.");
    }
    // Checked here rather than in setPath because a null path is legal until a write is attempted.
    if (StringUtils.isBlank(path)) {
      throw new IllegalArgumentException(CANNOT_WRITE_LINES_TO + "a null or blank path.");
    }

    // reconnect (based on automatic reconnect parameters)
    if (!isConnected() && autoConnect) {
      try {
        channel.connect(timeoutInSeconds, tryIntervalInSeconds);
      } catch (final NotConnectedException nce) {
        return new ResultData(ResultData.ResultState.NOT_CONNECTED, nce, 0);
      }
    }
    // Covers both autoConnect being false and a connect that returned without exception but left
    // the channel disconnected.
    if (!this.isConnected()) {
      return new ResultData(ResultData.ResultState.NOT_CONNECTED, 0);
    }

    return doWriteLines(lineSupplier);
  }

  /**
   * Opens a new remote stream per call. The first call after a path is set overwrites the file,
   * and later calls append. For example, two calls supplying 3 and 2 lines leave 5 lines in the
   * file. The mode is OVERWRITE even if the supplier returns null at once.
   */
  private ResultData doWriteLines(final Supplier<String> lineSupplier) {
    if (decorator == null) {
      decorator = new CountingOutputStream();
    }
    if (writer == null) {
      writer = new BufferedWriter(new OutputStreamWriter(decorator));
    }
    int lineCount = 0;
    try {
      try (final SftpOutputStream out =
          new SftpOutputStream(channel, path,
              decorator.getCount() == 0 ? SftpOutputStream.WriteMode.OVERWRITE : SftpOutputStream.WriteMode.APPEND)) {
        // Attaches this call's remote stream to the long-lived decorator. It is detached again in
        // the finally block.
        decorator.setStream(out);
        String line = lineSupplier.get();
        while (line != null) {
          writer.write(line);
          writer.newLine();
          lineCount++;
          line = lineSupplier.get();
        }
        // Must happen before the try-with-resources closes out. Otherwise lines still buffered in
        // the writer would stay behind after the stream is detached.
        writer.flush();
      }
    } catch (final NotConnectedException nce) {
      // On failure the lines already counted are not reported in the result.
      return new ResultData(ResultData.ResultState.NOT_CONNECTED, nce, 0);
    } catch (final IOException ioe) {
      return new ResultData(ResultData.ResultState.IO_ERROR, ioe, 0);
    } finally {
      // Runs on success and on failure, so the decorator never keeps a reference to a closed
      // remote stream.
      decorator.removeStream();
    }
    return new ResultData(lineCount, 0);
  }

  /**
   * Tests if this SFTP writer is currently connected.
   *
   * If not connected, one can use {@link #writeLines(Supplier, boolean, long, long)} to reconnect the channel
   * automatically by using the set timeout and interval.
   *
   * @return true if connected, that is, the writer is not closed and the channel is connected.
   */
  @Override
  public final boolean isConnected() {
    // A closed writer reports not connected regardless of the channel state.
    return !closed && channel.isConnected();
  }


  /**
   * Closes this writer, and the SFTP channel if auto-close is enabled.
   * Subsequent calls to set a path or write lines will throw an Illegal state exception.
   */
  @Override
  public final void close() {
    // Repeated calls are no-ops, so the channel is closed at most once.
    if (closed) {
      return;
    }
    // Set before cleanup, so the writer counts as closed even if doClose throws.
    closed = true;
    doClose();
    if (this.autoCloseChannel) {
      // Without auto-close the channel stays open for reuse by another writer.
      channel.close();
    }
  }

  private void doClose() {
    try {
      if (decorator != null) {
        decorator.close();
      }
      if (writer != null) {
        // A failure while closing the writer is ignored.
        try {
          writer.close();
          LOG.info("Closed.");
        } catch (final IOException ioe) {
          // Nothing to do
        }
      }
    } finally {
      // Cleared even if closing the decorator throws.
      decorator = null;
      writer = null;
    }
  }

}
