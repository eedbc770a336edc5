/*
 * Gives a lazy tree view of a remote file or directory. Attributes are fetched once with lstat and
 * cached. Children are listed once with ls, and each child proxy receives the attributes from the
 * listing and this proxy as parent, so it needs no extra lstat. The parent is derived from the
 * path on first request. Caches are never refreshed, so a proxy reflects the remote state at first
 * access. Any SftpException becomes a NotConnectedException.
 */
package net.calvevan.lj4l.core.io.remote.sftp;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.calvevan.lj4l.core.io.remote.error.NotConnectedException;

import org.apache.commons.lang3.StringUtils;

public final class SftpFileProxy {

  private final SftpChannel channel;
  /**
   * Null until the first getAttrs() call, unless the directory listing supplied it.
   */
  private SftpATTRS attrsCache;
  private final String path;
  private SftpFileProxy parent;
  /**
   * Separates a parent not yet computed from a path that has no parent, which leaves parent null.
   */
  private boolean parentDefined;
  /**
   * Null until first child access, then a TreeMap sorted by name, or an empty map for a
   * non-directory.
   */
  private Map<String, SftpFileProxy> childrenMapCache;

  public SftpFileProxy(SftpChannel channel, String path) throws NotConnectedException {
    this(channel, path, null, null);
  }

  private SftpFileProxy(SftpChannel channel, String path, SftpATTRS attrs, SftpFileProxy parent) throws NotConnectedException {
    if (channel == null) {
      throw new IllegalArgumentException("SFTP channel must not be null.");
    }
    if (StringUtils.isBlank(path)) {
      throw new IllegalArgumentException("Path must not be null or blank.");
    }
    // A proxy can only be created while connected, so getParent() and a first listing throw if the
    // link has dropped.
    if (!channel.isConnected()) {
      throw new NotConnectedException("Cannot create file proxy.");
    }

    this.channel = channel;
    this.path = normalizePath(path);
    this.attrsCache = attrs;
    this.parent = parent;
    this.parentDefined = (parent != null);
  }

  private static String normalizePath(String path) {
    // Strips one trailing slash but keeps the root: "/a/b/" becomes "/a/b", and "/" stays "/".
    return (path.endsWith("/") && (path.length() > 1)) ? path.substring(0, path.length() - 1) : path;
  }

  public final SftpFileProxy getChild(String name) throws NotConnectedException {
    // Returns null for an unknown name and for any name when this is not a directory.
    return getChildrenMap().get(name);
  }

  public final Collection<SftpFileProxy> getChildren() throws NotConnectedException {
    return getChildrenMap().values();
  }

  public final boolean isDirectory() throws NotConnectedException {
    return getAttrs().isDir();
  }

  public final boolean isRootDirectory() {
    return path.equals("/");
  }

  public final long lengthInBytes() throws NotConnectedException {
    return getAttrs().getSize();
  }

  public final long lastModifiedInMillis() throws NotConnectedException {
    return getAttrs().getMTime() * 1000L;
  }

  public final SftpFileProxy getParent() throws NotConnectedException {
    if (!parentDefined) {
      // For "/a/b" the index is 2 and the parent is "/a"; for "/a" it is 0, giving "/"; for "/" or
      // a path without a slash the parent is null.
      int index = path.lastIndexOf('/');
      if (index > 0) {
        // The new parent is a separate proxy with its own empty caches; it does not reuse this
        // child.
        parent = new SftpFileProxy(channel, path.substring(0, index));
      } else if ((index == 0) && (path.length() > 1)) {
        parent = new SftpFileProxy(channel, "/");
      } else {
        parent = null;
      }
      parentDefined = true;
    }
    return parent;
  }

  private SftpATTRS getAttrs() throws NotConnectedException {
    if (attrsCache == null) {
      try {
        attrsCache = channel.getInternalChannel().lstat(path);
      } catch (SftpException e) {
        // A missing file also ends up here, so it surfaces as NotConnectedException, not as an
        // absent file.
        throw new NotConnectedException("Cannot get file attributes for " + path);
      }
    }
    return attrsCache;
  }

  private Map<String, SftpFileProxy> getChildrenMap() throws NotConnectedException {
    if (childrenMapCache == null) {
      if (isDirectory()) {
        childrenMapCache = new TreeMap<>();
        for (ChannelSftp.LsEntry lsEntry : getLsEntries()) {
          // The directory itself and its parent are not children.
          if (lsEntry.getFilename().equals(".") || lsEntry.getFilename().equals("..")) {
            continue;
          }
          // Joins without a double slash: in "/" a child x becomes "/x", in "/a" it becomes
          // "/a/x".
          childrenMapCache.put(lsEntry.getFilename(),
            new SftpFileProxy(channel, path + (path.equals("/") ? "" : "/") + lsEntry.getFilename(), lsEntry.getAttrs(), this));
        }
      } else {
        childrenMapCache = Collections.emptyMap();
      }
    }
    return childrenMapCache;
  }

  private List<ChannelSftp.LsEntry> getLsEntries() throws NotConnectedException {
    List<ChannelSftp.LsEntry> lsEntries = new ArrayList<>();
    // Repeats the directory test; the attributes are cached, so this adds no remote call.
    if (isDirectory()) {
      try {
        for (ChannelSftp.LsEntry lsEntry : channel.getInternalChannel().ls(path)) {
          lsEntries.add(lsEntry);
        }
      } catch (SftpException e) {
        throw new NotConnectedException("Cannot get directory entries.");
      }
    }
    return lsEntries;
  }

  @Override
  public final String toString() {
    return "SftpFileProxy{" +
      "path=" + path +
      '}';
  }

}
