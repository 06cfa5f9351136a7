package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * Asks before a link whose URL carries "#confirm=text" is opened. "确定" loads the target with the
 * post data and mode the link had; any command returns to the previous screen.
 */
final class ConfirmDialog extends BackScreen {
  private final Browser pageManager;
  private final String target;
  private final byte[] postData;
  private final boolean showCancel;
  private final String mode;
  private final String url;

  ConfirmDialog(Browser manager, String title, String text, Style style, String target, byte[] postData, boolean showCancel, String mode, String url) {
    super(text, null);
    this.pageManager = manager;
    this.target = target;
    this.postData = postData;
    this.showCancel = showCancel;
    this.mode = mode;
    this.url = url;
  }

  public final void commandAction(Command command, Displayable source) {
    super.commandAction(command, source);
    if (command.getLabel().equals("确定"))
      Browser.loadWithTagFor(this.pageManager, this.target, this.postData, this.showCancel, this.mode, this.url);
  }
}
