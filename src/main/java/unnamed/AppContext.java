package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

/**
 * Shared state; display must be assigned before OkCancelDialog can return from its commands.
 */
public final class AppContext {
    public static final Command okCommand = new Command("确定", Command.OK, 2);
    public static final Command cancelCommand = new Command("取消", Command.CANCEL, 3);
    public static final Command selectCommand = new Command("选择", Command.ITEM, 4);

    public static int leftSoftKey = -6;
    public static int rightSoftKey = -7;
    public static ScreenCanvas currentScreen;
    public static Display display;
}
