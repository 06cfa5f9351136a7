/*
 * Maps a chosen menu Command back to the action string stored with it in the parser's command list
 * and passes that action to the browser. Commands with no matching entry fall through to the base
 * listener.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

final class MenuCommandHandler extends CommandListenerBase {
  private final HtmlPageParser owner;
  
  MenuCommandHandler(HtmlPageParser owner) {
    this.owner = owner;
  }

  public final void commandAction(Command command, Displayable source) {
    
    //查找对应的命令
    if (HtmlPageParser.getCommandList(owner) != null) {
      for (int i = 0; i < HtmlPageParser.getCommandList(owner).size(); i++) {
        Object[] item = (Object[])HtmlPageParser.getCommandList(owner).elementAt(i);
        // Each entry is an Object array with the Command at index 8 and the action at index 1.
        // Entries with no Command are skipped.
        if (item[8] == null || !item[8].equals(command)) continue;
        if (HtmlPageParser.getBrowser(owner) != null)
          HtmlPageParser.getBrowser(owner).handleAction((String)item[1]);
        // Returns even when no browser is set, so a matched command never reaches the base
        // handler.
        return;
      }
    }
    
    /*如果在命令列表中没有找到指定的命令，则执行父类命令*/
    super.commandAction(command, source);
  }
}
