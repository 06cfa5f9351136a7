/*
 * Component whose content is a rectangle of fixed height and at most the given width, drawn in the
 * style's foreground colour. It is drawn either filled or as one line per row using the stroke
 * style from style property 63. Component supplies padding, border and alignment around it.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;

public final class RectangleShape extends Component {
    private int rectWidth;
    private int rectHeight;
    private int fillColor;
    private int strokeStyle;

    // 默认样式
    private static Style DEFAULT_STYLE = new Style(0, 0, 0, 0, 0, 0, Item.LAYOUT_CENTER, 0, Font.getDefaultFont(), null, null, null, null);

    public RectangleShape(int width, int height, int color) {
        // Passes width 500 and colour 0 together with the caller's height and the shared default
        // style. The colour is replaced by the style foreground once applyStyle runs.
        this(500, height, 0, DEFAULT_STYLE);
    }

    // 实例化
    private RectangleShape(int width, int height, int color, Style style) {
        super(null, Item.LAYOUT_CENTER, 0, style);

        this.type = 14;
        this.fillColor = 0;
        // 设置线型
        this.strokeStyle = 0;
        // 宽
        this.rectWidth = width;
        // 高
        this.rectHeight = height;
        // 填充色
        this.fillColor = color;
    }

    public final void applyStyle(Style style) {
        Integer stroke;

        super.applyStyle(style);

        this.fillColor = style.foreground;

        // Without property 63, the previous stroke style is kept.
        if ((stroke = style.getIntProperty(63)) != null) {
            this.strokeStyle = stroke.intValue();
        }
    }

    protected final void layoutContent(int width, int maxWidth) {
        // The clamp overwrites rectWidth, so a later layout with more room keeps the narrower
        // width; for example 500 clamped to a 230 limit stays 230. A width of -1 requests the full
        // limit.
        if (this.rectWidth > maxWidth) {
            this.rectWidth = maxWidth;
        }
        if (this.rectWidth == -1) {
            this.rectWidth = maxWidth;
        }
        this.innerHeight = this.rectHeight;
        this.innerWidth = this.rectWidth;
    }

    // 内容绘制
    protected final void paintContent(int x, int y, int left, int right, Graphics g) {
        g.setColor(this.fillColor);
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // clipRect only narrows the clip, to right minus left. The previous clip is restored
        // after drawing.
        g.clipRect(clipX, clipY, right - left, clipHeight);
        // Graphics.SOLID is 0, so a solid style uses a plain fill.
        if (this.strokeStyle == 0) {
            g.fillRect(x, y, this.rectWidth, this.rectHeight);
        }
        else {
            int savedStrokeStyle = g.getStrokeStyle();
            g.setStrokeStyle(this.strokeStyle);
            // fillRect ignores stroke style, so a non-solid stroke draws each row as a line. Each
            // line spans rectWidth + 1 pixels.
            for (int i = 0; i < this.rectHeight; ++i) {
                g.drawLine(x, y + i, x + this.rectWidth, y + i);
            }
            g.setStrokeStyle(savedStrokeStyle);
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
