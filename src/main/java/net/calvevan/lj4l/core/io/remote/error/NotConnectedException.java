package net.calvevan.lj4l.core.io.remote.error;

/**
 * Thrown when a remote resource (session, channel, stream or file) cannot be reached because it
 * is not connected, or cannot be connected.
 */
public class NotConnectedException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * @param message The detail message
   */
  public NotConnectedException(final String message) {
    super(message);
  }

  /**
   * @param message The detail message
   * @param cause   The cause, e.g. an interruption while waiting for the next connection attempt
   */
  public NotConnectedException(final String message, final Throwable cause) {
    super(message, cause);
  }

}
