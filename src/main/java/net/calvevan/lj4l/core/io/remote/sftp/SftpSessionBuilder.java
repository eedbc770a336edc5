package net.calvevan.lj4l.core.io.remote.sftp;

import net.calvevan.lj4l.core.util.codec.CodecHelper;

/**
 * Builder to conveniently create a new Sftp Session with defaults.
 */
public final class SftpSessionBuilder {

  /**
   * Nothing is validated until build.
   */
  private final String hostName;
  private final int port;
  private final String userName;
  private String password;
  private String privateKeyFilePath;


  public SftpSessionBuilder(final String hostName, final String userName) {
    // Uses the default port 22.
    this(hostName, SftpSession.DEFAULT_PORT, userName);
  }

  public SftpSessionBuilder(final String hostName, final int port, final String userName) {
    this.hostName = hostName;
    this.port = port;
    this.userName = userName;
  }


  public final SftpSessionBuilder setPassword(final String password) {
    // stored encoded if encoding is enabled
    this.password = CodecHelper.ensureEncodedIfEnabled(password);
    return this;
  }

  public final SftpSessionBuilder setPrivateKeyFilePath(final String privateKeyFilePath) {
    this.privateKeyFilePath = privateKeyFilePath;
    return this;
  }

  /**
   * Password and passphrase share one field, so the last call wins. For example, setPassword("a")
   * followed by setPassphrase("b") keeps "b".
   */
  public final SftpSessionBuilder setPassphrase(String passphrase) {
    return setPassword(passphrase);
  }


  /**
   * Creates a new SFTP session.
   *
   * @return a new SFTP session instance.
   * @throws IllegalArgumentException if the host name is null or blank.
   */
  public final SftpSession build() {
    // The host name check happens here, inside the session constructor.
    return new SftpSession(this.hostName, this.port, this.userName, this.password, this.privateKeyFilePath);
  }

}
