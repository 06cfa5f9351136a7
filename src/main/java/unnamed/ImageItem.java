/*
 * Lays out and paints an image together with the text handled by TextItem, either side by side or
 * stacked. The alignment code picks the arrangement: 4 puts the image left of the text, 8 right of
 * it, and 16, 32 and 3 stack image and text in one column. layoutContent measures both parts and
 * stores the image position and text offset, which paintContent reads, so a layout pass must come
 * before painting. applyStyle can replace the alignment and load a new image from a style path.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;

public class ImageItem extends TextItem {
    private Image image;
    private int alignment;
    private int imageHeight;
    private int imageWidth;
    private int textOffsetY;
    private boolean showText;
    private int imageX;
    private int imageY;

    public ImageItem(String text, Image image, Style style) {
        this(null, text, image, style);
    }

    /**
     * Both public constructors end up here with a null label and appearance 1.
     */
    private ImageItem(String label, String text, Image image, Style style) {
        this(null, text, image, 1, style);
    }

    /**
     * Alignment starts at 4 (image on the left); with a null image the item lays out and paints as
     * plain text.
     */
    protected ImageItem(String label, String text, Image image, int appearance, Style style) {
        super(label, text, appearance, style);
        this.alignment = 4;
        this.showText = true;
        this.type = 15;
        if (image != null) {
            this.image = image;
            this.invalidateAll();
        }

    }

    protected void layoutContent(int width, int maxWidth) {
        if (this.image == null) {
            super.layoutContent(width, maxWidth);
        } else {
            // Sizes are read from the image on every pass, so the gap added below does not build
            // up across layouts.
            this.imageWidth = this.image.getWidth();
            this.imageHeight = this.image.getHeight();
            int imageShiftY = 0;
            // Stacked: image and text share one column, with vgap added to the image height
            // as the gap.
            if (this.alignment != 4 && this.alignment != 8) {
                this.imageHeight += super.vgap;
                if (this.showText) {
                    super.layoutContent(width, maxWidth);
                } else {
                    // With the text hidden, the stacked block is just the image.
                    super.innerHeight = 0;
                    super.innerWidth = 0;
                }

                super.innerHeight += this.imageHeight;
                if (this.imageWidth > super.innerWidth) {
                    super.innerWidth = this.imageWidth;
                }
            } else {
                // Side by side: hgap becomes part of imageWidth, and the text gets what
                // remains of both widths.
                this.imageWidth += super.hgap;
                // E.g. width 200, image 40 and hgap 4 give imageWidth 44 and leave 156 for the
                // text.
                width -= this.imageWidth;
                int textMaxWidth = maxWidth - this.imageWidth;
                if (this.showText) {
                    super.layoutContent(width, textMaxWidth);
                } else {
                    super.innerWidth = 0;
                    // Hidden text takes the image height, so the comparison below ends with no
                    // offset.
                    super.innerHeight = this.imageHeight;
                }

                if (this.imageHeight > super.innerHeight) {
                    int valign;
                    // Vertical alignment bits: both or neither centre, LAYOUT_BOTTOM bottom-aligns,
                    // anything else top-aligns. Here the image is taller and the text shifts by
                    // textOffsetY, e.g. image 30 and text 20 centred give 5.
                    if ((valign = super.styleFlags & Item.LAYOUT_VCENTER) != Item.LAYOUT_VCENTER && valign != 0) {
                        if (valign == Item.LAYOUT_BOTTOM) {
                            this.textOffsetY = this.imageHeight - super.innerHeight;
                        } else {
                            this.textOffsetY = 0;
                        }
                    } else {
                        this.textOffsetY = (this.imageHeight - super.innerHeight) / 2;
                    }

                    super.innerHeight = this.imageHeight;
                } else if (super.innerHeight > this.imageHeight) {
                    this.textOffsetY = 0;
                    int valign;
                    if ((valign = super.styleFlags & Item.LAYOUT_VCENTER) != Item.LAYOUT_VCENTER && valign != 0) {
                        if (valign == Item.LAYOUT_BOTTOM) {
                            imageShiftY = super.innerHeight - this.imageHeight;
                        }
                    } else {
                        imageShiftY = (super.innerHeight - this.imageHeight) / 2;
                    }
                } else {
                    this.textOffsetY = 0;
                }

                // For the image on the right, the text box claims all the remaining width, so the
                // image starts exactly at width.
                if (this.alignment == 8) {
                    super.innerWidth = width;
                }

                super.innerWidth += this.imageWidth;
            }

            int imageOffsetX = 0;
            int imageOffsetY = imageShiftY;
            if (this.alignment != 4) {
                if (this.alignment == 8) {
                    imageOffsetX = width;
                } else {
                    if (super.fillWidth) {
                        // Stacked images are centred; >> binds after the subtraction, so width 200
                        // and image 40 give 80.
                        imageOffsetX = width - this.imageWidth >> 1;
                    } else {
                        imageOffsetX = super.innerWidth - this.imageWidth >> 1;
                    }

                    // Alignment 32 moves the image to the bottom of the block, e.g. innerHeight 50
                    // and imageHeight 30 give 20.
                    if (this.alignment == 32) {
                        imageOffsetY = imageShiftY + (super.innerHeight - this.imageHeight);
                    }
                }
            }

            this.imageX = imageOffsetX;
            this.imageY = imageOffsetY;
        }
    }

    public void paintContent(int x, int y, int left, int right, Graphics g) {
        if (this.image != null) {
            g.drawImage(this.image, x + this.imageX, y + this.imageY, Graphics.LEFT | Graphics.TOP);
            // The text moves past the image by the same imageWidth, which already includes hgap.
            if (this.alignment == 4) {
                x += this.imageWidth;
                left += this.imageWidth;
                y += this.textOffsetY;
            } else if (this.alignment == 8) {
                // Keeps the text out of the image's column on the right.
                right -= this.imageWidth;
                y += this.textOffsetY;
            } else if (this.alignment == 16 || this.alignment == 3) {
                y += this.imageHeight;
            }
        }

        if (this.showText) {
            super.paintContent(x, y, left, right, g);
        }

    }

    public void applyStyle(Style style) {
        super.applyStyle(style);
        Integer layout;
        // Style property 7 values 0 to 4 choose left, right, 16, 32 and 3; any other value keeps
        // the current alignment.
        if ((layout = style.getIntProperty(7)) != null) {
            switch(layout.intValue()) {
                case 0:
                    this.alignment = 4;
                    break;
                case 1:
                    this.alignment = 8;
                    break;
                case 2:
                    this.alignment = 16;
                    break;
                case 3:
                    this.alignment = 32;
                    break;
                case 4:
                    this.alignment = 3;
                    break;
                default:
                    break;
            }
        }

        String imagePath;
        // Looks up property 6 as an image path; the first matching id wins, and a null value or no
        // match leaves the image alone.
        findImagePath: {
            if (style.propertyIds != null) {
                for(int index = 0; index < style.propertyIds.length; ++index) {
                    if (style.propertyIds[index] == 6) {
                        Object value;
                        imagePath = (value = style.propertyValues[index]) != null ? value.toString() : null;
                        break findImagePath;
                    }
                }
            }

            imagePath = null;
        }

        if (imagePath != null) {
            try {
                Image loaded;
                // A null result also keeps the current image.
                if ((loaded = Theme.loadImage(imagePath, true)) != null) {
                    this.image = loaded;
                }
            } catch (IOException e) {
                // the current image is kept when loading fails
            }

        }
    }

    /**
     * Hides the text: dropping the wrapped lines and clearing laidOut force a new layout, in which
     * the image alone sets the size.
     */
    public final void clearLabel(boolean unused) {
        this.showText = false;
        super.lines = null;
        super.laidOut = false;
    }

}
