import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

// the screens beside the task list: the add form and the text page

public class View
{

public int busyMode;    // 1 while an info request runs

public Button focused;  // the Button last pressed, or null

Form form;              // URL, referer, cookie, path, range; the options; Download, Queue, Info

Form page;



public void showForm()
{
  if (form == null)
  {
    form = screen(Common.label(1001));
    for (int i = 0; i < 5; i++)
      form.append(new TextField(Common.label(1010 + i), i == 3 ? "c/" : "", 1024, TextField.ANY));
    ChoiceGroup options = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
    for (int i = 0; i < 4; i++)
      options.append(Common.label(1020 + i), null);
    form.append(options);
    int[] ids = { 17457, 17458, 17462 };
    for (int i = 0; i < ids.length; i++)
    {
      Button button = new Button(ids[i]);
      form.append(button);
      form.addCommand(button.getCommand());   // MicroEmulator lets no StringItem take the focus: the menu has them too
    }
  }
  Gui.show(form);
}



// the form as DownloadTask reads it: url, referer, cookie, path, auto name, continue, number files, range, prefill

public String[] fields()
{
  ChoiceGroup options = (ChoiceGroup) form.get(5);
  String[] fields = new String[9];
  for (int i = 0; i < 4; i++)
  {
    fields[i] = ((TextField) form.get(i)).getString();
    fields[i < 3 ? 4 + i : 8] = options.isSelected(i) ? "1" : "0";
  }
  fields[7] = ((TextField) form.get(4)).getString();
  return fields;
}



// in text '\0' ends a line, a '\u0001' line ends the summary, a line starting '\u0002' is the suggested name

public void showText(String title, boolean append, boolean wrap, String label, String text, Command extra)
{
  // append, wrap, label and extra are kept for the callers, which pass false and null
  page = screen(title);   // a new page: a form on the screen is not changed from this thread
  for (int start = 0, end; start < text.length(); start = end + 1)
  {
    if ((end = text.indexOf('\0', start)) == -1) end = text.length();
    String line = text.substring(start, end);
    if (Common.startsWith(line, '\u0001'))
      line = "----------";
    page.append(Common.startsWith(line, '\u0002') ? new StringItem(Common.message(1047), line.substring(1))
        : new StringItem(null, Common.concat(line, "\n")));
  }
  Gui.show(page);
}



// back to the task list

public void close(boolean unused)
{
  focused = null;
  Gui.show(Manager.screen);
}



private static Form screen(String title)
{
  Form f = new Form(title);
  f.addCommand(Gui.command(1005, Command.BACK));
  f.setCommandListener(Gui.instance);
  return f;
}
}
