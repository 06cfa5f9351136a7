/*
 * Displays either an icon or a single line of text; the icon takes precedence when both are set.
 * An icon wider than the offered width is cut to that width, becomes focusable, and scrolls
 * sideways with the left and right keys, with a thin bar under it showing the visible part. Text
 * is drawn in the style's foreground colour, or in its focus colour while focused.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LabelItem extends Component {

    private Image icon;
    private String text;
    private int textColor;
    private Font font;
    private int scrollX;
    private int fixedHeight;
    private int overflowWidth;
    private int gap;

    public LabelItem(String label, Image icon, int layout, String text, int appearance, Style style) {
        super(null, 0, 3, style);
        this.textColor = 0;
        this.fixedHeight = -1;
        this.gap = 0;
        this.type = 4;
        this.icon = icon;
        this.text = text;
    }

    public final void paintContent(int x, int y, int left, int right, Graphics g) {
        int clipX;
        int clipY;
        int clipWidth;
        int clipHeight;
        if (this.icon != null) {
            clipX = 0;
            clipY = 0;
            clipWidth = 0;
            clipHeight = 0;
            // The clip is saved and narrowed to the visible innerWidth so the shifted image does
            // not spill over; it is restored after the bar is drawn.
            if (this.overflowWidth != 0) {
                clipX = g.getClipX();
                clipY = g.getClipY();
                clipWidth = g.getClipWidth();
                clipHeight = g.getClipHeight();
                g.clipRect(x, clipY, this.innerWidth, clipHeight);
            }

            // scrollX runs from 0 down to -overflowWidth and moves the image left.
            int imageX = x + this.scrollX;
            int imageY = y;
            // With fillWidth, a centred icon uses the midpoint between its left edge and right,
            // and a right-aligned icon sits at right without scrolling.
            if (this.fillWidth) {
                if (super.centered) {
                    g.drawImage(this.icon, imageX + (right - imageX) / 2, imageY, Graphics.HCENTER | Graphics.TOP);
                } else if (super.rightAligned) {
                    g.drawImage(this.icon, right, imageY, Graphics.RIGHT | Graphics.TOP);
                } else {
                    g.drawImage(this.icon, imageX, imageY, Graphics.LEFT | Graphics.TOP);
                }
            } else {
                g.drawImage(this.icon, imageX, imageY, Graphics.LEFT | Graphics.TOP);
            }

            if (this.overflowWidth != 0) {
                // horizontal scroll bar under the clipped image
                int barLength = this.innerWidth * this.innerWidth / (this.innerWidth + this.overflowWidth);
                int barStart = this.innerWidth * Math.abs(this.scrollX) / (this.innerWidth + this.overflowWidth);
                int color = g.getColor();
                g.setColor(0);
                g.drawLine(imageX + barStart - this.scrollX, imageY + this.innerHeight, imageX + barStart + barLength - this.scrollX, imageY + this.innerHeight);
                g.setColor(color);
            }

            if (this.overflowWidth != 0) {
                g.setClip(clipX, clipY, clipWidth, clipHeight);
            }
            return;
        }

        if (this.text != null) {
            if (super.focused) {
                // Shown labels use the style's highlight colour (focusForeground), as TextItem does.
                g.setColor(super.style.focusForeground);
            } else {
                g.setColor(this.textColor);
            }

            g.setFont(this.font);
            g.drawString(this.text, x, y, Graphics.LEFT | Graphics.TOP);
        }

    }

    protected final void layoutContent(int width, int maxWidth) {
        // Overflow is recomputed on every pass.
        this.overflowWidth = 0;
        if (this.icon != null) {
            super.innerHeight = this.icon.getHeight();
            super.innerWidth = this.icon.getWidth();
            // E.g. an icon 300 wide with maxWidth 240 gives overflow 60 and width 240.
            if (super.innerWidth > maxWidth) {
                this.overflowWidth = super.innerWidth - maxWidth;
                super.innerWidth = maxWidth;
                super.state = 3;
            }
        } else if (this.text != null) {
            // A style without a font leaves font null, so the default font fills in.
            if (this.font == null) {
                this.font = Font.getDefaultFont();
            }

            super.innerHeight = TextUtil.fontHeight(this.font);
            super.innerWidth = TextUtil.stringWidth(this.font, this.text);
        } else {
            super.innerHeight = 0;
            super.innerWidth = 0;
        }

        // fixedHeight -1 means the measured height stands.
        if (this.fixedHeight != -1) {
            super.innerHeight = this.fixedHeight;
        }

    }

    public final void applyStyle(Style style) {
        super.applyStyle(style);
        this.textColor = style.foreground;
        this.font = style.font;
    }

    protected final boolean handleKeyPress(int keyCode, int action) {
        int offset;
        // Right scrolls by 10 toward -overflowWidth, e.g. with overflow 25 it goes 0, -10, -20,
        // -25; left steps back toward 0. A key is consumed only when the image moves; otherwise
        // the superclass gets it.
        if (this.overflowWidth != 0) {
            if (action == Canvas.RIGHT && keyCode != Canvas.KEY_NUM6) {
                if ((offset = this.scrollX) + this.overflowWidth > 0) {
                    if ((offset -= 10) + this.overflowWidth < 0) {
                        offset = -this.overflowWidth;
                    }

                    this.scrollX = offset;
                    return true;
                }
            } else if (action == Canvas.LEFT && keyCode != Canvas.KEY_NUM4 && this.scrollX < 0) {
                if ((offset = this.scrollX + 10) > 0) {
                    offset = 0;
                }

                this.scrollX = offset;
                return true;
            }
        }

        return super.handleKeyPress(keyCode, action);
    }



}
