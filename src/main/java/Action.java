import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connection;

// code 20: closes the connections in items; code 32: the one-second sampler of the running tasks

public class Action extends TimerTask
{

public boolean repeating;   // keeps its place on the timer after it ran

public Vector items = new Vector();

private int code;



public Action(int code)
{
  this.code = code;
}



/**
 * Code 20 closes every connection in items. Code 32 samples the speed of each running task, then
 * redraws the list and status line once per run.
 */
public void run()
{
  if (code == 20)
  {
    for (int i = 0; i < items.size(); i++)
      Common.close((Connection) items.elementAt(i));
  }
  else if (code == 32)
  {
    // Holds the list lock so no row is added or removed while the tasks are walked.
    synchronized (Manager.tasks)
    {
      for (int i = 0; i < Manager.tasks.size(); i++)
      {
        DownloadTask task = (DownloadTask) Manager.tasks.elementAt(i);
        if (!task.isRunning()) continue;
        task.updateSpeed();
        // A zero tickStart stays zero; a set one moves to this tick.
        if (task.tickStart > 0) task.tickStart = System.currentTimeMillis();
      }
    }
    Manager.update(false, false);
  }
  // A one-shot action leaves the timer after its first run.
  if (!repeating) cancel();
}
}
