/*
 * Confirmation screen that runs one of two browser actions: okUrl for 确定 and backUrl for 返回, each
 * only when it is non-empty. Any other label runs no action.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

final class ConfirmBackAlert extends BackScreen {
  private final String okUrl;
  private final String backUrl;
  private final Browser pageManager;
  
  ConfirmBackAlert(Browser manager, String title, String text, Style style, String okUrl, String backUrl) {
    // Only the text reaches the base screen; the title and style arguments are dropped.
    super(text, null);
    this.pageManager = manager;
    this.okUrl = okUrl;
    this.backUrl = backUrl;
  }

  public final void commandAction(Command command, Displayable source) {
    super.commandAction(command, source);
    String label = command.getLabel();
    if (label.equals("确定")) {
      if (this.okUrl != null && this.okUrl.length() > 0)
        this.pageManager.handleAction(this.okUrl);
    } else if (label.equals("返回") && backUrl != null && backUrl.length() > 0) {
      this.pageManager.handleAction(this.backUrl);
    }
    // Cleared after any command, so refreshes that were deferred while the confirmation was open
    // can run again.
    this.pageManager.confirmOpen = false;
  }
}
