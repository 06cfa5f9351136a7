package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

/**
 * Shared state; display must be assigned before OkCancelDialog can return from its commands.
 */
public final class AppContext {
    public static final Command okCommand = new Command("确定", 4, 2);
    public static final Command cancelCommand = new Command("取消", 3, 3);
    public static final Command selectCommand = new Command("选择", 8, 4);

    public static int leftSoftKey = -6;
    public static int rightSoftKey = -7;
    public static ScreenCanvas currentScreen;
    public static Display display;
}
