/*
 * Wraps a JSch SFTP channel on top of an SftpSession, opening and connecting it on demand and
 * replacing it when the connection has dropped. connect() first connects the session, then opens a
 * channel if none exists, then connects that channel. getInternalChannel() hands the connected
 * ChannelSftp to the other classes of this package. Once close() has run, connect() and
 * getInternalChannel() throw IllegalStateException, and the session is closed too when
 * autoCloseSession is set.
 */
package net.calvevan.lj4l.core.io.remote.sftp;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSchException;

import java.io.Closeable;

import net.calvevan.lj4l.core.io.remote.Connectable;
import net.calvevan.lj4l.core.io.remote.error.NotConnectedException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SftpChannel implements Connectable, Closeable {

  private static final Logger LOG = LoggerFactory.getLogger(SftpChannel.class);
  private static final String ALREADY_CLOSED = "This SFTP channel is already closed";

  private final SftpSession session;
  private final boolean autoCloseSession;

  private boolean closed;
  private ChannelSftp channel;
  /**
   * Set after a successful channel connect, so a later connect() on a dropped link can discard the
   * old channel and open a fresh one instead of reusing it.
   */
  private boolean onceConnected;

  public SftpChannel(SftpSession session, boolean autoCloseSession) {
    if (session == null) {
      throw new IllegalArgumentException("SFTP session must not be null.");
    }
    this.session = session;
    this.autoCloseSession = autoCloseSession;
  }

  final ChannelSftp getInternalChannel() throws NotConnectedException {
    if (closed) {
      throw new IllegalStateException(ALREADY_CLOSED);
    }
    if (!isConnected()) {
      throw new NotConnectedException("Access to internal JSch channel not possible.");
    }
    return this.channel;
  }

  @Override
  public final boolean isConnected() {
    // True only when the session is up and a channel exists and is itself connected.
    return this.session.isConnected() && (channel != null) && channel.isConnected();
  }

  @Override
  public final boolean connect() throws NotConnectedException {
    if (closed) {
      throw new IllegalStateException(ALREADY_CLOSED);
    }
    if (isConnected()) {
      return true;
    }
    // Clean up stale or initial data
    if (onceConnected && (channel != null)) {
      // Cleared before doClose() so the stale-channel cleanup runs once per successful connection.
      onceConnected = false;
      doClose();
    }
    // Connect session if necessary
    if (session.connect()) {
      LOG.info("Connecting ...");
      // Open channel if necessary
      if (channel == null) {
        // open() only logs a failure and leaves channel null, which is why the next step checks
        // again.
        open();
      }
      if (channel != null) {
        // Connect
        try {
          channel.connect();
          onceConnected = true;
          LOG.info("Connected.");
        } catch (JSchException e) {
          // A failed connect is only logged; the caller learns of it from the false result of
          // isConnected() below.
          LOG.warn("Cannot connect.", e);
        }
      }
    }
    // Return value
    return isConnected();
  }

  /**
   * getInternalSession() may throw NotConnectedException, which is passed on to connect().
   */
  private void open() throws NotConnectedException {
    try {
      // Open
      channel = (ChannelSftp) session.getInternalSession().openChannel("sftp");
      LOG.info("Open.");
    } catch (JSchException e) {
      LOG.warn("Cannot open.", e);
    }
  }

  @Override
  public final void close() {
    if (closed) {
      return;
    }
    // Set before cleanup so a second close() returns at once.
    closed = true;
    doClose();
    if (autoCloseSession) {
      session.close();
    }
  }

  private void doClose() {
    try {
      if (channel != null) {
        channel.disconnect();
        LOG.info("Disconnected and closed.");
      }
    } finally {
      // Nulled even if disconnect() throws, so the next connect() opens a new channel.
      channel = null;
    }
  }

}
