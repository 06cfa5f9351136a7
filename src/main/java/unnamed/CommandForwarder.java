/*
 * Adapter installed as the canvas's platform command listener; each command it receives goes to
 * the owner's handleCommand, whose boolean result is dropped.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class CommandForwarder implements CommandListener {
	private final ScreenCanvas owner;

	CommandForwarder(ScreenCanvas owner) {
		this.owner = owner;
	}

	public final void commandAction(Command command, Displayable displayable) {
		this.owner.handleCommand(command);
	}
}
