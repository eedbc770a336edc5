/*
 * Holds a snapshot of one remote path's attributes, read with lstat over an SftpChannel and
 * re-read on demand. refresh(), also run by the constructor, sets valid to whether the query ran
 * while connected and stores the result or null. The accessors answer 0 or false when no
 * attributes were found. Each outcome is logged only when it differs from the previous one.
 */
package net.calvevan.lj4l.core.io.remote.sftp;

import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import net.calvevan.lj4l.core.io.remote.ConnectedTestable;
import net.calvevan.lj4l.core.io.remote.error.NotConnectedException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SftpFileAttributes implements ConnectedTestable {

  private static final Logger LOG = LoggerFactory.getLogger(SftpFileAttributes.class);

  private final SftpChannel channel;
  private final String path;

  private SftpATTRS attrs;
  private boolean valid;
  /**
   * 0 before the first refresh, so the first outcome is always logged; 1 attributes found, 2 not
   * found while connected, 3 not connected.
   */
  private int currentLogState;

  public SftpFileAttributes(SftpChannel channel, String path) {
    if (channel == null) {
      throw new IllegalArgumentException("SFTP channel must not be null.");
    }
    if (StringUtils.isBlank(path)) {
      throw new IllegalArgumentException("Path must not be null or blank.");
    }

    this.channel = channel;
    this.path = path;
    refresh();
  }

  public final String getPath() {
    return path;
  }

  public final void refresh() {
    valid = isConnected();
    attrs = null;
    if (valid) {
      try {
        attrs = channel.getInternalChannel().lstat(path);
      } catch (SftpException se) {
        // With the channel still up, valid stays true and attrs stays null, which is reported as
        // file not found (state 2); a dropped channel gives state 3.
        valid = isConnected();
      } catch (NotConnectedException nce) {
        valid = false;
      }
    }
    if (attrs != null) {
      logAttributesState(1);
    } else {
      logAttributesState(valid ? 2 : 3);
    }
  }

  private void logAttributesState(int newLogState) {
    if (currentLogState == newLogState) {
      return;
    }
    currentLogState = newLogState;
    if (currentLogState == 1) {
      LOG.info("Got attributes for {}", path);
    } else if (currentLogState == 2) {
      LOG.warn("File {} not found.", path);
    } else if (currentLogState == 3) {
      LOG.warn("Cannot get attributes for {} because of being not connected.", path);
    }
  }

  @Override
  public final boolean isConnected() {
    return channel.isConnected();
  }

  public final boolean isValid() {
    return valid;
  }

  public final boolean fileExists() {
    return attrs != null;
  }

  public final long lengthInBytes() {
    return (attrs != null) ? attrs.getSize() : 0L;
  }

  public final long lastModifiedInMillis() {
    // The seconds value is widened to long before multiplying, so large times do not overflow; an
    // mtime of 5 gives 5000.
    return (attrs != null) ? (attrs.getMTime() * 1000L) : 0L;
  }

  public final boolean isFile() {
    // lstat reports a symbolic link itself, so a link is not a regular file here.
    return (attrs != null) ? attrs.isReg() : false;
  }

}
