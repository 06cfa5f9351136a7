package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Sits in front of a screen's previous CommandListener; a command a subclass does not take is
 * handed on to it.
 */
abstract class CommandListenerBase implements CommandListener {
  public CommandListener listener;

  public void commandAction(Command command, Displayable source) {
    if (this.listener != null)
      this.listener.commandAction(command, source);
  }
}
