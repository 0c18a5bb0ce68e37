/*
 * Runs a download MIDlet headless inside MicroEmulator and checks it end to end against an
 * in-process HTTP server. The server builds each response from the request path, where kind, size
 * and per-chunk delay pick redirects, Content-Disposition names, ignored or honoured Range and an
 * oversized total. Helpers drive the UI as a user would: open the add form, fill fields, press a
 * button, send list commands, answer alerts. They then poll shared Manager and Common state until
 * the task settles. The last request headers for each path kind and the peak number of concurrent
 * responses are recorded for later asserts.
 */
import static org.junit.Assert.*;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.*;
import org.junit.BeforeClass;
import org.junit.Test;

// The MIDlet runs headless in MicroEmulator; a local server serves /KIND/SIZE/DELAY/NAME, honouring Range.
public class DownloadsTest
{
  /**
   * A Cyrillic file name with a .txt extension. It is served as raw UTF-8 or windows-1251 bytes
   * and must come back intact as the saved file's name.
   */
  static final String CYRILLIC = "\u0434\u043e\u043a\u0443\u043c\u0435\u043d\u0442.txt";
  /**
   * This folder is where MicroEmulator's file system keeps the emulated root "c". Form paths such
   * as "c/a.bin" land here.
   */
  static final File C = new File(System.getProperty("user.home"), ".microemulator/filesystem/c");
  /**
   * Holds the request headers for each path kind. A later request of the same kind replaces the
   * earlier entry, so asserts see only the most recent one.
   */
  static final Map<String, Headers> seen = new ConcurrentHashMap<>();
  /**
   * Counts responses currently sending bodies, and the highest such count seen. The queue test
   * reads the peak.
   */
  static final AtomicInteger serving = new AtomicInteger(), mostServing = new AtomicInteger();
  static HttpServer server;
  static String base;

  @BeforeClass
  public static void start() throws Exception
  {
    // Removes files left by earlier runs so that existing names do not set off overwrite prompts
    // or numbering.
    for (File f : C.exists() ? C.listFiles() : new File[0]) f.delete();
    // Port 0 asks the system for a free port, which is read back below to build base.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // A cached pool lets responses run in parallel, so mostServing can show whether the client
    // opened several at once.
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", DownloadsTest::serve);
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
    org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory",
        "--impl", "org.microemu.cldc.file.FileSystem", "Gui"});
    // Polls until the MIDlet has shown its task list, so no test touches Manager.screen before it
    // exists.
    waitFor(() -> Manager.screen != null && current() == Manager.screen);
  }

  /**
   * Produces the expected body for a size n, which both serve and assertFile recompute. Bytes from
   * i*7 alone repeat every 256 positions; adding i/251 changes the pattern, so a chunk written at
   * the wrong offset fails the compare. For example, i=1 gives 7 and i=251 gives 1758, cast to a
   * byte.
   */
  static byte[] data(int n)
  {
    byte[] b = new byte[n];
    for (int i = 0; i < n; i++) b[i] = (byte) (i * 7 + i / 251);
    return b;
  }

  static void serve(HttpExchange ex) throws IOException
  {
    // Paths start with "/", so p[0] is empty, p[1] is the kind, p[2] the size and p[3] the delay
    // in milliseconds.
    String[] p = ex.getRequestURI().getPath().split("/");
    seen.put(p[1], ex.getRequestHeaders());
    Headers h = ex.getResponseHeaders();
    if (p[1].equals("r"))
    {
      // This Location is relative. From /r/go it resolves to /f/3000/0/target.bin, so the client
      // must resolve it and send the cookie on the next request.
      h.add("Location", "../f/3000/0/target.bin");
      h.add("Set-Cookie", "s=42");
      ex.sendResponseHeaders(302, -1);
      ex.close();
      return;
    }
    if (p[1].startsWith("cd"))
      h.add("Content-Disposition", "attachment; filename=\"" + new String(CYRILLIC.getBytes(p[1].equals("cd8")
          ? "UTF-8" : "windows-1251"), StandardCharsets.ISO_8859_1) + "\"");
    int n = Integer.parseInt(p[2]), delay = Integer.parseInt(p[3]), start = 0, end = n - 1;
    // Kind "a" advertises byte ranges but ignores Range below, so it always answers 200 with the
    // whole body.
    if (p[1].equals("a")) h.add("Accept-Ranges", "bytes");
    String range = p[1].equals("a") ? null : ex.getRequestHeaders().getFirst("Range");
    if (range != null)
    {
      // Strips "bytes=". The -1 limit keeps an empty end, so "bytes=300-" means to the last byte.
      // With n=1000, "bytes=300-599" gives start 300, end 599 and the header "bytes 300-599/1000".
      String[] r = range.substring(6).split("-", -1);
      start = Integer.parseInt(r[0]);
      if (!r[1].isEmpty()) end = Math.min(end, Integer.parseInt(r[1]));
      // Kind "huge" claims a total far beyond the real body to set off the client's free-space
      // check.
      h.add("Content-Range", "bytes " + start + "-" + end + "/" + (p[1].equals("huge") ? "1000000000000000" : n));
    }
    int length = end + 1 - start;
    // HEAD gets length -1, so no body is sent.
    ex.sendResponseHeaders(range == null ? 200 : 206, ex.getRequestMethod().equals("HEAD") ? -1 : length);
    mostServing.accumulateAndGet(serving.incrementAndGet(), Math::max);
    try (OutputStream out = ex.getResponseBody())
    {
      // Writes in 1024-byte chunks. The delay is applied before every chunk except the first, so
      // paused and progress tests can catch a download mid-way.
      for (int i = start; i <= end && !ex.getRequestMethod().equals("HEAD"); i += 1024)
      {
        Thread.sleep(i > start ? delay : 0);
        out.write(data(n), i, Math.min(1024, end + 1 - i));
        out.flush();
      }
    }
    catch (InterruptedException e)
    {
    }
    finally
    {
      serving.decrementAndGet();
    }
  }

  static Displayable current()
  {
    return Display.getDisplay(Gui.instance).getCurrent();
  }

  static void waitFor(BooleanSupplier condition) throws InterruptedException
  {
    // Polls at most 300 times at 50 ms, about 15 seconds, then asserts once more so a late success
    // still passes.
    for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) Thread.sleep(50);
    assertTrue("timed out", condition.getAsBoolean());
  }

  // fills the add form and presses its button 17457, 17458 or 17462; options: 0 auto name, 1 continue, 2 number, 3 prefill
  static DownloadTask press(int button, String url, String path, String range, int... options) throws Exception
  {
    // Command 1001 opens the add form. Its first five items are text fields filled as URL, two
    // blanks, path and range, followed by a choice group and three buttons at items 6 to 8.
    Gui.instance.commandAction(Gui.command(1001, Command.SCREEN), Manager.screen);
    Form form = Manager.screen.view.form;
    String[] texts = { url, "", "", path, range };
    for (int i = 0; i < 5; i++) ((TextField) form.get(i)).setString(texts[i]);
    ChoiceGroup choices = (ChoiceGroup) form.get(5);
    for (int i = 0; i < 4; i++) choices.setSelectedIndex(i, false);
    for (int i : options) choices.setSelectedIndex(i, true);
    Button b = (Button) form.get(button == 17457 ? 6 : button == 17458 ? 7 : 8);
    Gui.instance.commandAction(b.getCommand(), b);
    // Button 17462 adds no task, so nothing is returned; the other two return the newest task in
    // the list.
    return button == 17462 ? null : (DownloadTask) Manager.tasks.lastElement();
  }

  static void finish(DownloadTask task) throws InterruptedException
  {
    // Status -1 and 0 count as unsettled; any other status ends the wait once Common.busy is
    // clear.
    waitFor(() -> task.status != -1 && task.status != 0 && !Common.busy);
    AtomicBoolean shown = new AtomicBoolean();
    // callSerially runs after events queued before it on the display thread, so the list and
    // alerts have caught up when this returns.
    Display.getDisplay(Gui.instance).callSerially(() -> shown.set(true));
    waitFor(shown::get);
  }

  static String row(DownloadTask task)
  {
    return Manager.screen.getString(Manager.tasks.indexOf(task));
  }

  static void assertFile(String name, int n) throws IOException
  {
    assertArrayEquals(data(n), Files.readAllBytes(new File(C, name).toPath()));
  }

  @Test
  public void downloadThroughTheForm() throws Exception
  {
    Gui.instance.commandAction(Gui.command(1001, Command.SCREEN), Manager.screen);
    waitFor(() -> current() == Manager.screen.view.form);
    DownloadTask task = press(17457, base + "/f/5000/0/a.bin", "c/", "", 0);
    finish(task);
    assertFile("a.bin", 5000);
    assertTrue(row(task), row(task).startsWith(Common.message(1031)) && row(task).contains("a.bin 100%"));
  }

  static void answer(int id, int question) throws Exception
  {
    // Waits for an alert whose text starts with the message for the question, then sends command
    // id as OK. Id 12 keeps the old file and id 11 overwrites, as the named.bin asserts show.
    waitFor(() -> current() instanceof Alert && ((Alert) current()).getString().startsWith(Common.message(question)));
    Gui.instance.commandAction(Gui.command(id, Command.OK), current());
  }

  @Test
  public void namingRedirectCookieAuthorizationAndErrors() throws Exception
  {
    finish(press(17457, base + "/f/700/0/x.bin", "c/named.bin", ""));
    assertFile("named.bin", 700);
    // The file gets its name from the redirect target, and the server's cookie must reach the
    // follow-up "f" request.
    finish(press(17457, base + "/r/go", "c/", "", 0));
    assertFile("target.bin", 3000);
    assertEquals("s=42", seen.get("f").getFirst("Cookie"));
    finish(press(17457, base + "/cd8/900/0/x", "c/", "", 0));
    // Option 2 numbers the name, because the same Cyrillic name already exists from the UTF-8
    // download.
    finish(press(17457, base + "/cd1251/800/0/x", "c/", "", 0, 2));
    assertFile(CYRILLIC, 900);
    assertFile(CYRILLIC.replace(".", "[1]."), 800);
    DownloadTask no = press(17457, base + "/f/600/0/x", "c/named.bin", "");
    answer(12, 277);
    finish(no);
    assertTrue(no.hasFailed() && no.log.contains(Common.message(582)));
    assertFile("named.bin", 700);
    DownloadTask yes = press(17457, base + "/f/600/0/x", "c/named.bin", "");
    answer(11, 277);
    finish(yes);
    assertFile("named.bin", 600);
    // Credentials in the URL must become a Basic Authorization header for user:pw.
    finish(press(17457, base.replace("//", "//user:pw@") + "/auth/500/0/s.bin", "c/", "", 0));
    assertEquals("Basic dXNlcjpwdw==", seen.get("auth").getFirst("Authorization"));
    DownloadTask empty = press(17457, "", "c/", "");
    finish(empty);
    assertTrue(empty.hasFailed() && empty.log.contains(Common.message(580)));
  }

  @Test
  public void urlsNamesAndFormats()
  {
    Url base = new Url("http://u:p@h:81/a/b/c?q");
    // Resolves against /a/b/c: "../d/./e" climbs to /a and drops the dot segment. The new query
    // and fragment replace the old ones.
    Url u = new Url(base, "../d/./e?x#f");
    assertEquals("http u:p@h:81 /a/d/e x f", u.scheme + " " + u.authority + " " + u.path + " " + u.query + " " + u.fragment);
    assertEquals("/a/b/c q", new Url(base, "").path + " " + new Url(base, "").query);
    // Extra ".." segments stop at the root instead of failing.
    assertEquals("/g", new Url(base, "../../../g").path);
    // A reference starting with "//" replaces the authority and normalizes its own path.
    assertEquals("k /y", new Url(base, "//k/x/../y").authority + " " + new Url(base, "//k/x/../y").path);
    assertEquals("u p h", base.user + " " + base.password + " " + Url.host("http://u:p@h:81/a"));
    assertFalse(Url.isAbsolute("a/b:c"));
    assertEquals("a b\u0434", Url.unescape("a%20b%D0%B4"));
    String utf8 = new String(CYRILLIC.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
    String cp1251 = new String(CYRILLIC.getBytes(java.nio.charset.Charset.forName("windows-1251")), StandardCharsets.ISO_8859_1);
    assertEquals(CYRILLIC, Common.decodeName(utf8));
    // decodeName on the windows-1251 bytes keeps only ".txt", while decodeCp1251 recovers the
    // whole name.
    assertEquals(".txt", Common.decodeName(cp1251));
    assertEquals(CYRILLIC, TextUtil.decodeCp1251(cp1251));
    assertEquals("dXNlcjpwdw==", new String(TextUtil.base64("user:pw".getBytes(), 0, 7)));
    assertEquals("a_b/c_ x_y.z", Common.sanitizeName("a:b/c?") + " " + TextUtil.safeName("x:y.z"));
    assertEquals(":", Common.concat(null, ":", null));
    // 1536 bytes is 1.5 KB, and 5<<20 is 5242880 bytes, shown as 5.0 MB.
    assertEquals("100 B 1.5 KB 5.0 MB", Common.formatSize(100) + " " + Common.formatSize(1536) + " " + Common.formatSize(5 << 20));
    // 3723000 ms is 1 h 2 min 3 s; 65000 ms has no hour part.
    assertEquals("1:02:03 1:05", Common.formatDuration(3723000) + " " + Common.formatDuration(65000));
    assertEquals("2026-01-02", Common.formatDate(new java.util.GregorianCalendar(2026, 0, 2).getTimeInMillis(), false));
  }

  static void command(DownloadTask task, int id)
  {
    // Commands act on the selected row, so the task's row is selected first.
    Manager.screen.setSelectedIndex(Manager.tasks.indexOf(task), true);
    Gui.instance.commandAction(Gui.command(id, Command.SCREEN), Manager.screen);
  }

  static void resume(DownloadTask task, int id) throws Exception
  {
    command(task, id);
    waitFor(task::isRunning);
    finish(task);
  }

  // a slow download, paused by the user once 4 KB came
  static DownloadTask paused(String name) throws Exception
  {
    DownloadTask task = press(17457, base + "/f/40000/20/" + name, "c/", "", 0);
    // Waits until about four chunks have arrived. With 20 ms between chunks, most of the 40000
    // bytes are still pending when 1002 pauses it.
    waitFor(() -> task.getDownloaded() > 4000);
    command(task, 1002);
    finish(task);
    return task;
  }

  static String page()
  {
    Form page = Manager.screen.view.page;
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < page.size(); i++) sb.append(((StringItem) page.get(i)).getText());
    return sb.toString();
  }

  @Test
  public void headerInfo() throws Exception
  {
    press(17462, base + "/cd8/900/0/x", "c/", "", 0);
    waitFor(() -> current() == Manager.screen.view.page && page().contains(CYRILLIC) && !Common.busy);
    // Kind cd8 honours Range, so the header request gets 206 with Content-Range for all 900 bytes,
    // which means the client sent a Range header.
    assertTrue(page(), page().contains("206\n") && page().contains("900\n") && page().contains("Content-range:bytes 0-899/900"));
    press(17462, base + "/a/700/0/x", "c/", "");
    waitFor(() -> current() == Manager.screen.view.page && page().contains("200\n") && !Common.busy);
    assertTrue(page(), page().contains(Common.message(302) + "\n700\n"));
    // Nothing listens on port 1, so the request fails and an alert with message 584 appears.
    press(17462, "http://127.0.0.1:1/x", "c/", "");
    waitFor(() -> current() instanceof Alert && ((Alert) current()).getString().contains(Common.message(584)));
  }

  @Test
  public void pauseResumeRestartAndAbort() throws Exception
  {
    DownloadTask task = paused("p.bin");
    assertTrue(row(task).startsWith(Common.message(1033)));
    resume(task, 1002);
    assertFile("p.bin", 40000);
    // Resuming with 1002 must continue from the partial file, so its Range does not start at 0.
    // Restarting with 1003 asks from 0.
    assertNotEquals("bytes=0-", seen.get("f").getFirst("Range"));
    resume(task, 1003);
    assertEquals("bytes=0-", seen.get("f").getFirst("Range"));
    assertFile("p.bin", 40000);
    DownloadTask aborted = press(17457, base + "/f/40000/20/b.bin", "c/", "", 0);
    waitFor(() -> aborted.getDownloaded() > 4000);
    command(aborted, 1004);
    finish(aborted);
    assertTrue(row(aborted).startsWith(Common.message(1032)));
    // While this flag is set, 1002 can resume an aborted task. The Range check below shows it
    // continued past 12000 bytes instead of starting over.
    Common.resumeAborted = true;
    command(aborted, 1002);
    waitFor(() -> aborted.getDownloaded() > 12000);
    command(aborted, 1004);
    waitFor(() -> aborted.isRunning() && aborted.getDownloaded() > 20000);
    assertTrue(Integer.parseInt(seen.get("f").getFirst("Range").replaceAll("\\D", "")) > 12000);
    command(aborted, 1002);
    Thread.sleep(1500);
    Common.resumeAborted = false;
    assertTrue(row(aborted).startsWith(Common.message(1033)));
    resume(aborted, 1002);
    assertFile("b.bin", 40000);
  }

  @Test
  public void queue() throws Exception
  {
    // Resets the peak so only this test's three queued downloads count. A peak of 1 proves they
    // ran one after another.
    mostServing.set(0);
    DownloadTask[] tasks = { press(17458, base + "/f/9000/20/q1.bin", "c/", "", 0),
        press(17458, base + "/f/9000/20/q2.bin", "c/", "", 0), press(17458, base + "/f/9000/20/q3.bin", "c/", "", 0) };
    waitFor(() -> Arrays.stream(tasks).allMatch(t -> t.status == 2) && !Common.busy);
    for (int i = 1; i <= 3; i++) assertFile("q" + i + ".bin", 9000);
    assertEquals(1, mostServing.get());
  }

  @Test
  public void rangesStorageAndFreeSpace() throws Exception
  {
    Files.write(new File(C, "r.bin").toPath(), Arrays.copyOf(data(1000), 100));
    // Option 3 keeps the existing 100 bytes. Writing bytes 300 to 599 leaves 100 to 299 as zeros
    // in a 600-byte file.
    finish(press(17457, base + "/f/1000/0/x", "c/r.bin", "300-599", 3));
    byte[] expected = Arrays.copyOf(data(1000), 600);
    Arrays.fill(expected, 100, 300, (byte) 0);
    assertArrayEquals(expected, Files.readAllBytes(new File(C, "r.bin").toPath()));
    Common.limitRange = true;
    Common.rangeChunk = 1000;
    finish(press(17457, base + "/f/3500/0/k.bin", "c/", "", 0));
    Common.limitRange = false;
    // With 1000-byte chunks the last request starts at 3003 and asks beyond the 3500-byte end,
    // which serve clamps to 3499.
    assertEquals("bytes=3003-4003", seen.get("f").getFirst("Range"));
    assertFile("k.bin", 3500);
    Common.storageMode = 4;
    finish(press(17457, base + "/r/go", "c/m.bin", ""));
    Common.storageMode = 2;
    assertFile("m.bin", 3000);
    Common.checkFreeSpace = true;
    DownloadTask big = press(17457, base + "/huge/500/0/h.bin", "c/", "", 0);
    // The claimed total fails the free-space check. Answering 12 declines, and the task fails with
    // message 582.
    answer(12, 1040);
    finish(big);
    Common.checkFreeSpace = false;
    assertTrue(big.hasFailed() && big.log.contains(Common.message(582)));
  }

  @Test
  public void progressAndStatus() throws Exception
  {
    DownloadTask task = press(17457, base + "/f/60000/25/g.bin", "c/", "", 0);
    waitFor(() -> task.getDownloaded() > 0);
    Manager.screen.setSelectedIndex(Manager.tasks.indexOf(task), true);
    // Waits until the row shows a percentage from 1 to 99 and the ticker reports a rate above
    // zero, then requires the row to change again.
    waitFor(() -> row(task).matches("\\S+ g.bin [1-9]\\d?% .*") && !Manager.screen.getTicker().getString().startsWith("0 B/s"));
    String before = row(task);
    waitFor(() -> !row(task).equals(before));
    finish(task);
    assertTrue(row(task).contains("100%"));
  }

  @Test
  public void listSurvivesRestart() throws Exception
  {
    DownloadTask task = paused("l.bin");
    Manager.save();
    int n = Manager.tasks.size();
    Manager.tasks.removeAllElements();
    Manager.load();
    DownloadTask loaded = (DownloadTask) Manager.tasks.lastElement();
    assertEquals(n, Manager.tasks.size());
    // Compares URL, file name, downloaded count and status together as one string. The reloaded
    // task must match the paused one in all four.
    assertEquals(task.url + task.getFileName() + task.getDownloaded() + task.status,
        loaded.url + loaded.getFileName() + loaded.getDownloaded() + loaded.status);
    resume(loaded, 1002);
    assertFile("l.bin", 40000);
  }
}
