package net.calvevan.lj4l.core.io.remote;

import java.util.concurrent.TimeUnit;

import net.calvevan.lj4l.core.io.remote.error.NotConnectedException;

public interface Connectable extends ConnectedTestable {

  /**
   * Connects with the underlying resources.
   *
   * @return <tt>true</tt> if connected, otherwise <tt>false</tt>
   * @throws NotConnectedException If resources are absent.
   */
  boolean connect() throws NotConnectedException;

  /**
   * Calls {@link #connect()} in a loop for <tt>timeoutInSeconds</tt> with a delay of <tt>tryIntervalInSeconds</tt> seconds.
   *
   * @param timeoutInSeconds     Timeout when connecting in seconds: After that time, this method leaves, irrespective of the success.
   * @param tryIntervalInSeconds Interval between connection attempts in seconds. If &le; 0, <tt>connect()</tt> is called for exactly
   *                             once.
   * @return <tt>true</tt> if connected, otherwise <tt>false</tt>
   * @throws NotConnectedException If resources are absent.
   */
  default boolean connect(long timeoutInSeconds, long tryIntervalInSeconds) throws NotConnectedException {
    // When already connected, this returns at once and connect() is never called, even with a zero
    // timeout.
    if (isConnected()) {
      return true;
    }
    if (tryIntervalInSeconds <= 0) {
      return connect();
    }
    // The deadline uses monotonic nanoTime. For example, 10 s gives now + 10_000_000_000 ns. If
    // the timeout is 0 or less, the loop never runs and false is returned without any attempt.
    long abortionTimeInNanos = System.nanoTime() + TimeUnit.SECONDS.toNanos(timeoutInSeconds);
    long maxSleepTimeInMillis = TimeUnit.SECONDS.toMillis(tryIntervalInSeconds);
    // An attempt may start just before the deadline and then sleep, so the method can return up to
    // one interval late.
    while (!isConnected() && (System.nanoTime() < abortionTimeInNanos)) {
      long startOfTryInNanos = System.nanoTime();
      boolean success = connect();
      if (!success) {
        long durationInMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startOfTryInNanos);
        // Only the rest of the interval is slept. For example, a 5 s interval and a 1200 ms
        // attempt give a 3800 ms sleep. An attempt longer than the interval gives no sleep.
        long nextSleepTimeInMillis = maxSleepTimeInMillis - durationInMillis;
        if (nextSleepTimeInMillis > 0) {
          try {
            Thread.sleep(nextSleepTimeInMillis);
          } catch (InterruptedException ie) {
            // Restore interrupted state …
            Thread.currentThread().interrupt();
            // throw exception!
            throw new NotConnectedException("Sleep interrupted", ie);
          }
        }
      }
    }
    return isConnected();
  }

  /**
   * Calls {@link #connect(long, long)} and then throws an exception if not connected.
   *
   * @param timeoutInSeconds     Timeout when connecting in seconds: After that time, this method leaves, irrespective of the success.
   * @param tryIntervalInSeconds Interval between connection attempts in seconds.
   * @throws NotConnectedException If resources are absent.
   */
  default void ensureConnected(long timeoutInSeconds, long tryIntervalInSeconds) throws NotConnectedException {
    // A failed connect() inside the loop only yields false here, so every failure to connect ends
    // as this timeout exception.
    if (!connect(timeoutInSeconds, tryIntervalInSeconds)) {
      throw new NotConnectedException("Timeout elapsed.");
    }
  }

}
