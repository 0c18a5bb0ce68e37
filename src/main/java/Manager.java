/*
 * Holds the task list and the queue as shared static state and keeps the tasks in a record store.
 * Code that walks tasks locks the vector itself. startNext starts at most one task, and only when
 * none is running. update redraws the list rows and the ticker status line. save writes each
 * task's fields in a fixed order, and load reads them back in that order into new DownloadTask
 * objects.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Ticker;
import javax.microedition.rms.RecordStore;

public class Manager
{

public static Vector tasks = new Vector();   // DownloadTask, one a list row

public static Vector queue = new Vector();   // queued tasks not started yet

public static boolean queueMode;

public static boolean stopped;               // the MIDlet was destroyed: running tasks stop

public static boolean spoofAgent;            // send Common.userAgent as User-Agent

public static ListScreen screen;



public static int activeCount()
{
  int n = 0;
  synchronized (tasks)
  {
    for (int i = 0; i < tasks.size(); i++)
      if (((DownloadTask) tasks.elementAt(i)).isRunning()) n++;
  }
  return n;
}



// kind 1: the next queued task while queueMode and nothing runs; kind 2: a task held by suspend()

public static synchronized void startNext(int kind, boolean afterInfo)
{
  // Returning while any task runs keeps queued and held tasks from starting alongside it.
  if (activeCount() != 0) return;
  if (kind == 1 && queueMode && !queue.isEmpty())
  {
    DownloadTask task = (DownloadTask) queue.elementAt(0);
    queue.removeElementAt(0);
    task.mode = 1;
    task.runPhase = 1;
    Common.runInBackground(task);
  }
  // This loop runs only for kind 2, and it wakes just the first held task it finds.
  for (int i = 0; kind == 2 && i < tasks.size(); i++)
  {
    DownloadTask task = (DownloadTask) tasks.elementAt(i);
    if (task.isSuspended())
    {
      task.clearSuspend();
      task.requestRestart();
      return;
    }
  }
}



// the question for Gui.ask when length does not fit in free, else null

public static String spaceWarning(long free, long length, boolean resumable)
{
  if (length <= free) return null;
  // For a 5 MB length with 2 MB free, this gives message 1040, then "2.0 MB / 5.0 MB", then
  // message 1041 or 1042 depending on resumable.
  return Common.concat(Common.message(1040), Common.formatSize(free), " / ", Common.formatSize(length),
      Common.message(resumable ? 1041 : 1042));
}



// both flags are false at every call

public static void update(boolean rebuild, boolean save)
{
  refreshList();
  refreshStatus();
}



public static void refreshList()
{
  if (Common.listChanged)
  {
    Common.listChanged = false;
    // The selection is stored before the rebuild because rebuilding deletes every row;
    // ListScreen.run selects that row again.
    screen.selectedIndex = screen.getSelectedIndex();
    screen.rebuild();
  }
  else
    screen.refresh();
}



// the status line: the selected task's speed, times, stall and last log line, and the traffic

public static void refreshStatus()
{
  StringBuffer sb = new StringBuffer();
  int i = screen.getSelectedIndex();
  if (i >= 0 && i < tasks.size())
  {
    DownloadTask task = (DownloadTask) tasks.elementAt(i);
    sb.append(Common.formatSize(task.updateSpeed())).append("/s ").append(task.getElapsedText()).append(' ')
        .append(task.getRemainingText()).append(' ');
    if (task.getStallMs() >= 1000)
      sb.append(Common.message(1043)).append(Common.formatDuration(task.getStallMs())).append(' ');
    if (Common.notEmpty(task.log))
      sb.append(task.log.substring(task.log.lastIndexOf('\n') + 1)).append(' ');
  }
  sb.append(Common.message(1044)).append(Common.formatSize(Common.sent)).append(" / ").append(Common.formatSize(Common.received));
  if (screen.getTicker() == null)
    screen.setTicker(new Ticker(sb.toString()));
  else
    screen.getTicker().setString(sb.toString());
}



public static synchronized void save()
{
  try
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    synchronized (tasks)
    {
      // After a leading count, each task is written as six UTF strings, six booleans and seven
      // longs. load reads them in exactly this order, so a field added here must be added there at
      // the same position.
      out.writeInt(tasks.size());
      for (int i = 0; i < tasks.size(); i++)
      {
        DownloadTask t = (DownloadTask) tasks.elementAt(i);
        String[] texts = { t.url, t.referer, t.cookie, t.folder, t.fileName, t.log };
        for (int k = 0; k < texts.length; k++)
          out.writeUTF(texts[k] == null ? "" : texts[k]);
        boolean[] flags = { t.prefillGap, t.autoName, t.resume, t.numberFiles, t.enabled, t.waiting };
        for (int k = 0; k < flags.length; k++)
          out.writeBoolean(flags[k]);
        long[] numbers = { t.startOffset, t.rangeEnd, t.status, t.contentLength, t.downloaded, t.elapsedMs, t.heldAt };
        for (int k = 0; k < numbers.length; k++)
          out.writeLong(numbers[k]);
      }
    }
    byte[] data = bytes.toByteArray();
    RecordStore store = RecordStore.openRecordStore("tasks", true);
    // All tasks live in one record. The first save adds it, RMS gives that first record id 1, and
    // later saves overwrite it.
    if (store.getNumRecords() == 0)
      store.addRecord(data, 0, data.length);
    else
      store.setRecord(1, data, 0, data.length);
    store.closeRecordStore();
  }
  catch (Exception e)
  {
  }
}



// reads back what save() wrote

public static void load()
{
  try
  {
    RecordStore store = RecordStore.openRecordStore("tasks", true);
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(
        store.getNumRecords() == 0 ? new byte[4] : store.getRecord(1)));
    store.closeRecordStore();
    // If a read fails partway, the tasks already added stay in the list and the partly read task
    // is dropped.
    for (int n = in.readInt(); n > 0; n--)
    {
      DownloadTask t = new DownloadTask();
      t.url = in.readUTF();
      t.referer = in.readUTF();
      t.cookie = in.readUTF();
      t.folder = in.readUTF();
      t.fileName = in.readUTF();
      t.log = in.readUTF();
      t.prefillGap = in.readBoolean();
      t.autoName = in.readBoolean();
      t.resume = in.readBoolean();
      t.numberFiles = in.readBoolean();
      t.enabled = in.readBoolean();
      t.waiting = in.readBoolean();
      t.startOffset = in.readLong();
      t.rangeEnd = in.readLong();
      // status is widened to a long on save and narrowed back to a byte here.
      t.status = (byte) in.readLong();
      t.contentLength = in.readLong();
      t.downloaded = in.readLong();
      t.elapsedMs = in.readLong();
      t.heldAt = in.readLong();
      tasks.addElement(t);
    }
  }
  catch (Exception e)
  {
  }
}
}
