package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BorderPaint extends FramePainter {
	// The thickness argument is ignored; the border is always one pixel.
	public BorderPaint(final int color, final int thickness) {
		super();
		this.size = color;
		this.state = 1;
	}

	public final void paint(final int x, final int y, final int width, final int height, final Graphics g) {
		// -1 means transparent
		if(this.size == -1) {
			return;
		}
		int paddingLeft = x;
		int paddingTop = y;
		// drawRect covers width + 1 pixels, so subtracting 1 keeps the outline inside the box. A
		// width of 10 covers x to x + 9.
		int paddingRight = width - 1;
		int paddingBottom = height - 1;

		g.setColor(this.size);
		// A single call draws the complete one-pixel outline.
		g.drawRect(paddingLeft, paddingTop, paddingRight, paddingBottom);
		if(this.state > 1) {
			int marginBorder = this.state - 1;
			while(marginBorder > 0) {
				g.drawRect(paddingLeft + marginBorder, paddingTop + marginBorder, paddingRight - (marginBorder << 1), paddingBottom - (marginBorder << 1));
                marginBorder--;
			}
		}
	}
}
