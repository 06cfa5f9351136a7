package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;

public final class MarkableItem extends ImageItem implements Selectable
{

    /**
     * Marker images are static, so every instance shares one copy of each, drawn the first time
     * any item lays out.
     */
    private static Image boxImage;
    private static Image dotCircleImage;
    private static Image crossBoxImage;
    private static Image circleImage;
    private String value;
    public boolean checked;
    private Image currentImage;
    private Image uncheckedImage;
    private Image checkedImage;
    private boolean boxStyle;
    private boolean markerEnabled;
    private int contentOffsetY;
    private int markerOffset;
    private int markerWidth;
    public boolean locked;


    public MarkableItem(String s, Image image, int i) {
        this(s, image, i, null);
    }

    private MarkableItem(String s, Image image, int i, Style style) {
        super(s, image, null);
        type = 8;
        locked = false;
        value = s;
        state = 3;
        // Mode 1 shows a round marker and mode 2 a square one; any other value lays out as a plain
        // image item with no marker.
        markerEnabled = i == 1 || i == 2;
        boxStyle = i == 2;
    }




    protected final void layoutContent(int width, int height)
    {
        if(!markerEnabled)
        {
            super.layoutContent(width, height);
            return;
        }
        // Each image is set only when still null, so later layouts reuse the ones already chosen.
        if(checkedImage == null) {
            if(boxStyle) {
                if(crossBoxImage == null) {
                    crossBoxImage = Image.createImage(12, 12);
                    Graphics graphics = crossBoxImage.getGraphics();
                    graphics.setColor(0);
                    graphics.drawRect(0, 0, 11, 11);
                    graphics.drawRect(1, 1, 9, 9);
                    graphics.drawLine(0, 0, 11, 11);
                    graphics.drawLine(11, 0, 0, 11);
                }
                checkedImage = crossBoxImage;
            } else {
                if(dotCircleImage == null) {
                    dotCircleImage = Image.createImage(11, 11);
                    Graphics graphics1 = dotCircleImage.getGraphics();
                    graphics1.setColor(0);
                    graphics1.fillRect(0, 0, 12, 12);
                    graphics1.setColor(0xffffff);
                    graphics1.fillArc(1, 1, 9, 9, 0, 360);
                    graphics1.setColor(0);
                    graphics1.fillArc(3, 3, 5, 5, 0, 360);
                }
                checkedImage = dotCircleImage;
            }
        }
        if(uncheckedImage == null) {
            if(boxStyle) {
                if(boxImage == null) {
                    boxImage = Image.createImage(12, 12);
                    Graphics graphics2 = boxImage.getGraphics();
                    graphics2.setColor(0);
                    graphics2.drawRect(0, 0, 11, 11);
                    graphics2.drawRect(1, 1, 9, 9);
                }
                uncheckedImage = boxImage;
            } else {
                if(circleImage == null) {
                    circleImage = Image.createImage(11, 11);
                    Graphics graphics3 = circleImage.getGraphics();
                    graphics3.setColor(0);
                    graphics3.fillRect(0, 0, 12, 12);
                    graphics3.setColor(0xffffff);
                    graphics3.fillArc(1, 1, 9, 9, 0, 360);
                }
                uncheckedImage = circleImage;
            }
        }
        // The marker column is as wide as the wider of the two images plus marginRight, e.g. 12 +
        // 2 = 14, so switching state never moves the content.
        int i = 0;
        if(checkedImage == null) {
            i = 0;
        } else {
            i = checkedImage.getWidth();
        }
        if(uncheckedImage.getWidth() > i) {
            i = uncheckedImage.getWidth();
        }
        i += marginRight;
        markerWidth = i;
        int j = 0;
        if(checkedImage == null) {
            j = 0;
        } else {
            j = checkedImage.getHeight();
        }
        if(uncheckedImage.getHeight() > j) {
            j = uncheckedImage.getHeight();
        }
        width -= i;
        height -= i;
        super.layoutContent(width, height);
        extraWidth += i;
        // When the marker is taller than the content, the row grows to the marker height and
        // contentOffsetY keeps the difference, which paintContent adds to shift the content down.
        if(extraHeight < j)
        {
            contentOffsetY = j - extraHeight;
            extraHeight = j;
            markerOffset = 0;
        } else
        {
            // Otherwise the marker is placed by the layout flags: top, bottom, else centred,
            // e.g. (20 - 12) / 2 = 4.
            if((styleFlags & Item.LAYOUT_TOP) == Item.LAYOUT_TOP)
                markerOffset = 0;
            else
            if((styleFlags & Item.LAYOUT_BOTTOM) == Item.LAYOUT_BOTTOM)
                markerOffset = extraHeight - j;
            else
                markerOffset = (extraHeight - j) / 2;
            contentOffsetY = 0;
        }
        if(checked)
        {
            currentImage = checkedImage;
            return;
        } else
        {
            currentImage = uncheckedImage;
            return;
        }
    }

    public final void paintContent(int x, int y, int width, int height, Graphics graphics)
    {
        if(markerEnabled)
        {
            if(currentImage != null)
            {
                // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                graphics.drawImage(currentImage, x, y + markerOffset, 20);
            }
            x += markerWidth;
            width += markerWidth;
            y += contentOffsetY;
        }
        super.paintContent(x, y, width, height, graphics);
    }

    /**
     * Before the first layout both images are null, so nothing is drawn until layoutContent picks
     * the image from checked.
     */
    public final void setChecked(boolean flag)
    {
        checked = flag;
        if(flag)
            currentImage = checkedImage;
        else
            currentImage = uncheckedImage;
    }

    public final String getText2() {
        return null;
    }

    public final String getSelectedValue()
    {
        return value;
    }

    public final void setValue(String s)
    {
        value = s;
    }

    public final void clear() {

    }

    public final boolean isModified() {
        return locked;
    }

}
