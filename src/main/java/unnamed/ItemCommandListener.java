/*
 * Receives a FormItem's default command on fire-key release, or one of its own listed commands.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public interface ItemCommandListener {

    void commandAction(Command c, FormItem item);
}
