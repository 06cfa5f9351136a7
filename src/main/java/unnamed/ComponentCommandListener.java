/*
 * Callback receiving a command together with the component it was fired for.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public interface ComponentCommandListener {
	
	/**
	 * 触发
	 */
	public void onCommand(Command command, Component component);
}
