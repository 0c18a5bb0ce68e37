import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.List;

// the task list: a row a task, its state, name and progress

public class ListScreen extends List
{

public View view = new View();

public int selectedIndex;   // the row rebuild() selects



public ListScreen()
{
  super(Common.label(1000), Choice.IMPLICIT);
}



public synchronized void rebuild()
{
  deleteAll();
  for (int i = 0; i < Manager.tasks.size(); i++)
    append(row((DownloadTask) Manager.tasks.elementAt(i)), null);
  if (selectedIndex >= 0 && selectedIndex < size())
    setSelectedIndex(selectedIndex, true);
}



public synchronized void refresh()
{
  if (size() != Manager.tasks.size())
    rebuild();
  else
    for (int i = 0; i < size(); i++)
      set(i, row((DownloadTask) Manager.tasks.elementAt(i)), null);
}



// back to rest: the plain title

public void restore()
{
  setTitle(Common.label(1000));
}



private static String row(DownloadTask task)
{
  int state = task.isRunning() ? 1030 : task.status == 2 ? 1031 : task.hasFailed() || task.status == 3 ? 1032
      : task.status == 5 ? 1033 : 1034;
  return Common.concat(Common.message(state), " ", task.getFileName(), " ", task.getProgressText());
}
}
