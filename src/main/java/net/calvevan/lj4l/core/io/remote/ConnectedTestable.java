package net.calvevan.lj4l.core.io.remote;

/**
 * This is the common connection query for channels, streams, readers and attribute snapshots.
 */
public interface ConnectedTestable {

  /**
   * @return <tt>true</tt> if connected, otherwise <tt>false</tt>
   */
  boolean isConnected();

}
