package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class FramePainter {

    public int size;
    public int state = 1;

    public abstract void paint(int clipX, int clipY, int clipWidth,
                               int clipHeight, Graphics g);
}
