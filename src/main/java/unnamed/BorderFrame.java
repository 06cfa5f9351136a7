package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BorderFrame extends FlexPainter {
  public BorderFrame(int color, int unused) {
    this.color = color;
    this.thickness = 1;
  }
  public final void paint(int x, int y, int width, int height, Graphics g) {
    if (color == -1) {
      return;
    }

    // drawRect covers width+1 by height+1 pixels, so shrinking by one keeps the frame inside the
    // box.
    width--;
    height--;

    // Draw the outer border first
    g.setColor(color);
    g.drawRect(x, y, width, height);

    // thickness is the ring count; each extra ring sits one pixel further in.
    if (thickness > 1) {
      // Draw inner border segments for inset look
      for (int i = thickness - 1; i > 0; i--) {
        g.drawRect(x + i,
                y + i,
                width - (i << 1),
                height - (i << 1));
      }
    }
  }
}
