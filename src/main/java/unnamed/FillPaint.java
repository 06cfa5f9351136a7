/*
 * Fills a rectangle with a solid colour, painting nothing when the colour is -1, which stands for
 * transparent.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class FillPaint extends SpacedPainter {
	private boolean painted;

	public FillPaint(final int color) {
		super();
		this.color = color;
		this.painted = true;
	}

	public final void paint(final int x, final int y, final int width, final int height, final Graphics g) {
		if(!this.painted) {
			this.painted = true;
		}
		// -1 means transparent
		if(this.color == -1) {
			return;
		}
		g.setColor(this.color);
		g.fillRect(x, y, width, height);
	}
}
