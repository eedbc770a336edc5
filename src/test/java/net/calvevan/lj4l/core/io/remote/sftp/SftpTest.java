/*
 * Integration tests for the SFTP session, channel, line reader and writer, streams, file proxy and
 * attributes. A one-time setup starts an SSH server on a free port that accepts either a password
 * or a public key, with an SFTP subsystem whose file system is the folder root. Each test gets a
 * new password channel, which is closed after it. Tests set up and check files by touching root
 * directly, so a remote path such as "/in.txt" is root/in.txt.
 */
package net.calvevan.lj4l.core.io.remote.sftp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.calvevan.lj4l.core.io.ResultData;
import net.calvevan.lj4l.core.io.ResultData.ResultState;
import net.calvevan.lj4l.core.io.TailCheck;
import net.calvevan.lj4l.core.io.remote.error.NotConnectedException;
import net.calvevan.lj4l.core.util.codec.CodecHelper;
import net.calvevan.lj4l.core.util.common.Lj4l;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the SFTP classes against an Apache MINA SSHD server on 127.0.0.1 whose file system is a
 * temporary folder.
 */
class SftpTest {

  private static final String USER = "tester";
  private static final String PASSWORD = "secret";
  /**
   * Encrypts the generated private key file, so logging in with the key needs this phrase as well.
   */
  private static final String PASSPHRASE = "phrase";

  /**
   * Static, so one folder serves the whole class: it holds root and the key files.
   */
  @TempDir
  static Path tmp;
  private static Path root;
  private static String keyPath;
  private static SshServer server;

  /**
   * Built before each test but not connected there, so each test connects it itself or leaves that
   * to the class it uses.
   */
  private SftpChannel channel;

  @BeforeAll
  static void startServer() throws Exception {
    // Headless: accept the unknown host key instead of asking in a Swing prompt.
    JSch.setConfig("StrictHostKeyChecking", "no");
    // root is a subfolder so that the key files next to it stay outside what the server exposes.
    root = Files.createDirectory(tmp.resolve("root"));
    // A new RSA pair per run. The private half is written encrypted with PASSPHRASE, and the
    // public half goes into the authorized_keys file that the server's public-key authenticator
    // reads.
    KeyPair keyPair = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
    keyPath = tmp.resolve("id_rsa").toString();
    keyPair.writePrivateKey(keyPath, PASSPHRASE.getBytes(StandardCharsets.UTF_8));
    Path authorizedKeys = tmp.resolve("authorized_keys");
    keyPair.writePublicKey(authorizedKeys.toString(), "test");
    server = SshServer.setUpDefaultServer();
    server.setHost("127.0.0.1");
    // Port 0 lets the system pick a free port, and builder reads the actual port back from the
    // server after start.
    server.setPort(0);
    server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
    // Only the exact pair USER and PASSWORD passes password login.
    server.setPasswordAuthenticator((user, password, session) -> USER.equals(user) && PASSWORD.equals(password));
    server.setPublickeyAuthenticator(new AuthorizedKeysAuthenticator(authorizedKeys));
    server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
    // Each session sees root as "/", so client paths never reach the rest of the temporary folder.
    server.setFileSystemFactory(new VirtualFileSystemFactory(root));
    server.start();
  }

  @AfterAll
  static void stopServer() throws IOException {
    // true stops the server immediately instead of waiting for open sessions to end.
    server.stop(true);
  }

  /**
   * Shared start for every session in these tests, pointing at the running server's port. Callers
   * add either a password or a key file.
   */
  private static SftpSessionBuilder builder() {
    return new SftpSessionBuilder("127.0.0.1", server.getPort(), USER);
  }

  @BeforeEach
  void openChannel() {
    channel = new SftpChannel(builder().setPassword(PASSWORD).build(), true);
  }

  @AfterEach
  void closeChannel() {
    channel.close();
  }

  /**
   * Writes straight into the server's folder, not over SFTP, and returns the local path.
   */
  private static Path serverFile(String name, String text) throws IOException {
    return Files.writeString(root.resolve(name), text);
  }

  private static Iterator<String> lines(String... lines) {
    return List.of(lines).iterator();
  }

  @Test
  void sessionLogsInWithPasswordAndChannelConnects() throws Exception {
    // ensureConnected returns without throwing here, and afterwards the channel reports itself
    // connected.
    channel.ensureConnected(5, 1);
    assertTrue(channel.isConnected());
  }

  @Test
  void sessionLogsInWithPrivateKeyAndPassphrase() throws Exception {
    SftpSession session = builder().setPrivateKeyFilePath(keyPath).setPassphrase(PASSPHRASE).build();
    assertTrue(session.connect());
    // Closing this channel also disconnected the session it was built on. After that, connecting
    // either one again throws IllegalStateException.
    SftpChannel keyChannel = new SftpChannel(session, true);
    assertTrue(keyChannel.connect());
    keyChannel.close();
    assertFalse(session.isConnected());
    assertThrows(IllegalStateException.class, session::connect);
    assertThrows(IllegalStateException.class, keyChannel::connect);
  }

  @Test
  void sessionLogsInWhilePasswordIsEncoded() throws Exception {
    // With a codec key set, the builder keeps the password encoded, yet login still works.
    Lj4l.setCodecKey(CodecHelper.generateKey(128));
    try {
      SftpSession session = builder().setPassword(PASSWORD).build();
      assertTrue(session.connect());
      session.close();
    } finally {
      // The codec key is global state in Lj4l, so it is cleared even when an assertion fails, or
      // later tests would run with encoding on.
      Lj4l.setCodecKey(null);
    }
  }

  @Test
  void sessionFailsWhereNothingListens() throws Exception {
    int port;
    // Binding to port 0 and closing at once yields a port that nothing is listening on. connect
    // then returns false, while ensureConnected throws NotConnectedException.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    SftpSession session = new SftpSessionBuilder("127.0.0.1", port, USER).setPassword(PASSWORD).build();
    assertFalse(session.connect());
    assertThrows(NotConnectedException.class, () -> session.ensureConnected(1, 1));
    session.close();
  }

  @Test
  void writerOverwritesThenAppends() throws IOException {
    serverFile("out.txt", "old\n");
    // "old" is replaced by the first call, and the second call appends "d" and "e".
    SftpLineWriter writer = new SftpLineWriter(channel, false, "/out.txt");
    Iterator<String> first = lines("a", "b", "c");
    ResultData result = writer.writeLines(() -> first.hasNext() ? first.next() : null);
    assertEquals(ResultState.SUCCESS, result.getState());
    assertEquals(3, result.getCount());
    Iterator<String> second = lines("d", "e");
    assertEquals(2, writer.writeLines(() -> second.hasNext() ? second.next() : null).getCount());
    writer.close();
    assertEquals(List.of("a", "b", "c", "d", "e"), Files.readAllLines(root.resolve("out.txt")));
    // Closing the writer leaves the shared channel connected.
    assertTrue(channel.isConnected());
    SftpLineWriter noDirectory = new SftpLineWriter(channel, false, "/missing/out.txt");
    // A missing parent folder gives IO_ERROR even though the supplier offers no line at all.
    assertEquals(ResultState.IO_ERROR, noDirectory.writeLines(() -> null).getState());
  }

  @Test
  void writerWithoutConnectionGivesNotConnected() {
    SftpLineWriter writer = new SftpLineWriter(channel, true, "/out.txt");
    // The channel from setup has not been connected in this test, and this call reports
    // NOT_CONNECTED.
    assertEquals(ResultState.NOT_CONNECTED, writer.writeLines(() -> null, false, 0, 0).getState());
  }

  @Test
  void readerTailsRemoteFile() throws IOException {
    Path file = root.resolve("in.txt");
    SftpLineReader reader = new SftpLineReader(channel, false, "/in.txt");
    List<String> lines = TailCheck.assertTails(reader, file);
    assertTrue(reader.exists("/in.txt"));
    assertFalse(reader.exists("/missing.txt"));
    // The reader keeps working after the tail check. Pointing it at a missing file gives
    // FILE_NOT_FOUND as a state, not an exception.
    reader.setPath("/missing.txt");
    assertEquals(ResultState.FILE_NOT_FOUND, reader.readLines(lines::add).getState());
  }

  @Test
  void readerResumesAfterConsumerStops() throws IOException {
    SftpLineReader reader = new SftpLineReader(channel, false, "/resume.txt");
    TailCheck.assertResumesAfterStop(reader, "/resume.txt", root.resolve("resume.txt"));
  }

  @Test
  void readerWithMissingKeyFileGivesNotConnected() {
    // The key file does not exist, so login fails. The reader returns NOT_CONNECTED and keeps the
    // NotConnectedException as the caught cause.
    SftpSession session = builder().setPrivateKeyFilePath(tmp.resolve("no_key").toString()).build();
    SftpLineReader reader = new SftpLineReader(new SftpChannel(session, true), true, "/in.txt");
    ResultData result = reader.readLines(line -> true);
    assertEquals(ResultState.NOT_CONNECTED, result.getState());
    assertInstanceOf(NotConnectedException.class, result.getCaught());
    reader.close();
  }

  @Test
  void streamsReadFromOffsetAndAppendOrResume() throws Exception {
    serverFile("bytes.bin", "0123456789");
    // Offset 6 of "0123456789" skips six bytes and leaves "6789".
    try (SftpInputStream in = new SftpInputStream(channel, "/bytes.bin", 6)) {
      assertArrayEquals("6789".getBytes(StandardCharsets.US_ASCII), in.readAllBytes());
    }
    // Opening a missing file throws at construction, before any read.
    assertThrows(IOException.class, () -> new SftpInputStream(channel, "/missing.bin"));
    try (SftpOutputStream out = new SftpOutputStream(channel, "/bytes.bin", SftpOutputStream.WriteMode.APPEND)) {
      out.write("ab".getBytes(StandardCharsets.US_ASCII));
    }
    // APPEND added "ab" after the ten digits, and RESUME continues at the new end, so "c" lands at
    // index 12 and the file is 13 bytes.
    try (SftpOutputStream out = new SftpOutputStream(channel, "/bytes.bin", SftpOutputStream.WriteMode.RESUME)) {
      out.write('c');
    }
    assertEquals("0123456789abc", Files.readString(root.resolve("bytes.bin")));
  }

  @Test
  void fileProxyBrowsesTree() throws Exception {
    Files.createDirectories(root.resolve("dir/sub"));
    serverFile("dir/a.txt", "12345");
    channel.ensureConnected(5, 1);
    SftpFileProxy dir = new SftpFileProxy(channel, "/dir/");
    List<String> names = new ArrayList<>();
    dir.getChildren().forEach(child -> names.add(child.toString()));
    // The trailing slash in "/dir/" produces no doubled slash in child paths. The listing holds
    // only the file and the subfolder, in name order.
    assertEquals(List.of("SftpFileProxy{path=/dir/a.txt}", "SftpFileProxy{path=/dir/sub}"), names);
    SftpFileProxy file = dir.getChild("a.txt");
    assertFalse(file.isDirectory());
    assertEquals(5, file.lengthInBytes());
    // SFTP gives modification times in whole seconds, so the local time is cut to the second, e.g.
    // 1234567 ms becomes 1234000.
    assertEquals(Files.getLastModifiedTime(root.resolve("dir/a.txt")).toMillis() / 1000 * 1000, file.lastModifiedInMillis());
    // getChild links the child back to this very proxy object, not to a copy of it.
    assertSame(dir, file.getParent());
    assertTrue(dir.getChild("sub").isDirectory());
    // The parent of "/dir/" is the root proxy, which has no parent of its own but can still browse
    // down again.
    SftpFileProxy top = dir.getParent();
    assertTrue(top.isRootDirectory());
    assertNull(top.getParent());
    assertFalse(top.getChild("dir").getChildren().isEmpty());
    // Building a proxy for a missing path does not throw. Asking whether it is a folder does, with
    // NotConnectedException, although the channel is connected.
    assertThrows(NotConnectedException.class, () -> new SftpFileProxy(channel, "/missing").isDirectory());
  }

  @Test
  void fileAttributesFollowRefresh() throws Exception {
    Path file = serverFile("attrs.txt", "abc");
    channel.ensureConnected(5, 1);
    SftpFileAttributes attributes = new SftpFileAttributes(channel, "/attrs.txt");
    assertTrue(attributes.isValid());
    assertTrue(attributes.fileExists());
    assertTrue(attributes.isFile());
    assertEquals(3, attributes.lengthInBytes());
    // The content grows to six bytes and the time moves on two seconds, so refresh picks up the
    // new values.
    TailCheck.change(file, "abcdef");
    attributes.refresh();
    assertEquals(6, attributes.lengthInBytes());
    assertEquals(Files.getLastModifiedTime(file).toMillis() / 1000 * 1000, attributes.lastModifiedInMillis());
    assertFalse(new SftpFileAttributes(channel, "/").isFile());
    SftpFileAttributes missing = new SftpFileAttributes(channel, "/missing.txt");
    // A missing file still gives valid attributes, reported as not existing. Validity tracks
    // whether the lookup itself worked, and after the channel is closed a refresh makes it
    // invalid.
    assertTrue(missing.isValid());
    assertFalse(missing.fileExists());
    channel.close();
    attributes.refresh();
    assertFalse(attributes.isValid());
  }

}
