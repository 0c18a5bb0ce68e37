import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

// a button on a form; pressing it hands its command to Gui

public class Button extends StringItem
{

private Command command;



public Button(int id)
{
  super(null, Common.label(id), Item.BUTTON);
  // As the default command, selecting the item fires it; its priority carries the id.
  setDefaultCommand(command = Gui.command(id, Command.ITEM));
  setItemCommandListener(Gui.instance);
}



public Command getCommand()
{
  return command;
}
}
