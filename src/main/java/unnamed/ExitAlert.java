/*
 * Alert that PageResponseHandler shows when a connection fails. Its 退出 command exits the browser
 * through the handler's page manager.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

final class ExitAlert extends BackScreen {
  private final PageResponseHandler owner;
  
  /**
   * Only the text is shown. The title and style are not used.
   */
  ExitAlert(PageResponseHandler owner, String title, String text, Style tag) {
    super(text, null);
    this.owner = owner;
  }

  public final void commandAction(Command command, Displayable source) {
    super.commandAction(command, source);
    String label = command.getLabel();
    if (label.equals("退出"))
      PageResponseHandler.getPageManager(owner).exit();
    // Cleared for every command, so a dismissed alert no longer holds back refreshes.
    PageResponseHandler.getPageManager(owner).confirmOpen = false;
  }
}
