/*
 * Draws a one-pixel outline rectangle in a set colour, skipping all drawing when the colour is -1.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BorderPaint extends FlexPainter {
	// The thickness argument is ignored; the border is always one pixel.
	public BorderPaint(final int color, final int thickness) {
		super();
		this.color = color;
		this.thickness = 1;
	}

	public final void paint(final int x, final int y, final int width, final int height, final Graphics g) {
		// -1 means transparent
		if(this.color == -1) {
			return;
		}
		// drawRect covers width+1 pixels, so subtracting one keeps the outline inside the box:
		// width 10 at x 0 draws columns 0 through 9.
		int rectWidth = width - 1;
		int rectHeight = height - 1;

		g.setColor(this.color);
		g.drawRect(x, y, rectWidth, rectHeight);
		// With thickness fixed at 1 by the constructor, the inner rings drawn here are not
		// reached.
		if(this.thickness > 1) {
			int ring = this.thickness - 1;
			while(ring > 0) {
				g.drawRect(x + ring, y + ring, rectWidth - (ring << 1), rectHeight - (ring << 1));
                ring--;
			}
		}
	}
}
