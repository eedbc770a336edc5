/*
 * Reads a remote file as an InputStream from a given byte offset via ChannelSftp.get. The
 * constructor connects the channel if needed and opens the remote stream. Every read first checks
 * the connection. If the channel has dropped, or a read fails, the stream is closed and nulled,
 * and from then on reads return -1 and available() returns 0 instead of throwing. SftpLineReader
 * opens one per pass with the offset set to the bytes already counted, so each pass resumes where
 * the last one stopped.
 */
package net.calvevan.lj4l.core.io.remote.sftp;

import com.jcraft.jsch.SftpException;

import java.io.IOException;
import java.io.InputStream;

import net.calvevan.lj4l.core.io.remote.ConnectedTestable;
import net.calvevan.lj4l.core.io.remote.error.NotConnectedException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SftpInputStream extends InputStream implements ConnectedTestable {

  private static final Logger LOG = LoggerFactory.getLogger(SftpInputStream.class);

  private static final int END_OF_STREAM = -1;

  private final SftpChannel channel;
  private final String path;

  private InputStream stream;

  public SftpInputStream(SftpChannel channel, String path) throws NotConnectedException, IOException {
    this(channel, path, 0L);
  }

  public SftpInputStream(SftpChannel channel, String path, long skip) throws NotConnectedException, IOException {
    if (channel == null) {
      throw new IllegalArgumentException("SFTP channel must not be null.");
    }
    if (StringUtils.isBlank(path)) {
      throw new IllegalArgumentException("Path must not be null or blank.");
    }

    this.channel = channel;
    this.path = path;
    open(skip);
  }

  private void open(long skip) throws NotConnectedException, IOException {
    // This may reconnect the channel. If connecting fails, the stream stays null and every read
    // returns -1. A failed get throws.
    if (channel.connect()) {
      try {
        // The skip value is the start offset on the server; with 120 the first byte read is the
        // file's 121st.
        stream = channel.getInternalChannel().get(path, null, skip);
      } catch (SftpException e) {
        LOG.warn("Cannot open input stream for {}", path);
        throw new IOException("Cannot open input stream for " + path, e);
      }
    }
  }

  @Override
  public final boolean isConnected() {
    // A dropped channel closes the stream for good; the result stays false even if the channel
    // reconnects later.
    if (!channel.isConnected() && (stream != null)) {
      close();
    }
    return (stream != null);
  }

  @Override
  public final int read() {
    if (isConnected()) {
      try {
        return stream.read();
      } catch (IOException e) {
        LOG.error("Cannot read byte from {}", path, e);
        // After closing, the code falls through to return -1, so the caller sees end of stream.
        close();
      }
    }
    return END_OF_STREAM;
  }

  @Override
  public final int read(byte[] b) {
    if (isConnected()) {
      try {
        return stream.read(b);
      } catch (IOException e) {
        LOG.error("Cannot read byte array from {}", path, e);
        close();
      }
    }
    return END_OF_STREAM;
  }

  @Override
  public final int read(byte[] b, int off, int len) {
    if (isConnected()) {
      try {
        return stream.read(b, off, len);
      } catch (IOException e) {
        LOG.error("Cannot read byte array with offset and length from {}", path, e);
        close();
      }
    }
    return END_OF_STREAM;
  }

  @Override
  public final long skip(long n) throws IOException {
    // An offset can be given only through the constructor.
    throw new IOException("Method skip() is not implemented.");
  }

  @Override
  public final int available() {
    if (isConnected()) {
      try {
        return stream.available();
      } catch (IOException e) {
        LOG.error("Cannot get number of available bytes for {}", path, e);
        close();
      }
    }
    // 0 both when not connected and after a failed query.
    return 0;
  }

  @Override
  public final void close() {
    if (stream != null) {
      try {
        // Errors on close are ignored; stream is nulled regardless, so close() may be called
        // again.
        stream.close();
      } catch (IOException ignored) {
      } finally {
        stream = null;
      }
    }
  }

}
