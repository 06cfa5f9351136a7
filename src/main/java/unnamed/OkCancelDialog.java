/*
 * A screen that carries shared OK and Cancel commands and listens to them itself. show records
 * where to return, defaulting to the display's current screen, and then displays the dialog;
 * either command restores that screen through AppContext.display, which must be set beforehand.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Commands are shared by all instances.
 */
public class OkCancelDialog extends ScreenCanvas implements CommandListener {
    private static Command okCommand = new Command("确定", Command.OK, 2);
    private static Command cancelCommand = new Command("取消", Command.CANCEL, 1);
    private Displayable returnScreen;

    public OkCancelDialog(Style style) {
        super(style, true);
        this.screenId = 4;
        this.addCommand(okCommand);
        this.addCommand(cancelCommand);
        super.setCommandListener(this);
    }
    /**
     * returnScreen is cleared before switching, so a repeated command, or one with nothing
     * recorded, does nothing.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (returnScreen == null) {
            return;
        }
        Displayable previous;
        previous = this.returnScreen;
        this.returnScreen = null;
        AppContext.display.setCurrent(previous);
    }

    public static void show(Display display, OkCancelDialog dialog, Displayable returnTo) {
        if (returnTo == null) {
            returnTo = display.getCurrent();
        }

        dialog.returnScreen = returnTo;
        display.setCurrent(dialog);
    }

    /**
     * Returns the new item's index in the root container.
     */
    public final int addItem(Component item) {
        item.host = this;
        super.rootContainer.addChild(item);
        if (this.isShown()) {
            this.repaint();
        }

        return super.rootContainer.getChildCount() - 1;
    }
}
