/*
 * Dialog that forwards the text from a TextEditor to the target page as the value named "code"
 * when the 确定 command is chosen. The base class handles each command first. Afterwards the
 * browser's quickInputOpen flag is cleared, whatever the command.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

final class CodeInputForm extends OkCancelDialog {
  private final TextEditor input;
  private final String target;
  private final Browser pageManager;
  
  CodeInputForm(Browser manager, String title, Style style, TextEditor input, String target) {
    // The title and style arguments are neither stored nor passed on, and the base class gets
    // null.
    super(null);
    this.pageManager = manager;
    this.input = input;
    this.target = target;
  }

  /**
   * An exception while reading the input or forwarding is swallowed. Empty text gives a warning
   * and no forward.
   */
  public final void commandAction(Command command, Displayable source) {
    super.commandAction(command, source);
    String label = command.getLabel();
    if (label.equals("确定")) {
      try {
        String text = this.input.getText();
        if (text != null && text.length() > 0) {
          Browser.handleForwardFor(this.pageManager, this.target, "code", text);
        } else {
          Browser.showAlertFor(this.pageManager, "警告", "输入内容不能为空");
        }
      } catch (Exception error) {
      }
    }
    // Runs after every command, even when forwarding throws, so refreshes held back while quick
    // input is open can go ahead again.
    this.pageManager.quickInputOpen = false;
  }
}
