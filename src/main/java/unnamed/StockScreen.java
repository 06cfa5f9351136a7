package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Time-share chart of one TimetableRecord. The upper part draws the price line (prices) and the
 * average line (averages; the fixed layout has none) over the sessions in ranges, laid end to end
 * across total minutes, with the reference line at lastClose in the middle and the
 * price scale at the left. Entry i sits at minute i * interval (an interval of 0 counts as 1).
 * The lower part draws one volume bar per entry (volumes) scaled to maxVolume, with the record's
 * label (maxVolume) and halfLabel. Prices are in 1/100 of the currency unit.
 */
public final class StockScreen extends Component {
    public static boolean enabled = true;

    private static final int BACKGROUND = 0x000000;
    private static final int GRID = 0x804040;
    private static final int TEXT = 0xC0C0C0;
    private static final int PRICE = 0xFFFFFF;
    private static final int AVERAGE = 0xFFFF00;
    private static final int UP = 0xFF3030;
    private static final int DOWN = 0x00C000;
    private static final int VOLUME = 0x00C0C0;

    private TimetableRecord record;
    private int chartWidth;
    private int chartHeight;

    public StockScreen(int width, int height, TimetableRecord record) {
        super(Theme.transparentStyle);
        this.chartWidth = width;
        this.chartHeight = height;
        this.record = record;
    }

    public final TimetableRecord getRecord() {
        return this.record;
    }

    protected final void layoutContent(int maxWidth, int widthLimit) {
        // Like RectangleShape, the width is clamped to the second argument.
        this.innerWidth = this.chartWidth > widthLimit ? widthLimit : this.chartWidth;
        this.innerHeight = this.chartHeight;
    }

    protected final void paintContent(int x, int y, int left, int right, Graphics g) {
        TimetableRecord r = this.record;
        Font font = Theme.smallFont;
        int fh = font.getHeight();
        int w = this.innerWidth;
        int h = this.innerHeight;

        g.setColor(BACKGROUND);
        g.fillRect(x, y, w, h);
        g.setFont(font);

        // A record that parse left half filled may have fewer entries than count.
        int n = r.prices == null ? 0 : Math.min(r.count, r.prices.length);
        long ref = r.lastClose;
        if (ref <= 0 && n > 0) {
            ref = r.prices[0];
        }

        // The scale is symmetric around the reference price.
        long span = 0;
        for (int i = 0; i < n; i++) {
            span = Math.max(span, Math.abs(r.prices[i] - ref));
            if (r.averages != null && i < r.averages.length) {
                span = Math.max(span, Math.abs(r.averages[i] - ref));
            }
        }
        if (span == 0) {
            span = 1;
        }

        String top = formatPrice(ref + span);
        String bottom = formatPrice(ref - span);
        int labelWidth = Math.max(font.stringWidth(top), font.stringWidth(bottom)) + 2;
        int x0 = x + labelWidth;
        int plotWidth = w - labelWidth - 1;
        int priceHeight = (h - fh) * 2 / 3;
        int volumeTop = y + priceHeight + fh;
        int volumeHeight = h - priceHeight - fh - 1;
        if (plotWidth <= 0 || priceHeight <= 0 || volumeHeight <= 0) {
            return;
        }

        int midY = y + priceHeight / 2;
        int half = priceHeight / 2;
        int step = r.interval > 0 ? r.interval : 1;
        int minutes = r.total > 0 ? r.total : n * step;

        g.setColor(GRID);
        g.drawRect(x0, y, plotWidth, priceHeight);
        g.drawRect(x0, volumeTop, plotWidth, volumeHeight);

        // Session boundaries and their times
        int pairs = r.ranges == null ? 0 : r.ranges.length / 2;
        int elapsed = 0;
        for (int k = 0; k < pairs; k++) {
            int sx = minutes > 0 ? x0 + elapsed * plotWidth / minutes : x0;
            if (k > 0) {
                g.setColor(GRID);
                g.setStrokeStyle(Graphics.DOTTED);
                g.drawLine(sx, y, sx, y + priceHeight);
                g.drawLine(sx, volumeTop, sx, volumeTop + volumeHeight);
                g.setStrokeStyle(Graphics.SOLID);
            }
            g.setColor(TEXT);
            g.drawString(formatTime(r.ranges[k << 1]), sx, y + priceHeight, Graphics.TOP | (k == 0 ? Graphics.LEFT : Graphics.HCENTER));
            elapsed += r.ranges[(k << 1) + 1] - r.ranges[k << 1];
        }
        if (pairs > 0) {
            g.drawString(formatTime(r.ranges[(pairs << 1) - 1]), x0 + plotWidth, y + priceHeight, Graphics.TOP | Graphics.RIGHT);
        }

        // Reference line and price scale
        g.setColor(TEXT);
        g.setStrokeStyle(Graphics.DOTTED);
        g.drawLine(x0, midY, x0 + plotWidth, midY);
        g.setStrokeStyle(Graphics.SOLID);
        if (n > 0) {
            g.setColor(UP);
            g.drawString(top, x0 - 1, y, Graphics.TOP | Graphics.RIGHT);
            g.setColor(TEXT);
            g.drawString(formatPrice(ref), x0 - 1, midY - fh / 2, Graphics.TOP | Graphics.RIGHT);
            g.setColor(DOWN);
            g.drawString(bottom, x0 - 1, y + priceHeight, Graphics.BOTTOM | Graphics.RIGHT);
        }

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(x0, y, plotWidth + 1, h);

        // Volume bars
        int bars = r.volumes == null ? 0 : Math.min(n, r.volumes.length);
        g.setColor(VOLUME);
        for (int i = 0; r.maxVolume > 0 && i < bars; i++) {
            int bx = x0 + (int) ((long) i * step * plotWidth / minutes);
            int bh = (int) (r.volumes[i] * volumeHeight / r.maxVolume);
            if (bh > 0) {
                g.drawLine(bx, volumeTop + volumeHeight, bx, volumeTop + volumeHeight - bh);
            }
        }

        // Average line, then the price line over it
        int averageCount = r.averages == null ? 0 : Math.min(n, r.averages.length);
        g.setColor(AVERAGE);
        this.drawSeries(r.averages, averageCount, x0, plotWidth, minutes, step, ref, span, midY, half, g);
        g.setColor(PRICE);
        this.drawSeries(r.prices, n, x0, plotWidth, minutes, step, ref, span, midY, half, g);

        g.setClip(clipX, clipY, clipWidth, clipHeight);

        g.setColor(TEXT);
        g.drawString(r.label, x0 + 2, volumeTop + 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(r.halfLabel, x0 + 2, volumeTop + volumeHeight / 2, Graphics.TOP | Graphics.LEFT);
    }

    private void drawSeries(long[] values, int n, int x0, int plotWidth, int minutes, int step, long ref, long span, int midY, int half, Graphics g) {
        int lastX = 0;
        int lastY = 0;
        for (int i = 0; i < n; i++) {
            int px = x0 + (int) ((long) i * step * plotWidth / minutes);
            int py = midY - (int) ((values[i] - ref) * half / span);
            if (i == 0) {
                lastX = px;
                lastY = py;
            }
            g.drawLine(lastX, lastY, px, py);
            lastX = px;
            lastY = py;
        }
    }

    /**
     * 1/100 units as a decimal, e.g. 1234 gives "12.34" and -5 gives "-0.05".
     */
    static String formatPrice(long value) {
        StringBuffer buffer = new StringBuffer();
        if (value < 0) {
            buffer.append('-');
            value = -value;
        }
        buffer.append(value / 100).append('.');
        if (value % 100 < 10) {
            buffer.append('0');
        }
        return buffer.append(value % 100).toString();
    }

    // Minutes from midnight as HH:MM, e.g. 570 gives "09:30"
    private static String formatTime(int minutes) {
        StringBuffer buffer = new StringBuffer();
        if (minutes / 60 < 10) {
            buffer.append('0');
        }
        buffer.append(minutes / 60).append(':');
        if (minutes % 60 < 10) {
            buffer.append('0');
        }
        return buffer.append(minutes % 60).toString();
    }
}
