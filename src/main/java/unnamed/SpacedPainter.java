/*
 * Abstract painter holding a color and a padding (default 0); subclasses draw into the given
 * rectangle.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class SpacedPainter {

    public int color;
    public int padding = 0;

    public abstract void paint(int x, int y, int width,
                               int height, Graphics g);
}
