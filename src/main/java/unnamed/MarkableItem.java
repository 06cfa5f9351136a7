/*
 * Draws a selectable row whose image-and-caption content can carry a check marker on its left, a
 * crossed box or a dotted circle. layoutContent creates the marker images lazily and keeps them in
 * static fields shared by every instance. It then reserves a marker column beside the content and
 * works out the vertical offsets. paintContent draws the current marker and hands the shifted
 * content to the superclass. setChecked only swaps between images that layoutContent has already
 * picked, so layout must run once before a marker can appear.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;

public final class MarkableItem extends ImageItem implements Selectable
{

    /**
     * Each of these four images is drawn once, on first need, and is then reused by all instances.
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
    /**
     * Set by layoutContent and read by paintContent; it is nonzero only when the marker is taller
     * than the content.
     */
    private int contentOffsetY;
    private int markerOffset;
    /**
     * The width of the marker column, including hgap, measured in the last layout.
     */
    private int markerWidth;
    /**
     * isModified reports this flag.
     */
    public boolean locked;


    public MarkableItem(String caption, Image image, int mode) {
        this(caption, image, mode, null);
    }

    /**
     * Mode 1 gives a circle marker and mode 2 a box marker; any other mode gives no marker, and
     * the item is then laid out and painted exactly like its superclass.
     */
    private MarkableItem(String caption, Image image, int mode, Style style) {
        super(caption, image, null);
        type = 8;
        locked = false;
        value = caption;
        state = 3;
        markerEnabled = mode == 1 || mode == 2;
        boxStyle = mode == 2;
    }




    protected final void layoutContent(int width, int maxWidth)
    {
        if(!markerEnabled)
        {
            super.layoutContent(width, maxWidth);
            return;
        }
        // The images are cached per instance as well, so only the first layout chooses them;
        // boxStyle cannot change after construction anyway.
        if(checkedImage == null) {
            if(boxStyle) {
                if(crossBoxImage == null) {
                    crossBoxImage = Image.createImage(12, 12);
                    Graphics g = crossBoxImage.getGraphics();
                    g.setColor(0);
                    g.drawRect(0, 0, 11, 11);
                    g.drawRect(1, 1, 9, 9);
                    g.drawLine(0, 0, 11, 11);
                    g.drawLine(11, 0, 0, 11);
                }
                checkedImage = crossBoxImage;
            } else {
                if(dotCircleImage == null) {
                    dotCircleImage = Image.createImage(11, 11);
                    Graphics g = dotCircleImage.getGraphics();
                    g.setColor(0);
                    g.fillRect(0, 0, 12, 12);
                    g.setColor(0xffffff);
                    g.fillArc(1, 1, 9, 9, 0, 360);
                    g.setColor(0);
                    g.fillArc(3, 3, 5, 5, 0, 360);
                }
                checkedImage = dotCircleImage;
            }
        }
        if(uncheckedImage == null) {
            if(boxStyle) {
                if(boxImage == null) {
                    boxImage = Image.createImage(12, 12);
                    Graphics g = boxImage.getGraphics();
                    g.setColor(0);
                    g.drawRect(0, 0, 11, 11);
                    g.drawRect(1, 1, 9, 9);
                }
                uncheckedImage = boxImage;
            } else {
                if(circleImage == null) {
                    circleImage = Image.createImage(11, 11);
                    Graphics g = circleImage.getGraphics();
                    g.setColor(0);
                    g.fillRect(0, 0, 12, 12);
                    g.setColor(0xffffff);
                    g.fillArc(1, 1, 9, 9, 0, 360);
                }
                uncheckedImage = circleImage;
            }
        }
        // The marker column is as wide as the wider of the two images plus hgap, e.g. 12 +
        // 2 = 14, so switching state never moves the content.
        int columnWidth = 0;
        if(checkedImage == null) {
            columnWidth = 0;
        } else {
            columnWidth = checkedImage.getWidth();
        }
        if(uncheckedImage.getWidth() > columnWidth) {
            columnWidth = uncheckedImage.getWidth();
        }
        columnWidth += hgap;
        markerWidth = columnWidth;
        int markerHeight = 0;
        if(checkedImage == null) {
            markerHeight = 0;
        } else {
            markerHeight = checkedImage.getHeight();
        }
        if(uncheckedImage.getHeight() > markerHeight) {
            markerHeight = uncheckedImage.getHeight();
        }
        // The content is laid out in the space left after the column, for example 100 - 14 = 86,
        // and the column is added back to innerWidth afterwards.
        width -= columnWidth;
        maxWidth -= columnWidth;
        super.layoutContent(width, maxWidth);
        innerWidth += columnWidth;
        // When the marker is taller than the content, the row grows to the marker height and
        // contentOffsetY keeps the difference, which paintContent adds to shift the content down.
        if(innerHeight < markerHeight)
        {
            contentOffsetY = markerHeight - innerHeight;
            innerHeight = markerHeight;
            markerOffset = 0;
        } else
        {
            // Otherwise the marker is placed by the layout flags: top, bottom, else centred,
            // e.g. (20 - 12) / 2 = 4.
            if((styleFlags & Item.LAYOUT_TOP) == Item.LAYOUT_TOP)
                markerOffset = 0;
            else
            if((styleFlags & Item.LAYOUT_BOTTOM) == Item.LAYOUT_BOTTOM)
                markerOffset = innerHeight - markerHeight;
            else
                markerOffset = (innerHeight - markerHeight) / 2;
            contentOffsetY = 0;
        }
        // Choosing the image again here keeps the marker in step with the public checked field,
        // even if that field was set directly.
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

    public final void paintContent(int x, int y, int left, int right, Graphics g)
    {
        if(markerEnabled)
        {
            if(currentImage != null)
            {
                // The marker sits at the row's original x, and only its vertical position uses
                // markerOffset.
                g.drawImage(currentImage, x, y + markerOffset, Graphics.TOP | Graphics.LEFT);
            }
            // Both x and the left bound move past the marker column, so the superclass paints
            // beside the marker and not under it.
            x += markerWidth;
            left += markerWidth;
            y += contentOffsetY;
        }
        super.paintContent(x, y, left, right, g);
    }

    public final void setChecked(boolean flag)
    {
        // Before the first layout both images are still null, so currentImage stays null and
        // paintContent skips the marker until layout runs.
        checked = flag;
        if(flag)
            currentImage = checkedImage;
        else
            currentImage = uncheckedImage;
    }

    /**
     * Always returns null, whatever the state.
     */
    public final String getName() {
        return null;
    }

    /**
     * Returns the caption given at construction unless setValue has replaced it.
     */
    public final String getSelectedValue()
    {
        return value;
    }

    public final void setValue(String s)
    {
        value = s;
    }

    /**
     * Has no effect: neither the checked state nor the value is reset.
     */
    public final void clear() {

    }

    public final boolean isModified() {
        return locked;
    }

}
