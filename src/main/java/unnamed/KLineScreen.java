package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * K-line chart of a KLineDataSource. The upper part draws one candle per day (wick from low to
 * high, body from open to close; a close at or above the open is rising, below it falling) for
 * the last days that fit, scaled to the source's minPrice..maxPrice, with the price scale at the
 * left and the first and last dates shown. The lower part draws the volume of the same days,
 * scaled to maxVolume. Prices are in 1/100 of the currency unit.
 */
public final class KLineScreen extends Component {
    public static boolean enabled = true;

    private static final int BACKGROUND = 0x000000;
    private static final int GRID = 0x804040;
    private static final int TEXT = 0xC0C0C0;
    private static final int RISING = 0xFF3030;
    private static final int FALLING = 0x00C000;

    // Each day takes a 3 pixel body and a 1 pixel gap
    private static final int DAY_WIDTH = 4;

    public KLineDataSource dataSource;
    private int chartWidth;
    private int chartHeight;

    public KLineScreen(int width, int height, KLineDataSource dataSource) {
        super(Theme.transparentStyle);
        this.chartWidth = width;
        this.chartHeight = height;
        this.dataSource = dataSource;
    }

    protected final void layoutContent(int maxWidth, int widthLimit) {
        // Like RectangleShape, the width is clamped to the second argument.
        this.innerWidth = this.chartWidth > widthLimit ? widthLimit : this.chartWidth;
        this.innerHeight = this.chartHeight;
    }

    protected final void paintContent(int x, int y, int left, int right, Graphics g) {
        KLineDataSource ds = this.dataSource;
        Font font = Theme.smallFont;
        int fh = font.getHeight();
        int w = this.innerWidth;
        int h = this.innerHeight;

        g.setColor(BACKGROUND);
        g.fillRect(x, y, w, h);
        g.setFont(font);

        int n = ds.count();
        String top = StockScreen.formatPrice(ds.maxPrice);
        String bottom = StockScreen.formatPrice(ds.minPrice);
        int labelWidth = Math.max(font.stringWidth(top), font.stringWidth(bottom)) + 2;
        int x0 = x + labelWidth;
        int plotWidth = w - labelWidth - 1;
        int priceHeight = (h - fh) * 2 / 3;
        int volumeTop = y + priceHeight + fh;
        int volumeHeight = h - priceHeight - fh - 1;
        if (plotWidth <= 0 || priceHeight <= 2 || volumeHeight <= 0) {
            return;
        }

        g.setColor(GRID);
        g.drawRect(x0, y, plotWidth, priceHeight);
        g.drawRect(x0, volumeTop, plotWidth, volumeHeight);
        if (n == 0) {
            return;
        }

        int first = n - (plotWidth - 1) / DAY_WIDTH;
        if (first < 0) {
            first = 0;
        }
        long range = ds.maxPrice - ds.minPrice;
        if (range <= 0) {
            range = 1;
        }

        g.setColor(TEXT);
        g.drawString(top, x0 - 1, y, Graphics.TOP | Graphics.RIGHT);
        g.drawString(bottom, x0 - 1, y + priceHeight, Graphics.BOTTOM | Graphics.RIGHT);
        g.drawString(String.valueOf(ds.dates[first]), x0 + 1, y + priceHeight, Graphics.TOP | Graphics.LEFT);
        if (n - 1 > first) {
            g.drawString(String.valueOf(ds.dates[n - 1]), x0 + plotWidth, y + priceHeight, Graphics.TOP | Graphics.RIGHT);
        }
        g.drawString(TextUtil.formatNumber(ds.maxVolume), x0 + 2, volumeTop + 1, Graphics.TOP | Graphics.LEFT);

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(x0, y, plotWidth + 1, h);

        int inner = priceHeight - 2;
        int volumeBottom = volumeTop + volumeHeight;
        for (int i = first; i < n; i++) {
            int bx = x0 + 2 + (i - first) * DAY_WIDTH;
            int highY = y + 1 + (int) ((long) (ds.maxPrice - ds.highs[i]) * inner / range);
            int lowY = y + 1 + (int) ((long) (ds.maxPrice - ds.lows[i]) * inner / range);
            int openY = y + 1 + (int) ((long) (ds.maxPrice - ds.opens[i]) * inner / range);
            int closeY = y + 1 + (int) ((long) (ds.maxPrice - ds.closes[i]) * inner / range);

            g.setColor(ds.closes[i] >= ds.opens[i] ? RISING : FALLING);
            g.drawLine(bx + 1, highY, bx + 1, lowY);
            g.fillRect(bx, Math.min(openY, closeY), 3, Math.abs(closeY - openY) + 1);

            if (ds.maxVolume > 0) {
                int vh = (int) ((long) ds.volumes[i] * volumeHeight / ds.maxVolume);
                g.fillRect(bx, volumeBottom - vh, 3, vh);
            }
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
