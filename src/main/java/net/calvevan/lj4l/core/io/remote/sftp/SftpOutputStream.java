package net.calvevan.lj4l.core.io.remote.sftp;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpException;

import java.io.IOException;
import java.io.OutputStream;

import net.calvevan.lj4l.core.io.remote.ConnectedTestable;
import net.calvevan.lj4l.core.io.remote.error.NotConnectedException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This sub-channel of an SFTP channel is responsible for writing bytes to (remote) target file.
 */
public final class SftpOutputStream extends OutputStream implements ConnectedTestable {

  private static final Logger LOG = LoggerFactory.getLogger(SftpOutputStream.class);

  private final SftpChannel channel;
  private final String path;
  private OutputStream stream;


  /**
   * Each mode carries the ChannelSftp constant passed to put.
   */
  public enum WriteMode {
    OVERWRITE(ChannelSftp.OVERWRITE),
    RESUME(ChannelSftp.RESUME),
    APPEND(ChannelSftp.APPEND);

    private final int id;

    WriteMode(final int id) {
      this.id = id;
    }
  }

  public SftpOutputStream(final SftpChannel channel, final String path) throws NotConnectedException, IOException {
    // Overwrites from offset 0.
    this(channel, path, WriteMode.OVERWRITE, 0L);
  }

  public SftpOutputStream(final SftpChannel channel, final String path, final WriteMode mode)
      throws NotConnectedException, IOException {
    this(channel, path, mode, 0L);
  }

  public SftpOutputStream(final SftpChannel channel, final String path, final WriteMode mode, final long offset)
      throws NotConnectedException, IOException {
    if (channel == null) {
      throw new IllegalArgumentException("SFTP channel must not be null.");
    }
    if (StringUtils.isBlank(path)) {
      throw new IllegalArgumentException("Path must not be null or blank.");
    }
    this.channel = channel;
    this.path = path;
    // A NotConnectedException from the channel propagates, and a failed put throws an IOException.
    open(mode, offset);
  }


  // a failed connect is passed on to let the caller decide how to handle it
  private void open(final WriteMode mode, final long offset) throws NotConnectedException, IOException {
    // If connect returns false, the stream stays null.
    if (channel.connect()) {
      try {
        // Passes no progress monitor.
        stream = channel.getInternalChannel().put(path, null, mode.id, offset);
      } catch (final SftpException se) {
        LOG.warn("Cannot open output stream for {}", path);
        throw new IOException("Cannot open output stream for " + path, se);
      }
    }
  }


  /**
   * Tests if the output stream is currently open.
   *
   * @return true if open, that is, the channel is connected and the stream is not closed.
   */
  @Override
  public boolean isConnected() {
    // Closes the stream once the channel is found disconnected, so later calls see it as closed.
    if (!channel.isConnected() && stream != null) {
      // just in case and out-of-band like SFTP side disconnect
      close();
    }
    return stream != null; // (stream is created after a successful connect, and is disposed if disconnected)
  }

  /**
   * Writes a byte to a (remote) target file.
   * If the channel or the stream is closed, the request is silently ignored.
   *
   * @param b the byte to write.
   */
  @Override
  public final void write(final int b) {
    // Write errors are logged and close the stream instead of being thrown. Callers therefore
    // never get an IOException from these methods, and later writes are dropped.
    if (isConnected()) {
      try {
        stream.write(b);
      } catch (final IOException ioe) {
        LOG.error("Cannot write byte to {}", path, ioe);
        close();
      }
    }
  }

  /**
   * Writes a byte array to a (remote) target file.
   * If the channel or the stream is closed, the request is silently ignored.
   *
   * @param b the byte array to write.
   */
  @Override
  public final void write(final byte[] b) {
    if (isConnected()) {
      try {
        stream.write(b);
      } catch (final IOException ioe) {
        LOG.error("Cannot write byte array to {}", path, ioe);
        close();
      }
    }
  }

  /**
   * Writes partial bytes of a byte array to the (remote) target file stream.
   * If the channel or the stream is closed, the request is silently ignored.
   *
   * @param b   the byte array to write bytes from.
   * @param off the position of the first byte to write in the array.
   * @param len the number of (maximum) bytes to write.
   */
  @Override
  public final void write(final byte[] b, final int off, final int len) {
    if (isConnected()) {
      try {
        stream.write(b, off, len);
      } catch (final IOException ioe) {
        LOG.error("Cannot write byte array with offset and length to {}", path, ioe);
        close();
      }
    }
  }

  /**
   * Flushes the output stream.
   * If the channel or the stream is closed, the request is silently ignored.
   */
  @Override
  public final void flush() {
    if (isConnected()) {
      try {
        stream.flush();
      } catch (final IOException ioe) {
        LOG.error("Cannot flush to {}", path, ioe);
        close();
      }
    }
  }

  /**
   * Closes the output stream.
   * Subsequent calls on the stream (write, flush) are silently ignored.
   */
  @Override
  public final void close() {
    if (stream != null) {
      try {
        stream.close();
      } catch (final IOException ioe) {
        LOG.error("Cannot close {}", path, ioe);
      } finally {
        // Nulled even if closing fails, so repeated close calls are no-ops.
        stream = null;
      }
    }
  }

}
