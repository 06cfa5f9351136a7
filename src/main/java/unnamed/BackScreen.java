/*
 * Canvas screen that shows an optional title and, when any command fires, returns to the
 * displayable that was current before it. It starts with a shared back command. addCommand swaps
 * that command out and counts what it adds, and removeCommand puts it back once the count falls to
 * zero. The screen to return to comes from show(), or else from showNotify, which records whatever
 * was current when this screen appeared. commandAction consumes that record and clears it.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class BackScreen extends ScreenCanvas implements CommandListener {

    /**
     * The same object as AppContext.okCommand, read once when the class loads.
     */
    private static Command backCommand = AppContext.okCommand;
    private TextItem content;
    private Displayable previous;
    /**
     * Commands added through addCommand minus those removed; the back command is added again when
     * this drops to zero.
     */
    private int commandCount;

    public BackScreen(String title, Style style) {
        super(style, true);
        super.screenId = 3;
        if (title != null) {
            content = new TextItem(null, title);
            content.state = 0;
            this.rootContainer.addChild(content);
        }
        super.addCommand(backCommand);
        super.setCommandListener(this);
    }

    public void addCommand(Command command) {
        super.removeCommand(backCommand);
        super.addCommand(command);
        commandCount++;
    }

    public void removeCommand(Command command) {
        super.removeCommand(command);
        commandCount--;
        if (commandCount == 0) {
            super.addCommand(backCommand);
        }
    }

    /**
     * A null listener makes this screen its own listener again, so back navigation keeps working.
     */
    public void setCommandListener(CommandListener l) {
        if (l == null) {
            super.setCommandListener(this);
        } else {
            super.setCommandListener(l);
        }
    }

    public void commandAction(Command command, Displayable displayable) {
        if (previous == null) {
            return;
        }
        Displayable dis = previous;
        // Cleared before switching, so the next showNotify records a fresh screen to return to.
        previous = null;
        AppContext.display.setCurrent(dis);
    }

    public void showNotify() {
        if (previous == null) {
            Displayable dis = AppContext.display.getCurrent();
            if (dis != this && dis != null) {
                previous = dis;
            }
        }
        super.showNotify();
    }

    public static void show(Display display, BackScreen screen,
                            Displayable previous) {
        if (previous == null) {
            previous = display.getCurrent();
        }
        screen.previous = previous;
        display.setCurrent(screen);
        screen.repaint();
    }
}
