import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** runs each job of A$XCOM as users call it: -dld, -zix and -sv$
  */
public class H2XToolsTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** -dld copies every byte of the URL into the file; a bad URL leaves an empty file
    */
  @Test
  public void downloadCopiesTheBytesOfTheUrl() throws Exception {
    byte[] body = new byte[256];
    for (int i=0; i<body.length; i++) body[i] = (byte)i;
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    try {
      File destination = new File(tmp.getRoot(), "PGINDEX.TST");
      A$XCOM.main(new String[] {"-dld", "-s:http://127.0.0.1:"+server.getAddress().getPort()+"/index.htm", "-d:"+destination});
      assertArrayEquals(body, Files.readAllBytes(destination.toPath()));
    } finally {
      server.stop(0);
    } // end try

    File empty = new File(tmp.getRoot(), "EMPTY.TST");
    A$XCOM.main(new String[] {"-dld", "-s:nonsense", "-d:"+empty});
    assertTrue(empty.isFile());
    assertEquals(0, empty.length());
  } // end downloadCopiesTheBytesOfTheUrl

  /** -zix -pc3 splits at PC3*.PGO entries and writes nothing outside the working folder
    */
  @Test
  public void zipSplitsAtPc3EntriesInsideTheWorkingFolder() throws Exception {
    File work = tmp.newFolder("zip", "work");
    writeZip(new File(work, "T.ZIP"), "A.TXT", "PC3001.PGO", "B.TXT", "PC3002.PGO");
    assertEquals(0, runTool(work, "-zix", "-pc3", "-s:T.ZIP", "-d:OUT.TXT").waitFor());
    assertEquals("A.TXT", read(new File(work, "OUT.TXT")));
    assertEquals("PC3001.PGOB.TXT", read(new File(work, "PC3001.PGO")));
    assertEquals("PC3002.PGO", read(new File(work, "PC3002.PGO")));

    // with a folder PC3 present, the entry's path would resolve to the parent folder
    new File(work, "PC3").mkdir();
    writeZip(new File(work, "BAD.ZIP"), "PC3/../../X.PGO");
    assertEquals(0, runTool(work, "-zix", "-pc3", "-s:BAD.ZIP", "-d:BAD.TXT").waitFor());
    assertFalse(new File(work.getParentFile(), "X.PGO").exists());
  } // end zipSplitsAtPc3EntriesInsideTheWorkingFolder

  /** -sv$ relays requests through the queue folder and ends once PGO026.BAT is gone
    */
  @Test
  public void serverRelaysThroughTheQueueUntilTheBatFileIsGone() throws Exception {
    File work = tmp.newFolder("work");
    File bat = new File(work, "PGO026.BAT");
    bat.createNewFile();
    File shared = tmp.newFolder("host");
    File queue = new File(shared, "PGXFILES");
    queue.mkdir();
    int port;
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    } // end try
    Process server = runTool(work, "-sv$", "-w:1A", "-p:"+port,
        "-s:"+shared.getAbsolutePath().substring(1), "-e:ISO-8859-1");
    try {
      String request = "<SOAP-ENV:Envelope>hi</SOAP-ENV:Envelope>";
      String answer = "Gr\u00fc\u00dfe";
      Socket client = connect(port);
      // three idle connections fill the four served at the same time, so the fifth waits
      for (int i=0; i<3; i++) connect(port);
      Socket unanswered = connect(port);
      unanswered.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
      client.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
      File queued = new File(queue, "Q$PRQ1A1.PGO");
      for (int i=0; i<100 && !queued.exists(); i++) Thread.sleep(100);
      assertEquals("PG('......H2DE00R$PRQ1A1................................63')"+request, read(queued));
      assertFalse(new File(queue, "Q$PRQ1A5.PGO").exists());
      // play the back-end: the response appears under its final name only when complete
      File partial = new File(queue, "R$PRQ1A1.XXX");
      Files.write(partial.toPath(), answer.getBytes(StandardCharsets.UTF_8));
      Files.move(partial.toPath(), new File(queue, "R$PRQ1A1.PGO").toPath(), StandardCopyOption.ATOMIC_MOVE);
      assertArrayEquals(answer.getBytes(StandardCharsets.ISO_8859_1), readAll(client));

      // served once the first connection is done, but nobody answers it
      assertEquals("\r\n", new String(readAll(unanswered), StandardCharsets.ISO_8859_1));

      bat.delete();
      if (!server.waitFor(10, TimeUnit.SECONDS)) fail("server still running without PGO026.BAT");
      assertEquals(0, server.exitValue());
    } finally {
      server.destroyForcibly();
    } // end try
  } // end serverRelaysThroughTheQueueUntilTheBatFileIsGone

  /** starts A$XCOM in its own JVM, in the given working folder; the platform charset is fixed to
    * UTF-8, as the server decodes the response with it
    */
  private static Process runTool(File work, String... args) throws Exception {
    List<String> command = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-Dfile.encoding=UTF-8", "-cp", System.getProperty("java.class.path"), "A$XCOM"));
    command.addAll(Arrays.asList(args));
    return new ProcessBuilder(command).directory(work).inheritIO().start();
  } // end runTool

  private static Socket connect(int port) throws Exception {
    for (int i=0; ; i++) {
      try {
        Socket socket = new Socket("127.0.0.1", port);
        socket.setSoTimeout(20000);
        return socket;
      } catch (java.net.ConnectException e) {
        if (i > 100) throw e;
        Thread.sleep(100);
      } // end try
    } // end loop
  } // end connect

  private static byte[] readAll(Socket socket) throws Exception {
    try (InputStream in = socket.getInputStream()) {
      return in.readAllBytes();
    } // end try
  } // end readAll

  private static String read(File file) throws Exception {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
  } // end read

  /** writes a zip whose entries hold their own names
    */
  private static void writeZip(File zip, String... names) throws Exception {
    try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
      for (String name : names) {
        out.putNextEntry(new ZipEntry(name));
        out.write(name.getBytes(StandardCharsets.ISO_8859_1));
      } // end loop
    } // end try
  } // end writeZip

}
