/*
 * Abstract painter holding a color and a thickness (default 1); subclasses draw into the given
 * rectangle.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class FlexPainter {

    public int color;
    public int thickness = 1;

    public abstract void paint(int x, int y, int width,
                               int height, Graphics g);
}
