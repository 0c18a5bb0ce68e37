import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;

// the task list: a row a task, its state, name and progress

public class ListScreen extends List implements Runnable
{

public View view = new View();

public int selectedIndex;   // the row rebuild() selects

private boolean rebuildPending;



public ListScreen()
{
  super(Common.label(1000), Choice.IMPLICIT);
}



public void rebuild()
{
  rebuildPending = true;
  refresh();
}



// the rows change on the event thread that paints them: MicroEmulator's lists break when another thread changes them

public void refresh()
{
  Display.getDisplay(Gui.instance).callSerially(this);
}



public void run()
{
  synchronized (Manager.tasks)
  {
    // A full rebuild comes when asked or when the count differs. Otherwise rows are rewritten in
    // place, which keeps the selection.
    if (rebuildPending || size() != Manager.tasks.size())
    {
      rebuildPending = false;
      deleteAll();
      for (int i = 0; i < Manager.tasks.size(); i++)
        append(row((DownloadTask) Manager.tasks.elementAt(i)), null);
      // A stored index of -1 or past the end forces no selection.
      if (selectedIndex >= 0 && selectedIndex < size())
        setSelectedIndex(selectedIndex, true);
    }
    else
      for (int i = 0; i < size(); i++)
        set(i, row((DownloadTask) Manager.tasks.elementAt(i)), null);
  }
}



// back to rest: the plain title

public void restore()
{
  setTitle(Common.label(1000));
}



private static String row(DownloadTask task)
{
  // The first match wins: running, then status 2, then failed or status 3, then status 5.
  int state = task.isRunning() ? 1030 : task.status == 2 ? 1031 : task.hasFailed() || task.status == 3 ? 1032
      : task.status == 5 ? 1033 : 1034;
  return Common.concat(Common.message(state), " ", task.getFileName(), " ", task.getProgressText());
}
}
