import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;

import javax.microedition.io.HttpConnection;

public class DownloadTask implements Runnable

{

protected String url;          // source URL

protected String referer;      // Referer header

protected String cookie;       // Cookie header value

protected String baseName;     // file name from the target path or the URL

protected String fileName;     // final local file name

protected String folder;       // destination folder

protected long startOffset;    // byte range start ("start-end")

protected long rangeEnd;       // byte range end (-1 = unset)

protected boolean prefillGap;  // fill the gap before the range start with zeros

protected boolean autoName;    // take the file name from the URL or the server

protected boolean resume;      // continue an existing partial file

protected boolean numberFiles; // add a [n] suffix when the file already exists

protected boolean enabled;     // selected for download




protected long heldAt;          // time the task was put on hold (0 = not held)


protected long contentLength;   // total bytes (per Content-Length/Range)

protected long downloaded;      // bytes written so far

private long offset;           // current write offset

private long speedBytes;       // bytes read in the current transfer

protected byte mode;            // task kind: 1 = download, 2 = header info

protected byte status;          // current state code



protected short priority;       // priority
protected boolean waiting;     // on hold



byte rangeMode;       // 1 = whole file, 2 = server supports ranges



private FileHandle file;               // open output file


protected long timerStart;      // ms when timing started (0 = stopped)

protected long elapsedMs;       // accumulated elapsed ms (when stopped)

public long tickStart;

public long tickEnd;

protected String log;          // accumulated error log





// per-iteration step marker (for status reporting)

protected int step;

// current HTTP connection

private HttpConnection connection;





int runPhase;      // 0 = idle, 1 = download, 2 = header info




private StringBuffer headerLog;



public boolean selectLast;



private boolean restartPending;

public static DownloadTask running;  // task currently transferring, null if idle

public static boolean firstRun;

private int speed;              // current speed in bytes per second

public static Action speedSampler; public static Timer speedTimer;
public DownloadTask() { }




public DownloadTask(String[] fields, boolean enabled)
{
  this.enabled = enabled;
  this.fields = fields;
  this.priority = 0;
  this.status = -1;
  url = referer = cookie = baseName = fileName = folder = null;
  startOffset = 0;
  rangeEnd = -1;
  prefillGap = autoName = resume = numberFiles = false;
  rangeMode = 0;
  heldAt = 0;
  contentLength = 0;
  downloaded = 0;
  speedBytes = 0;
  file = null;
  timerStart = 0;
  tickStart = -1;
}



private void load(boolean parseRange)
{
  Common.busy = true;
  if (fields == null) return;
  url = fields[0];
  referer = fields[1];
  cookie = fields[2];
  baseName = TextUtil.fileName(Common.sanitizeName(Common.cleanPath(fields[3])));
  folder = TextUtil.folder(fields[3]);
  autoName = Common.parseFlag(fields[4]);
  resume = Common.parseFlag(fields[5]);
  numberFiles = Common.parseFlag(fields[6]);
  if (autoName && !resume)
    baseName = leafName(Url.unescape(TextUtil.fileName(url)));
  fileName = defaultName(this);
  fileName = Common.sanitizeName(fileName);
  if (fileName == null)
  {
    enabled = false;
    fields = null;
    return;
  }
  String rangeSpec;
  int idx;
  if (!parseRange && (rangeSpec = fields[7]) != null
      && rangeSpec.length() > 2 && (idx = rangeSpec.indexOf('-')) > 0)
  {
    startOffset = Common.parseInt(rangeSpec.substring(0, idx), 0);
    if (startOffset < 0) startOffset = 0;
    if (idx < rangeSpec.length())
      rangeEnd = Common.parseInt(rangeSpec.substring(idx + 1), -1);
    if (rangeEnd < startOffset) rangeEnd = -1;
    prefillGap = Common.parseFlag(fields[8]);
  }
}



public final boolean isRunning()
{
  return !Manager.stopped
      && runPhase == mode && mode != 0;
}



public final void requestRestart()
{
  if (heldAt == 0 && isRunning())
  {
    begin();
    return;
  }
  if (heldAt == 0 && hasFailed()) runPhase = 0;
  if (heldAt != 0 || hasFailed() || isPending())
  {
    heldAt = 0;
    resume = true;
    restartPending = true;
    mode = 1;
    Common.runInBackground(this);
  }
}



public final void begin()
{
  if (heldAt == 0 && isRunning())
  {
    heldAt = System.currentTimeMillis();
    resume = true;
    Common.listChanged = true;
  }
  runPhase = 0;
}



public final void suspend()
{
  heldAt = System.currentTimeMillis();
  waiting = true;
  status = 5;
  runPhase = 0;
}



public final void clearSuspend()
{
  heldAt = 0;
  waiting = false;
  status = 0;
}



public final boolean isSuspended()
{
  return heldAt != 0 && waiting
      && status == 5;
}



public final void restartFromScratch()
{
  if (!isRunning())
  {
    resume = false;
    heldAt = 0;
    timerStart = 0;
    elapsedMs = 0;
    resetFile();
    clearSuspend();
    mode = 1;
    Common.runInBackground(this);
  }
}



public final void run()
{
  log = "";
  try
  {
    if (mode == 2)
    {
      running = null;
      load(true);
      Manager.update(false, false);
      Manager.screen.view.busyMode = 1;
      Manager.screen.view.showText(Common.label(17462), false, false, null, "", null);
      Gui.instance.lock(true, Manager.screen.view);
      running = this;
      runPhase = 2;
      transfer(false);
      runPhase = 0;
    }
    else
    {
      Manager.update(false, false);
      Gui.instance.setBusy(false, Manager.screen.view);
      if (!restartPending)
        load(false);
      if (enabled)
      {
        Manager.save();
        Common.busy = true;
        if (Common.autoClose && Manager.screen.view.focused != null
            && (Common.commandId(Manager.screen.view.focused.getCommand()) == 17457
                || Common.commandId(Manager.screen.view.focused.getCommand()) == 17458))
        {
          Manager.screen.view.close(false);
        }
        else if (!firstRun)
        {
          if (selectLast)
          {
            selectLast = false;
            Manager.screen.selectedIndex = Manager.tasks.size() - 1;
          }
          Manager.screen.rebuild();
          Manager.screen.refresh();
        }
        if (!firstRun && Manager.queueMode)
          firstRun = true;
        if (isSuspended())
          return;
        runPhase = 1;
        transfer(true);
        runPhase = 0;
      }
    }
  }
  catch (Throwable t2)
  {
    appendLog(t2.toString());
  }
  restartPending = false;
  headerLog = null;
  Gui.instance.setBusy(true, Manager.screen.view);
  running = null;
  if (mode == 2 && (hasFailed() || Common.notEmpty(log)))
  {
    Gui.instance.showError(Common.concat("n=", String.valueOf(step), "\n", log));
  }
  if (status == 7 && Common.resumeAborted)
  {
    suspend();
    restartPending = true;
  }
  if (!Manager.stopped)
  {
    Manager.refreshList();
    Manager.refreshStatus();
  }
  Manager.startNext(1, mode != 1);
  if ((Manager.queueMode && Manager.queue.isEmpty()) || !Manager.queueMode)
  {
    if (Manager.activeCount() == 0)
      Manager.startNext(2, mode != 1);
  }
  if (Manager.queue.isEmpty()) Manager.queueMode = false;
  Gui.instance.update();
  if (!(Common.busy = Manager.activeCount() != 0))
  {
    Gui.instance.release(Manager.screen.view);
    Manager.screen.restore();
    Manager.screen.view.busyMode = 0;
  }
}



public final boolean hasFailed()
{
  return status == 4 || status == 7 || status == 1 || ((Common.notEmpty(log) && enabled && step < 34));
}



public final boolean isOutOfSpace()
{
  return status == 2 && enabled && step == 34;
}



public final boolean isQueued()
{
  return status == 5 && enabled || isPending();
}



private boolean isPending()
{
  return !isRunning() && status == 0;
}



private void transfer(boolean download)
{
  String nextUrl = url;
  String nextReferer = referer;
  int responseCode = 0;
  String responseMessage = null;
  String contentDisposition = null;
  String setCookie = null;
  ReadStream responseIn = null;
  OutputStream fileOut = null;
  timerStart = System.currentTimeMillis();
  speedBytes = 0;
  status = 0;
  log = "";
  if (headerLog == null)
    headerLog = new StringBuffer(0);
  else
    headerLog.setLength(0);
  try
  {
    step = 0;
    if (download)
    {
      if (file == null)
        file = Common.openFile(null);
      else
        Common.close(file);
    }
    long existingLength = 0;
    if (download && (Common.storageMode == 2 || Common.storageMode == 3)
        && (resume || rangeEnd != -1))
    {
      try
      {
        file.open(Common.concat("file:///", folder, fileName));
        existingLength = file.size();
      }
      catch (Exception e)
      {
      }
      if (existingLength < 0) existingLength = 0;
    }
    offset = startOffset;
    if (rangeEnd == -1 && resume && (Common.storageMode == 2 || Common.storageMode == 3))
      downloaded = offset = existingLength;
    byte[] buffer;
    try
    {
      buffer = new byte[Common.bufferSizeKb << 10];
    }
    catch (OutOfMemoryError oom)
    {
      Common.collectGarbage();
      buffer = new byte[8192];
    }
    do
    {
      Common.close(connection);
      step = 1;
      if (!isRunning()) break;
      step = 2;
      startSampling(this);
      if ((connection = openConnection(nextUrl, nextReferer, this)) == null)
      {
        if (isRunning()) throw new IOException();
        runPhase = 0;
        break;
      }
      step = 3;
      if (!download && Common.useHeadRequest)
        connection.setRequestMethod("HEAD");
      long rangeEndActual = rangeEnd;
      if (Common.limitRange)
        rangeEndActual = rangeEnd == -1 ? offset + Common.rangeChunk
            : Common.min(offset + Common.rangeChunk, rangeEnd);
      connection.setRequestProperty("Range", Common.concat(
          "bytes=", String.valueOf(offset), "-", download && rangeEndActual != -1 ? String.valueOf(rangeEndActual) : ""));
      Common.addSent(30);
      if (Common.notEmpty(setCookie))
      {
        connection.setRequestProperty("Cookie", setCookie);
        Common.addSent(6 + 1 + setCookie.length());
      }
      else if (Common.notEmpty(cookie))
      {
        connection.setRequestProperty("Cookie", cookie);
        Common.addSent(6 + 1 + cookie.length());
      }
      step = 4;
      try
      {
        responseCode = connection.getResponseCode();
        responseMessage = connection.getResponseMessage();
      }
      catch (Throwable t2)
      {
        appendLog(Common.message(584));
        appendLog(t2.toString());
        throw new Exception("");
      }
      step = 5;
      try
      {
        headerLog.append(connection.getRequestMethod()).append(' ').append(nextUrl).append('\0');
        String name;
        String value;
        for (int i = 0; (name = connection.getHeaderFieldKey(i)) != null
            && (value = connection.getHeaderField(i)) != null; i++)
          headerLog.append(name).append(':').append(value).append('\0');
        Common.addReceived(headerLog.length());
      }
      catch (Exception e)
      {
      }
      rangeMode = (byte) ((contentLength = getRangeLength(connection)) != -1 ? 2 : 1);
      if (contentLength <= 0)
      {
        contentLength = Common.parseLong(connection.getHeaderField("Content-Length"), -1L);
        if (contentLength == -1) contentLength = 0;
      }
      step = 6;
      setCookie = connection.getHeaderField("Set-Cookie");
      step = 7;
      if (responseCode >= 300 && responseCode <= 307)
      {
        step = 8;
        nextReferer = nextUrl;
        String location = connection.getHeaderField("Location");
        step = 9;
        String next;
        // resolve a relative Location against the current URL
        if (Common.isEmpty(location))
          next = nextUrl;
        else if (Url.isAbsolute(location.trim()))
          next = location;
        else
        {
          Url resolved = new Url(new Url(nextUrl), location);
          StringBuffer sb = new StringBuffer();
          if (resolved.scheme != null)
          {
            sb.append(resolved.scheme);
            sb.append(':');
          }
          if (resolved.authority != null && resolved.authority.length() > 0)
          {
            sb.append("//");
            sb.append(resolved.authority);
          }
          if (resolved.path != null)
            sb.append(resolved.path);
          if (resolved.query != null)
          {
            sb.append('?');
            sb.append(resolved.query);
          }
          if (resolved.fragment != null)
          {
            sb.append('#');
            sb.append(resolved.fragment);
          }
          next = sb.toString();
        }
        if (next != null)
        {
          step = 10;
          if (next.equals(nextUrl))
          {
            status = 3;
            break;
          }
          nextUrl = next;
          if (download && autoName && !resume)
          {
            step = 11;
            fileName = leafName(Url.unescape(TextUtil.fileName(nextUrl)));
          }
          step = 12;
          continue;
        }
      }
      step = 13;
      if (!isRunning())
      {
        break;
      }
      step = 14;
      if (!(responseCode == 200 || responseCode == 206))
      {
        if (responseCode == 416)
        {
          status = 2;
          break;
        }
        status = 3;
        appendLog(Common.concat(String.valueOf(responseCode), ":", responseMessage));
        break;
      }
      if (download && resume && rangeMode == 1)
        appendLog(Common.message(290));
      step = 15;
      if ((contentDisposition = connection.getHeaderField("Content-Disposition")) != null)
      {
        step = 16;
        String contentType = connection.getType();
        String cd = contentDisposition;
        String result = "";
        if (Common.notEmpty(cd))
        {
          cd = cd.toLowerCase();
          int pos = cd.indexOf("inline");
          if (pos == -1) pos = cd.indexOf("attachment");
          if (pos != -1 && (pos = cd.indexOf("filename=")) != -1)
          {
            result = contentDisposition.substring(pos + 9);
            if (Common.startsWith(result, '"'))
            {
              pos = result.indexOf('"', 1);
              if (pos != -1)
                result = result.substring(1, pos);
            }
          }
          else
            result = "";
          if (Common.startsWith(result, '/'))
            result = result.substring(1);
          String decoded = Common.decodeName(result);
          if ((Common.notEmpty(contentType)
              && contentType.toLowerCase().indexOf("windows-1251") != -1)
              || decoded.length() < result.length() >> 1)
            decoded = TextUtil.decodeCp1251(result);
          result = decoded;
        }
        contentDisposition = result;
        step = 17;
        if (contentDisposition != null && baseName != null
            && !baseName.equals(contentDisposition))
        {
          step = 18;
          if (download && autoName && !resume)
            fileName = leafName(contentDisposition);
          step = 19;
          if (status == 3)
            break;
        }
      }
      step = 20;
      if (download)
      {
        if (fileOut == null)
        {
          if (Common.isEmpty(fileName))
            fileName = defaultName(this);
          step = 21;
          fileName = Common.sanitizeName(fileName);
          String altName;
          if (Common.notEmpty(altName = verifyFile(this, fileName, true, 2)))
            fileName = altName;
          else
            break;
          step = 22;
          if (responseCode == 206)
          {
            step = 23;
            if (rangeEnd != -1 && offset > existingLength)
            {
              step = 24;
              if (prefillGap && (Common.storageMode == 2 || Common.storageMode == 3))
              {
                step = 25;
                fileOut = file.openOutput(existingLength);
                for (int i = 0; i < offset - existingLength; i++) fileOut.write(0);
                fileOut.flush();
                Common.close(fileOut);
              }
            }
            step = 26;
            fileOut = file.openOutput(offset);
            if (contentLength <= 0)
              contentLength = connection.getLength();
          }
          else if (responseCode == 200)
          {
            step = 27;
            fileOut = file.openOutput(0L);
            offset = 0;
            contentLength = connection.getLength();
          }
        }
        step = 28;
        if (!isRunning()) break;
        step = 29;
        long free = -1;
        if (Common.storageMode == 4)
        {
          Common.collectGarbage();
          free = Common.min(Runtime.getRuntime().freeMemory() - 15000L, file.freeSpace() - 1024L);
        }
        else if (Common.checkFreeSpace)
          free = file.freeSpace() - 1024L;
        String question;
        if (Common.checkFreeSpace && (question = Manager.spaceWarning(
            free, contentLength, Common.storageMode != 4 && rangeMode == 2)) != null
            && Gui.instance.ask(question, false) != 1)
        {
          appendLog(Common.message(582));
          runPhase = 0;
          status = 1;
          break;
        }
        step = 30;
        responseIn = new ReadStream(null, connection.openInputStream(), false, false);
        step = 31;
        copyStream(responseIn, fileOut, this, buffer);
        step = 32;
        if (Common.storageMode == 4)
          file.write(((ByteArrayOutputStream) fileOut).toByteArray());
        step = 33;
        Common.close(responseIn);
      }
      step = 34;
      if (status != 7 && status != 1)
      {
        if (responseCode == 200)
        {
          status = 2;
          if (contentLength <= 0)
            contentLength = offset;
          break;
        }
        if ((offset > 0 && offset >= contentLength) || (rangeEnd > 0 && offset >= rangeEnd))
        {
          status = 2;
          break;
        }
        if (!download)
        {
          status = 6;
          break;
        }
      }
    }
    while (isRunning() && (Common.storageMode != 4 || step == 12));
    if (!download)
    {
      String baseHeaders = headerLog.toString();
      headerLog.setLength(0);
      headerLog.append(Common.message(297)).append('\0').append(nextUrl).append('\0');
      if (Common.notEmpty(contentDisposition))
        headerLog.append(Common.message(392)).append('\0').append(contentDisposition).append('\0');
      headerLog.append(Common.message(298)).append('\0').append(Common.formatDate(connection.getDate(), true)).append('\0')
          .append(Common.message(299)).append('\0').append(Common.formatDate(connection.getLastModified(), true)).append('\0')
          .append(Common.message(300)).append('\0').append(responseMessage).append('\0')
          .append(Common.message(301)).append('\0').append(responseCode).append('\0')
          .append(Common.message(302)).append('\0').append(contentLength).append('\0')
          .append(Common.message(303)).append('\0').append(rangeMode == 2 ? Common.message(11) : Common.message(12)).append('\0').append('\u0001').append('\0');
      headerLog.append(baseHeaders);
      if (autoName)
        headerLog.append('\0').append('\u0002').append(Common.nameMarker)
            .append(Common.notEmpty(contentDisposition) ? contentDisposition : Url.unescape(TextUtil.fileName(Common.sanitizeName(nextUrl)))).append('\0');
    }
  }
  catch (Exception e)
  {
    if (download)
      appendLog(e.toString());
    else
      headerLog.append('\0').append('\0').append(e.toString());
  }
  finally
  {
    tickStart = -1;
    elapsedMs += System.currentTimeMillis() - timerStart;
    timerStart = 0;
    Common.close(connection);
    connection = null;
    Common.close(fileOut);
    Common.close(responseIn);
    Common.close(file);
    file = null;
  }
  if (download)
  {
    if (!(status == 7 || status == 1))
    {
      if (heldAt > 0) status = 5;
      else if (offset >= contentLength && offset != 0) status = 2;
      else if (status != 3 && !isRunning() && Common.isEmpty(log))
        status = 1;
      else if (Common.notEmpty(log)) status = 4;
    }
    synchronized (Manager.tasks)
    {
      if (Common.removeFinished && status == 2) Manager.tasks.removeElement(this);
    }
    Manager.save();
    Common.listChanged = true;
    return;
  }
  Gui.instance.setBusy(false, Manager.screen.view);
  if (isRunning())
  {
    Manager.screen.view.showText(Common.label(17462), false, false, null, headerLog.toString(), null);
  }
}



public final void resetFile()
{
  if (file == null)
    file = Common.openFile(null);
  else
    Common.close(file);
  try
  {
    file.open(Common.concat("file:///", folder, fileName));
  }
  catch (Exception e)
  {
  }
  deleteFile(file);
  Common.close(file);
  downloaded = contentLength = 0;
}



private static void deleteFile(FileHandle f)
{
  try
  {
    f.delete();
  }
  catch (Exception e)
  {
  }
}



public final long getContentLength()
{
  return contentLength;
}



public final long getDownloaded()
{
  return downloaded;
}



public final String getProgressText()
{
  return Common.concat(String.valueOf(contentLength > 0 ? (downloaded * 100) / contentLength : 0), "% ", Common.formatSize(downloaded), "/", Common.formatSize(contentLength));
}



public final String getFileName()
{
  return fileName;
}



public final String getElapsedText()
{
  return Common.concat(Common.message(316), Common.formatDuration(timerStart == 0 ? elapsedMs : System.currentTimeMillis() - timerStart + elapsedMs));
}



public final String getRemainingText()
{
  long seconds;
  if (speed != 0)
    seconds = (contentLength - downloaded) / speed;
  else
    seconds = contentLength - downloaded;
  seconds = Common.roundTime(seconds * 1000L);
  return Common.concat(Common.message(313), Common.formatDuration(Common.roundTime(seconds)));
}



public final int updateSpeed()
{
  speed = 0;
  if (timerStart != 0)
  {
    long elapsed = System.currentTimeMillis() - timerStart;
    if (elapsed != 0)
      speed = (int) ((speedBytes * 1000L) / elapsed);
  }
  return speed;
}



public final int getStallMs()
{
  return (int) (tickStart <= 0 ? 0 : tickStart - tickEnd);
}



private static long getRangeLength(HttpConnection conn)
{
  long value = -1;
  if (conn != null)
  {
    try
    {
      if ((value = parseRangeLength(conn.getHeaderField("Content-Range"))) == -1)
        value = parseRangeLength(conn.getHeaderField("Accept-Ranges"));
    }
    catch (Exception e)
    {
    }
  }
  return value;
}



private static long parseRangeLength(String header)
{
  long value = -1;
  if (header != null)
  {
    int slash;
    if ((slash = header.indexOf("/")) != -1 && slash != header.length() - 1)
      value = Long.parseLong(header.substring(slash + 1, header.length()));
    else if (header.toLowerCase().equals("bytes"))
      value = 0;
  }
  return value;
}



private static String leafName(String name)
{
  if (name == null) return "";
  name = TextUtil.fileName(name);
  if (name == null || name.equals(".") || name.equals("..")) return "";
  return name;
}



private static String defaultName(DownloadTask task)
{
  String name = task.baseName;
  if (Common.isEmpty(name))
    name = Common.concat(
        TextUtil.safeName(Url.host(task.url)), "_",
        TextUtil.safeName(Common.formatDate(System.currentTimeMillis(), true)).replace(' ', '_'), ".ext");
  return name;
}



private static synchronized String verifyFile(DownloadTask task, String name, boolean mustExist, int retries)
{
  try
  {
    task.file.open(Common.concat("file:///", task.folder, name));
    boolean exists = task.file.exists();
    if (!task.resume && task.rangeEnd == -1 && exists && task.numberFiles)
    {
      String ext = TextUtil.extension(TextUtil.fileName(name));
      String stem = name.substring(0, name.length() - ext.length());
      int number = 1;
      StringBuffer sb = new StringBuffer(0);
      while (true)
      {
        Common.close(task.file);
        sb.setLength(0);
        name = sb.append(stem).append('[').append(number).append(']').append(ext).toString();
        sb.setLength(0);
        if (!task.file.open(sb.append("file:///").append(task.folder).append(name).toString()))
          throw new Exception(Common.message(287));
        number += 1;
        if (!(exists = task.file.exists())) break;
      }
    }
    else if (!task.resume && task.rangeEnd == -1 && exists)
    {
      if (Gui.instance.ask(Common.message(277), false) != 1)
      {
        task.appendLog(Common.message(582));
        task.runPhase = 0;
        task.status = 1;
        return null;
      }
      deleteFile(task.file);
      exists = false;
    }
    if (mustExist && !exists) task.file.create();
  }
  catch (Exception e)
  {
    Common.close(task.file);
    task.appendLog(e.toString());
    if (retries > 0) return verifyFile(task, name, mustExist, retries - 1);
  }
  return name;
}



private void copyStream(InputStream in, OutputStream out, DownloadTask task, byte[] buffer)
{
  try
  {
    int bytesRead;
    while (true)
    {
      startSampling(this);
      if (!task.isRunning()) break;
      if ((bytesRead = in.read(buffer)) == -1) break;
      Common.addReceived(bytesRead);
      out.write(buffer, 0, bytesRead);
      if (Common.flushEachWrite) out.flush();
      task.offset += bytesRead;
      task.speedBytes += bytesRead;
      task.downloaded += bytesRead;
    }
  }
  catch (Exception e)
  {
    task.appendLog(e.toString());
  }
}



private static HttpConnection openConnection(String url, String referer, DownloadTask task)
{
  HttpConnection conn = null;
  int attempts = 0;
  while (attempts < (Common.retryConnect ? 2 : 1) && task.isRunning())
  {
    ++attempts;
    try
    {
      if ((conn = Net.open(url, Common.connectionMode)) == null) continue;
      String ua = null;
      if (Manager.spoofAgent)
      {
        if (Common.isEmpty(Common.userAgent))
        {
          Common.userAgent = "Opera/8.01 (J2ME/MIDP; Opera Mini/3.1.10423/1724; id; U; ssr)";
          Common.settingsChanged = true;
        }
        ua = Common.userAgent;
      }
      if (Common.notEmpty(ua) && !Common.hideUserAgent)
      {
        conn.setRequestProperty("User-Agent", ua);
        Common.addSent(10 + 1 + ua.length());
      }
      if (Common.notEmpty(referer))
      {
        conn.setRequestProperty("Referer", referer);
        Common.addSent(7 + 1 + referer.length());
      }
      conn.setRequestProperty("Accept", "*/*");
      Common.addSent(10);
      Url parsed;
      String auth;
      if (url.indexOf('@') != -1
          && (auth = Common.concat((parsed = new Url(url)).user, ":", parsed.password)).length() > 1)
      {
        byte[] authBytes = auth.getBytes();
        auth = new String(TextUtil.base64(authBytes, 0, authBytes.length));
        conn.setRequestProperty("Authorization", Common.concat("Basic ", auth));
        Common.addSent(19 + auth.length());
      }
      return conn;
    }
    catch (SecurityException e)
    {
      task.appendLog(Common.message(39));
    }
    catch (IllegalArgumentException e)
    {
      task.appendLog(Common.message(580));
      task.appendLog(e.toString());
    }
    catch (Exception e)
    {
      task.appendLog(e.toString());
      task.appendLog(Common.message(286));
    }
    Common.close(conn);
    conn = null;
  }
  return conn;
}



private static synchronized boolean startSampling(DownloadTask task)
{
  task.tickStart = 0;
  if (speedSampler == null)
  {
    speedSampler = new Action(32);
    speedSampler.repeating = true;
  }
  task.tickEnd =
  task.tickStart = System.currentTimeMillis();
  if (speedTimer == null)
  {
    speedTimer = new Timer();
    speedTimer.scheduleAtFixedRate(speedSampler, 0, 1000);
  }
  return true;
}



/**
 * Stops the running transfer and marks it aborted; the connection
 * is closed by a background task.
 */
public final void abort()
{
  runPhase = 0;
  status = 7;
  tickStart = -1;
  Action closeTask = new Action(20);
  closeTask.items.addElement(connection);
  Common.runInBackground(closeTask);
  connection = null;
  Common.close(file);
  Common.collectGarbage();
}



public final String appendLog(String line)
{
  return log = Common.concat(log, "\n", line);
}


private String[] fields;
}
