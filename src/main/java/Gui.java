/*
 * The MIDlet ties the task list, the add form and every command together. Each command carries its
 * numeric id as its priority, and commandAction dispatches on that id. Yes/no answers wake a
 * thread blocked in ask(). Form buttons build a DownloadTask from View.fields(), and list commands
 * act on the selected task. destroyApp marks the manager stopped and saves the tasks.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;

// the MIDlet: starts the program and handles every command

public class Gui extends MIDlet implements CommandListener, ItemCommandListener
{

public static Gui instance;

private int answer;   // of the question ask() waits for: -1 none yet, 1 yes, 0 no



public Gui()
{
  instance = this;
}



protected void startApp()
{
  // Resuming after a pause skips this setup, so settings and saved tasks are read only once per
  // run.
  if (Manager.screen == null)
  {
    Common.loadSettings(this);
    Manager.load();
    Manager.screen = new ListScreen();
    int[] ids = { 1001, 1002, 1003, 1004 };
    for (int i = 0; i < ids.length; i++)
      Manager.screen.addCommand(command(ids[i], Command.SCREEN));
    Manager.screen.addCommand(command(1006, Command.EXIT));
    Manager.screen.setCommandListener(this);
    Manager.screen.rebuild();
  }
  show(Manager.screen);
}



protected void pauseApp()
{
}



protected void destroyApp(boolean unconditional)
{
  Manager.stopped = true;
  Manager.save();
}



public void commandAction(Command c, Displayable d)
{
  int id = Common.commandId(c);
  View view = Manager.screen.view;
  if (id == 11 || id == 12)
  {
    synchronized (this)
    {
      answer = id == 11 ? 1 : 0;
      notifyAll();
    }
  }
  else if (id == 1001)
    view.showForm();
  else if (id == 1005)
    view.close(false);
  else if (id == 1006)
  {
    destroyApp(true);
    notifyDestroyed();
  }
  else if (id == 17457 || id == 17458 || id == 17462)
  {
    // On the form, items 6, 7 and 8 are the three buttons. View appends them in this order after
    // five text fields and the options group.
    if (d == view.form)
      view.focused = (Button) view.form.get(id == 17457 ? 6 : id == 17458 ? 7 : 8);
    DownloadTask task = new DownloadTask(view.fields(), true);
    // 17462 runs in mode 2 without being listed. 17457 is listed and started at once in mode 1.
    // 17458 is listed and queued, and it starts only when nothing else runs.
    if (id == 17462)
    {
      task.mode = 2;
      Common.runInBackground(task);
      return;
    }
    task.selectLast = true;
    Manager.tasks.addElement(task);
    if (id == 17457)
    {
      task.mode = 1;
      Common.runInBackground(task);
      return;
    }
    Manager.queue.addElement(task);
    Manager.queueMode = true;
    Manager.startNext(1, false);
  }
  else if (Manager.screen.getSelectedIndex() >= 0 && id >= 1002 && id <= 1004)
  {
    // The selected row index is used directly as the index into tasks, which relies on the list
    // having one row per task in the same order.
    DownloadTask task = (DownloadTask) Manager.tasks.elementAt(Manager.screen.getSelectedIndex());
    if (id == 1002)
      task.requestRestart();
    else if (id == 1003)
      task.restartFromScratch();
    else
      task.abort();
  }
}



public void commandAction(Command c, Item item)
{
  Manager.screen.view.focused = (Button) item;
  commandAction(c, (Displayable) null);
}



// shows a yes/no question and blocks the calling thread until it is answered: 1 = yes

public int ask(String text, boolean unused)
{
  Display display = Display.getDisplay(this);
  Displayable previous = display.getCurrent();
  Alert alert = new Alert(null, text, null, AlertType.CONFIRMATION);
  alert.setTimeout(Alert.FOREVER);
  alert.addCommand(command(11, Command.OK));
  alert.addCommand(command(12, Command.CANCEL));
  alert.setCommandListener(this);
  synchronized (this)
  {
    answer = -1;
    display.setCurrent(alert);
    // The loop keeps waiting through wake-ups that come before commandAction sets answer to 0 or
    // 1. The answer arrives through commandAction, so calling ask() on the thread that delivers
    // commands would wait forever.
    while (answer == -1)
    {
      try
      {
        wait();
      }
      catch (InterruptedException e)
      {
      }
    }
  }
  show(previous);
  return answer;
}



public void showError(String text)
{
  Alert alert = new Alert(Common.message(1046), text, null, AlertType.ERROR);
  alert.setTimeout(Alert.FOREVER);
  Display.getDisplay(this).setCurrent(alert);
}



// a "please wait" ticker on the view's page while it waits for an answer

public void lock(boolean on, View view)
{
  if (view.page != null)
    view.page.setTicker(on ? new Ticker(Common.message(1045)) : null);
}



public void release(View view)
{
  lock(false, view);
}



// marks the list's title while work starts (done false), plain again when it ends

public void setBusy(boolean done, View view)
{
  Manager.screen.setTitle(Common.concat(Common.label(1000), done ? null : " *"));
}



// the list's title counts the running tasks

public void update()
{
  int n = Manager.activeCount();
  // With no running task the title is left as it was; setBusy and ListScreen.restore reset it.
  if (n > 0)
    Manager.screen.setTitle(Common.concat(Common.label(1000), " (", String.valueOf(n), ")"));
}



static Command command(int id, int type)
{
  return new Command(Common.label(id), type, id);
}



static void show(Displayable d)
{
  Display.getDisplay(instance).setCurrent(d);
}
}
