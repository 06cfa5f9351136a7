/*
 * Invisible fixed-size component: its size is set once in the constructor, layout and painting do
 * nothing, and giving it a command or label throws IllegalStateException.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class Spacer extends Component {
	public Spacer(int width, int height) {
		this.type = 20;
		this.innerWidth = width;
		this.innerHeight = height;
	}

	public final void addCommand(Command cmd) {
		throw new IllegalStateException("Spacer cannot have a command.");
	}

	public final void setDefaultCommand(Command cmd) {
		throw new IllegalStateException("Spacer cannot have a command.");
	}

	public final void setLabelText(String text) {
		throw new IllegalStateException("Spacer cannot have a label.");
	}

	/**
	 * Left empty so the size from the constructor is kept.
	 */
	protected final void layoutContent(int availableWidth, int availableHeight) {
	}

	public final void paintContent(int left, int top, int width, int height, Graphics g) {
	}
}
