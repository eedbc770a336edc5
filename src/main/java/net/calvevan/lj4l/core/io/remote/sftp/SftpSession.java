package net.calvevan.lj4l.core.io.remote.sftp;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UserInfo;

import java.io.Closeable;
import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import net.calvevan.lj4l.core.io.remote.Connectable;
import net.calvevan.lj4l.core.io.remote.error.NotConnectedException;
import net.calvevan.lj4l.core.util.codec.CodecHelper;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SFTP-backed session class which allows to create respective channels (e.g. for a writing operation).
 *
 * Use {@link SftpSessionBuilder} to create a new session with defaults.
 **/
public final class SftpSession implements Connectable, Closeable {

  public static final int DEFAULT_PORT = 22;

  private static final Logger LOG = LoggerFactory.getLogger(SftpSession.class);

  private static final String ALREADY_CLOSED = "This SFTP session is already closed";

  static {
    // JSch.setLogger is global, so this routes all JSch logging in the JVM once this class is
    // loaded.
    JSch.setLogger(new MyJSchLogger());
  }


  private final String hostName;
  private final int port;
  private final String userName;
  /** The password, if provided, is stored encoded if encoding is enabled. Also used as passphrase. */
  private final String password;
  private final String privateKeyFilePath;

  private boolean closed;
  private Session session;
  /**
   * Distinguishes a session that dropped after a successful connect from one never connected. Only
   * the former is torn down and recreated.
   */
  private boolean onceConnected;


  /**
   * Package-private; instances come from SftpSessionBuilder. The port is not validated.
   */
  SftpSession(final String hostName, final int port, final String userName, final String password,
              final String privateKeyFilePath) {
    if (StringUtils.isBlank(hostName)) {
      throw new IllegalArgumentException("Host name must not be null or blank.");
    }
    this.hostName = hostName;
    this.port = port;
    this.userName = userName;
    this.password = CodecHelper.ensureEncodedIfEnabled(password);
    this.privateKeyFilePath = privateKeyFilePath;
  }


  // just to further hide JSch in this implementation, not for use by client
  final Session getInternalSession() throws NotConnectedException {
    if (closed) {
      throw new IllegalStateException(ALREADY_CLOSED);
    }
    if (!this.isConnected()) {
      throw new NotConnectedException("Access to internal JSch session not possible.");
    }
    return session;
  }


  /**
   * Tests if this SFTP session is connected and can be used.
   *
   * @return true if the session is not closed and (still) connected, false otherwise.
   */
  @Override
  public final boolean isConnected() {
    return !closed && session != null && session.isConnected();
  }

  /**
   * Connects this SFTP session.
   * This may be useful in case the session has disconnected,
   * just in case to determine whether it can be reconnected at all.
   *
   * @return true if the session is connected, which may also mean that it has not been disconnected and
   * therefore can be immediately reused.
   * @throws IllegalStateException if the session is closed.
   * @throws NotConnectedException if the session cannot be opened.
   */
  @Override
  public final boolean connect() throws NotConnectedException {
    if (closed) {
      throw new IllegalStateException(ALREADY_CLOSED);
    }
    if (this.isConnected()) {
      return true;
    }

    if (onceConnected && session != null) {
      // close the stale session because we assume an involuntary disconnect (i.e. after a network error
      // or due to a connection timeout)
      // New session will be reopened (see below).
      onceConnected = false;
      doClose();
    }

    LOG.info("Connecting to {}:{} ...", hostName, port);
    // create and open new session lazily when connecting for the very first time
    if (session == null && !open()) {
      throw new NotConnectedException("Cannot open session.");
    }

    // A failed handshake is not thrown. It cleans up and makes connect return false. Only a
    // failure to open throws.
    try {
      session.connect();
      onceConnected = true;
      LOG.info("Connected to {}:{}", hostName, port);
    } catch (final JSchException je) {
      // nothing to do here except cleaning up
      LOG.warn("Cannot connect to {}:{}", hostName, port, je);
      doClose();
    }

    // Re-checked rather than returning true, since the catch path nulls the session.
    return this.isConnected();
  }

  private boolean open() {
    try {
      final JSch jSch = new JSch();
      session = jSch.getSession(userName, hostName, port);

      // A private key takes precedence. The stored password is then used as the key passphrase and
      // never set as the session password.
      if (StringUtils.isNotBlank(privateKeyFilePath)) {
        // A missing key file fails the open without falling back to password authentication.
        if (new File(privateKeyFilePath).exists()) {
          if (!addIdentity(jSch, privateKeyFilePath, CodecHelper.ensureDecodedIfEnabled(password))) {
            return false;
          }
        } else {
          LOG.error("Cannot open: Private key file {} not found.", privateKeyFilePath);
          return false;
        }
      } else if (password != null) {
        session.setPassword(CodecHelper.ensureDecodedIfEnabled(password));
      }
      // JSch may call back into these prompts, which open Swing dialogs.
      session.setUserInfo(new MyJSchUserInfo());
      // JSch expects milliseconds: 10000 ms.
      session.setServerAliveInterval(10000); // 10 seconds

      LOG.info("Open.");
      return true;
    } catch (final JSchException je) {
      LOG.error("Cannot open.", je);
      return false;
    }
  }

  private boolean addIdentity(final JSch jSch, final String privateKeyFilePath, final String passphrase) {
    try {
      jSch.addIdentity(privateKeyFilePath, passphrase);
      return true;
    } catch (final JSchException je) {
      LOG.error("Cannot open: Cannot enable public-key authentication.", je);
      return false;
    }
  }


  /**
   * Closes the whole SFTP session, on which also all related SFTP channels must be closed.
   * Subsequent calls on this session will throw an Illegal state exception.
   */
  @Override
  public final void close() {
    if (closed) {
      return;
    }
    closed = true;
    doClose();
  }

  /**
   * Does not set closed, so connect can create a new session afterwards. The session is nulled
   * even if disconnect throws.
   */
  private void doClose() {
    if (session != null) {
      try {
        session.disconnect();
        LOG.info("Disconnected from {}:{} and closed.", hostName, port);
      } finally {
        session = null;
      }
    }
  }


  /**
   * Privately used helper for {@link SftpSession}.
   */
  private static final class MyJSchUserInfo implements UserInfo {
    /** Stored in DECODED form */
    private String password;
    /** Stored in DECODED form */
    private String passphrase;

    /**
     * The same field is reused for every prompt, so earlier input stays in it.
     */
    private final JTextField passwordField = new JPasswordField(20);
    private final JTextField passphraseField = new JPasswordField(20);


    @Override
    public final String getPassword() {
      return password;
    }

    @Override
    public final String getPassphrase() {
      return passphrase;
    }

    @Override
    public final boolean promptPassword(final String message) {
      final Object[] obj = new Object[]{passwordField};
      final int result = JOptionPane.showConfirmDialog(null, obj, message, JOptionPane.OK_CANCEL_OPTION);
      // Cancel or closing the dialog reports the prompt as declined.
      if (result == JOptionPane.OK_OPTION) {
        password = passwordField.getText();
        return true;
      } else {
        return false;
      }
    }

    @Override
    public final boolean promptPassphrase(final String message) {
      final Object[] obj = new Object[]{passphraseField};
      final int result = JOptionPane.showConfirmDialog(null, obj, message, JOptionPane.OK_CANCEL_OPTION);
      if (result == JOptionPane.OK_OPTION) {
        passphrase = passphraseField.getText();
        return true;
      } else {
        return false;
      }
    }

    @Override
    public final boolean promptYesNo(final String message) {
      final Object[] options = {"yes", "no"};
      final int result =
          JOptionPane.showOptionDialog(null, message, "Warning", JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE,
              null, options, options[0]);
      // Option index 0 ("yes") equals YES_OPTION (0). Closing the dialog returns CLOSED_OPTION
      // (-1) and counts as "no".
      return (result == JOptionPane.YES_OPTION);
    }

    @Override
    public final void showMessage(final String message) {
      JOptionPane.showMessageDialog(null, message);
    }

  }

  /**
   * Routes JSch log output to SLF4J, each JSch level mapped one level lower.
   */
  private static final class MyJSchLogger implements com.jcraft.jsch.Logger {

    private static final org.slf4j.Logger JSCH_LOG = LoggerFactory.getLogger("com.jcraft.jsch.Logger");

    @Override
    public final boolean isEnabled(final int level) {
      // WARN, ERROR and FATAL are always enabled here. Filtering of those is left to the SLF4J
      // level applied in log.
      if (level == DEBUG) {
        return JSCH_LOG.isTraceEnabled();
      } else if (level == INFO) {
        return JSCH_LOG.isDebugEnabled();
      } else {
        return true;
      }
    }

    @Override
    public final void log(final int level, final String message) {
      // The levels are distinct, so at most one branch runs per message.
      if (level == DEBUG) {
        JSCH_LOG.trace(message);
      }
      if (level == INFO) {
        JSCH_LOG.debug(message);
      }
      if (level == WARN) {
        JSCH_LOG.info(message);
      }
      if (level == ERROR) {
        JSCH_LOG.warn(message);
      }
      if (level == FATAL) {
        JSCH_LOG.error(message);
      }
    }
  }

}
