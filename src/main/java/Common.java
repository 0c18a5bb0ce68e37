/*
 * Shared static state and helpers for the whole program. loadSettings overwrites the setting
 * fields from application properties. Each setting keeps its default when its property is absent
 * or, for numbers, does not parse. Text comes from message(), which loads /messages.txt once and
 * maps numeric ids to lines. The other methods format sizes, dates and durations, parse without
 * throwing, and close resources while swallowing their exceptions.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Command;
import javax.microedition.midlet.MIDlet;

public class Common
{

// settings: defaults here, each also read at start from the .jad attribute of the same name

public static boolean autoClose = true;   // Download/Queue close the form

public static int storageMode = 2;        // 2 = FileConnection, 4 = buffer in memory and write once

public static int bufferSizeKb = 8;

public static boolean useHeadRequest;     // header info by HEAD

public static boolean limitRange;         // download in ranges of rangeChunk bytes

public static int rangeChunk = 102400;

public static boolean checkFreeSpace;

public static boolean flushEachWrite;

public static boolean retryConnect;

public static int connectionMode = 3;     // Connector.READ_WRITE

public static String userAgent = "";

public static boolean hideUserAgent;

public static String nameMarker = "";     // put before the suggested name on the info page

public static boolean removeFinished;

public static boolean resumeAborted;

public static boolean busy;

public static boolean listChanged;

public static boolean settingsChanged;

static long sent, received;               // traffic in bytes

private static Hashtable messages;



public static void loadSettings(MIDlet m)
{
  // A flag property counts as true only when it is exactly "1". Any other value that is present,
  // such as "true" or " 1", turns the setting off instead of keeping the default.
  autoClose = flag(m, "autoClose", autoClose);
  storageMode = parseInt(m.getAppProperty("storageMode"), storageMode);
  bufferSizeKb = parseInt(m.getAppProperty("bufferSizeKb"), bufferSizeKb);
  useHeadRequest = flag(m, "useHeadRequest", useHeadRequest);
  limitRange = flag(m, "limitRange", limitRange);
  rangeChunk = parseInt(m.getAppProperty("rangeChunk"), rangeChunk);
  checkFreeSpace = flag(m, "checkFreeSpace", checkFreeSpace);
  flushEachWrite = flag(m, "flushEachWrite", flushEachWrite);
  retryConnect = flag(m, "retryConnect", retryConnect);
  connectionMode = parseInt(m.getAppProperty("connectionMode"), connectionMode);
  // Unlike the numbers, a userAgent or nameMarker attribute that is present but empty still
  // replaces the default.
  if (m.getAppProperty("userAgent") != null) userAgent = m.getAppProperty("userAgent");
  hideUserAgent = flag(m, "hideUserAgent", hideUserAgent);
  if (m.getAppProperty("nameMarker") != null) nameMarker = m.getAppProperty("nameMarker");
  removeFinished = flag(m, "removeFinished", removeFinished);
  resumeAborted = flag(m, "resumeAborted", resumeAborted);
  Manager.spoofAgent = flag(m, "spoofAgent", Manager.spoofAgent);
}



private static boolean flag(MIDlet m, String name, boolean value)
{
  String s = m.getAppProperty(name);
  return s == null ? value : parseFlag(s);
}



public static String concat(String a, String b)
{
  return concat(a, b, null, null, null);
}



public static String concat(String a, String b, String c)
{
  return concat(a, b, c, null, null);
}



public static String concat(String a, String b, String c, String d)
{
  return concat(a, b, c, d, null);
}



public static String concat(String a, String b, String c, String d, String e)
{
  String[] parts = { a, b, c, d, e };
  StringBuffer sb = new StringBuffer();
  // Null parts are skipped, so concat(null, null) gives "" rather than "nullnull".
  for (int i = 0; i < parts.length; i++)
    if (parts[i] != null) sb.append(parts[i]);
  return sb.toString();
}



public static boolean isEmpty(String s)
{
  return s == null || s.length() == 0;
}



public static boolean notEmpty(String s)
{
  return !isEmpty(s);
}



public static boolean startsWith(String s, char c)
{
  return notEmpty(s) && s.charAt(0) == c;
}



public static boolean parseFlag(String s)
{
  return "1".equals(s);
}



public static int parseInt(String s, int value)
{
  // A null argument throws inside the try and also yields the default; blanks around the digits
  // are trimmed, so " 12 " gives 12.
  try
  {
    return Integer.parseInt(s.trim());
  }
  catch (Exception e)
  {
    return value;
  }
}



public static long parseLong(String s, long value)
{
  try
  {
    return Long.parseLong(s.trim());
  }
  catch (Exception e)
  {
    return value;
  }
}



public static long min(long a, long b)
{
  return a < b ? a : b;
}



public static String sanitizeName(String s)
{
  if (s == null) return null;
  StringBuffer sb = new StringBuffer(s);
  for (int i = 0; i < sb.length(); i++)
    if (sb.charAt(i) < ' ' || "\\:*?\"<>|".indexOf(sb.charAt(i)) != -1) sb.setCharAt(i, '_');
  return sb.toString();
}



public static String cleanPath(String s)
{
  return s == null ? null : s.trim();
}



public static String decodeName(String s)
{
  return Url.decode(s, true);
}



public static String formatDate(long ms, boolean withTime)
{
  Calendar c = Calendar.getInstance();
  c.setTime(new Date(ms));
  StringBuffer sb = new StringBuffer().append(c.get(Calendar.YEAR)).append('-');
  // Calendar months count from zero, hence the +1; pad adds a leading zero below ten, giving the
  // form YYYY-MM-DD.
  pad(pad(sb, c.get(Calendar.MONTH) + 1).append('-'), c.get(Calendar.DAY_OF_MONTH));
  if (withTime)
    pad(pad(pad(sb.append(' '), c.get(Calendar.HOUR_OF_DAY)).append(':'), c.get(Calendar.MINUTE)).append(':'), c.get(Calendar.SECOND));
  return sb.toString();
}



private static StringBuffer pad(StringBuffer sb, long n)
{
  return sb.append(n < 10 ? "0" : "").append(n);
}



public static String formatSize(long n)
{
  if (n < 1024) return concat(String.valueOf(n), " B");
  int shift = n < 1048576 ? 10 : 20;
  // One decimal is derived by scaling the remainder: 1536 has shift 10, 1536 >> 10 = 1 and (512 *
  // 10) >> 10 = 5, giving "1.5 KB". The digit is truncated, not rounded, and values from 1048576
  // up are shown in MB.
  return concat(String.valueOf(n >> shift), ".", String.valueOf((n & ((1 << shift) - 1)) * 10 >> shift), shift == 10 ? " KB" : " MB");
}



public static String formatDuration(long ms)
{
  long s = ms / 1000;
  StringBuffer sb = new StringBuffer();
  // Hours appear only from an hour up: 3725000 ms is 3725 s and gives "1:02:05", while 65000 ms
  // gives "1:05" with unpadded minutes.
  if (s >= 3600)
    pad(sb.append(s / 3600).append(':'), s / 60 % 60);
  else
    sb.append(s / 60);
  return pad(sb.append(':'), s % 60).toString();
}



public static long roundTime(long ms)
{
  // Rounds to the nearest second with halves going up, so 1499 gives 1000 and 1500 gives 2000.
  return (ms + 500) / 1000 * 1000;
}



public static synchronized String message(int id)
{
  // The table is built only once. If reading fails, it stays empty but non-null, so the read is
  // never retried and every id then shows as its number.
  if (messages == null)
  {
    messages = new Hashtable();
    try
    {
      InputStream in = Common.class.getResourceAsStream("/messages.txt");
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      for (int b; (b = in.read()) != -1; ) bytes.write(b);
      in.close();
      String text = new String(bytes.toByteArray(), "UTF-8");
      for (int start = 0, end; start < text.length(); start = end + 1)
      {
        if ((end = text.indexOf('\n', start)) == -1) end = text.length();
        // Each line is id=text, split at its first '=', so the text may itself contain '='. A line
        // is skipped when it has no '=' before its newline or starts with '='. An id that does not
        // parse is stored under 0.
        int eq = text.indexOf('=', start);
        if (eq > start && eq < end)
          messages.put(new Integer(parseInt(text.substring(start, eq), 0)), text.substring(eq + 1, end));
      }
    }
    catch (Exception e)
    {
    }
  }
  String text = (String) messages.get(new Integer(id));
  // A missing id is shown as its number, so an unknown id still gives a visible label.
  return text == null ? String.valueOf(id) : text;
}



public static String label(int id)
{
  return message(id);
}



// the id a command was made with (Gui.command keeps it as the priority)

public static int commandId(Command c)
{
  return c == null ? 0 : c.getPriority();
}



public static void runInBackground(Runnable r)
{
  new Thread(r).start();
}



public static FileHandle openFile(FileHandle f)
{
  return f == null ? new FileHandle() : f;
}



public static void close(FileHandle f)
{
  if (f != null) f.close();
}



public static void close(Connection c)
{
  // Exceptions are swallowed, including the one a null connection raises, so cleanup paths can
  // call this without checks.
  try
  {
    c.close();
  }
  catch (Exception e)
  {
  }
}



public static void close(InputStream in)
{
  try
  {
    in.close();
  }
  catch (Exception e)
  {
  }
}



public static void close(OutputStream out)
{
  try
  {
    out.close();
  }
  catch (Exception e)
  {
  }
}



public static void collectGarbage()
{
  System.gc();
}



public static synchronized void addSent(long n)
{
  // This shares the class lock with addReceived and message(), so updates from several download
  // threads do not lose increments.
  sent += n;
}



public static synchronized void addReceived(long n)
{
  received += n;
}
}
