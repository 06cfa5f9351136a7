package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class FillPainter {

    public int size;
    public int padding = 0;

    public abstract void paint(int clipX, int clipY, int clipWidth,
                               int clipHeight, Graphics g);
}
