package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;

public final class RectangleShape extends Component {
    private int width2;
    private int height2;
    private int fillColor;
    private int strokeStyle;

    // 默认样式
    private static Style DEFAULT_STYLE = new Style(0, 0, 0, 0, 0, 0, Item.LAYOUT_CENTER, 0, Font.getDefaultFont(), null, null, null, null);

    /**
     * Only the second argument is used. The width starts at 500 and the color at 0.
     */
    public RectangleShape(int i, int i1, int i2) {
        this(500, i1, 0, DEFAULT_STYLE);
    }

    // 实例化
    private RectangleShape(int width, int height, int color, Style style) {
        super(null, Item.LAYOUT_CENTER, 0, style);

        this.type = 14;
        this.fillColor = 0;
        // 设置线型
        this.strokeStyle = 0;
        // 宽
        this.width2 = width;
        // 高
        this.height2 = height;
        // 填充色
        this.fillColor = color;
    }

    public final void applyStyle(Style style) {
        Integer intprop;

        super.applyStyle(style);

        // Each style application replaces the fill color with the style foreground.
        this.fillColor = style.foreground;

        if ((intprop = style.getIntProperty(63)) != null) {
            this.strokeStyle = intprop.intValue();
        }
    }

    protected final void layoutContent(int maxWidth, int maxHeight) {
        // The width is clamped to the width limit. A width of -1 means fill the whole limit.
        if (this.width2 > maxHeight) {
            this.width2 = maxHeight;
        }
        if (this.width2 == -1) {
            this.width2 = maxHeight;
        }
        this.extraHeight = this.height2;
        this.extraWidth = this.width2;
    }

    // 内容绘制
    protected final void paintContent(int x, int y, int clipX, int clipY, Graphics g) {
        g.setColor(this.fillColor);
        int clipLeft = g.getClipX();
        int clipTop = g.getClipY();
        int clipRight = g.getClipWidth();
        int clipBottom = g.getClipHeight();
        // clipRect only narrows the clip, to contentWidth minus contentX. The previous clip is
        // restored after drawing.
        g.clipRect(clipLeft, clipTop, clipY - clipX, clipBottom);
        if (this.strokeStyle == 0) {
            g.fillRect(x, y, this.width2, this.height2);
        }
        else {
            int savedStrokeStyle = g.getStrokeStyle();
            g.setStrokeStyle(this.strokeStyle);
            // fillRect ignores stroke style, so a non-solid stroke draws each row as a line. Each
            // line spans width2 + 1 pixels.
            for (int i = 0; i < this.height2; ++i) {
                g.drawLine(x, y + i, x + this.width2, y + i);
            }
            g.setStrokeStyle(savedStrokeStyle);
        }
        g.setClip(clipLeft, clipTop, clipRight, clipBottom);
    }
}
