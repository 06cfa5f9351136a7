package unnamed;

/**
 * Daily K-line data, the body of an x-kl_hsml response. Layout, all ints 32-bit BIG-ENDIAN:
 * int count, then count records of 6 ints each: date (yyyymmdd), open, high, low, close (prices in
 * 1/100 of the currency unit) and volume (in lots). For example one day is 24 bytes:
 * 20240105, 1000, 1050, 990, 1020, 3200.
 */
public final class KLineDataSource {
    int[] dates;
    int[] opens;
    int[] highs;
    int[] lows;
    int[] closes;
    int[] volumes;

    private int size;

    // Filled by recalculate, over all days
    int maxPrice;
    int minPrice;
    int maxVolume;

    /**
     * The records are kept only when all of them were read, so a short buffer throws and leaves
     * the previous data in place.
     */
    public final void load(byte[] data) {
        int n = TextUtil.readInt(data, 0);
        int[] d = new int[n];
        int[] o = new int[n];
        int[] h = new int[n];
        int[] l = new int[n];
        int[] c = new int[n];
        int[] v = new int[n];
        int pos = 4;
        for (int i = 0; i < n; i++) {
            d[i] = TextUtil.readInt(data, pos);
            o[i] = TextUtil.readInt(data, pos + 4);
            h[i] = TextUtil.readInt(data, pos + 8);
            l[i] = TextUtil.readInt(data, pos + 12);
            c[i] = TextUtil.readInt(data, pos + 16);
            v[i] = TextUtil.readInt(data, pos + 20);
            pos += 24;
        }

        this.dates = d;
        this.opens = o;
        this.highs = h;
        this.lows = l;
        this.closes = c;
        this.volumes = v;
        this.size = n;
    }

    public final int count() {
        return this.size;
    }

    /**
     * Highest high, lowest low and largest volume over all days.
     */
    public final void recalculate() {
        if (this.size == 0) {
            return;
        }

        this.maxPrice = this.highs[0];
        this.minPrice = this.lows[0];
        this.maxVolume = this.volumes[0];
        for (int i = 1; i < this.size; i++) {
            if (this.highs[i] > this.maxPrice) {
                this.maxPrice = this.highs[i];
            }
            if (this.lows[i] < this.minPrice) {
                this.minPrice = this.lows[i];
            }
            if (this.volumes[i] > this.maxVolume) {
                this.maxVolume = this.volumes[i];
            }
        }
    }
}
