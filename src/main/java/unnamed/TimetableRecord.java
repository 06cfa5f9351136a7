/*
 * Decodes one binary record into header values and per-entry series of prices, cumulative and
 * per-step volumes, rates and volume-weighted averages, tracking their largest and smallest
 * values. parse reads a 16-byte prefix, then picks a layout from the flag bits, the kind's high
 * nibble and the caller's type; readTimeBlock and readHeaderBlock decode shared blocks, while
 * fillDefaults and updateStats fill zero prices and track extremes for each entry. Arrays are
 * reused across calls when their length already matches count, so one instance can parse record
 * after record. updateLabels turns the largest volume into two display labels.
 */
package unnamed;

public final class TimetableRecord {
  /**
   * Filled by readHeaderBlock: five shorts and three 4-byte values.
   */
  private short[] headerShorts = new short[5];
  private long[] headerLongs = new long[3];
  /**
   * Six characters, one per byte, from bytes 10 to 15 of every record.
   */
  private char[] codeChars;
  /**
   * Largest and smallest entry price of the last parse; updateStats resets both from entry 0.
   */
  private long maxPrice; // max price
  private long minPrice;

  String title = "";
  String subtitle = "";
  String footer = "";
  String header = "";
  String caption = "";
  String label = "";
  String halfLabel = "";

  /**
   * Read by readTimeBlock or the premium and special layouts; fillDefaults uses it when an entry
   * and its predecessor both have price 0.
   */
  long basePrice;
  long offsetB;
  long offsetC;
  long limit;
  long offsetD;
  long offsetE;
  long valueM;
  long sumN;
  long timeW;
  long baseX;
  long auxY;
  /**
   * Sum of the range pair lengths; 240 for the fixed ranges.
   */
  int total;
  long totalL;
  /**
   * Extremes of rates in the valid layout; both start at 0, so maxRate is never negative and
   * minRate never positive.
   */
  long maxRate; // max rate
  long minRate;
  long maxVolume;

  /**
   * Entry count read from the record; every per-entry array is sized to it.
   */
  short count;
  /**
   * Caller-supplied price, replaced by baseX when not positive in the premium and special layouts;
   * the last fallback for a zero price.
   */
  int lastClose;
  short interval;

  /**
   * High nibble 0x4 marks a premium kind and 0x2 a special one; the low nibble feeds isPlainKind
   * and variantCode.
   */
  short kind;
  private short flags;

  /**
   * Per-entry series of length count; rates and the three code arrays exist only for valid
   * records, averages only for the others.
   */
  long[] prices;
  private long[] cumulativeVolumes; // Cumulative calculation list
  short[] rates;
  long[] volumes;
  long[] averages;
  short[] ranges;

  private short[] secondaryCodes;
  private short[] tertiaryCodes;
  private short[] quaternaryCodes;

  /**
   * 数组内的字节清空(设置为零)
   */
  private static void clearShorts(short[] shorts) {
    // Needed because parse nulls rates and the code arrays for non-valid records and averages for
    // valid ones, and every array is null before the first parse.
    if (shorts == null) {
      return;
    }
    int i = 0;
    for (int c = shorts.length; i < c; i++) {
      shorts[i] = 0;
    }
  }

  /**
   * 长整型数组内的字节清空(设置为零)
   */
  private static void clearLongs(long[] longs) {
    if (longs == null) {
      return;
    }
    int i = 0;
    for (int c = longs.length; i < c; i++) {
      longs[i] = 0;
    }
  }

  public final boolean isValid() {
    // All four bits 0x400, 0x200, 0x100 and 0x002 must be set: 0x702 and 0x7FF qualify, 0x700 does
    // not.
    return (flags & 0x702) == 0x702;
  }

  public final boolean isPremiumKind() {
    return (kind & 0xf000) == 0x4000;
  }

  public final boolean isSpecialKind() {
    return (kind & 0xf000) == 0x2000;
  }

  // Mode internal type
  public final boolean isPlainKind() {
    // True only for a kind that is neither premium nor special and whose low nibble is 0, e.g.
    // 0x1100 but not 0x1102.
    if (isPremiumKind()) {
      return false;
    }
    if (isSpecialKind()) {
      return false;
    }
    if ((kind & 0xf) == 0) {
      return true;
    }
    return false;
  }

  // Mode sub-type
  public final int variantCode() {
    // The low-nibble test comes first and wins even for premium kinds, so 0x4504 gives 3; among
    // other premium kinds 0x4501 gives 1, 0x4205 gives 2 and the rest 0, and every remaining kind
    // gives 2.
    if ((kind & 0xf) == 4 || (kind & 0xf) == 10
        || (kind & 0xf) == 8 || (kind & 0xf) == 9
        || (kind & 0xf) == 15 || kind == 0x1102
        || kind == 0x1203) {
      return 3;
    }
    if ((kind & 0xf000) == 16384) {
      return kind == 17665 ? 1 : kind == 16901 ? 2 : 0;
    }
    return 2;
  }

  public final void parse(byte[] rawData, short type, String lastClosePrice) {
    // Zeroes every existing array first, so if decoding stops early on a short rawData the arrays
    // hold zeros rather than the previous record's values.
    clearLongs(volumes);
    clearLongs(prices);
    clearLongs(cumulativeVolumes);
    clearShorts(rates);
    clearShorts(secondaryCodes);
    clearShorts(tertiaryCodes);
    clearShorts(quaternaryCodes);
    clearLongs(averages);
    clearShorts(ranges);
    try {
      // A non-numeric price gives 0, which later fallbacks treat as unset.
      lastClose = Integer.parseInt(lastClosePrice);
    } catch (NumberFormatException e) {
      lastClose = 0;
    }

    int pos = 0;
    // Fixed 16-byte prefix: flags at 0, kind at 8, six code bytes at 10 to 15; bytes 2 to 7 are
    // skipped.
    flags = TextUtil.readShort(rawData, pos);
    pos += 2 + 2 + 4;
    kind = TextUtil.readShort(rawData, pos);
    pos += 2;
    if (codeChars == null) {
      codeChars = new char[6];
    }

    int index;
    for (index = 0; index < 6; ++index) {
      codeChars[index] = (char) rawData[pos];
      ++pos;
    }

    int i;
    // Valid layout: time block of 24 bytes, header block of 56, count and interval, then 16 bytes
    // per entry holding price, cumulative volume, rate and three code shorts.
    if (isValid()) {
      averages = null;
      pos = this.readTimeBlock(rawData, pos);
      pos = this.readHeaderBlock(rawData, pos);
      // Fixed start/end pairs: (690-570)+(900-780) = 240, the same sum the other branch computes
      // from record ranges.
      ranges = new short[]{570, 690, 780, 900};
      total = 240;
      count = TextUtil.readShort(rawData, pos);
      pos += 2;
      interval = TextUtil.readShort(rawData, pos);
      pos += 2;
      // Reallocated only when the length differs from count, so repeated parses of equal-sized
      // records reuse the arrays.
      if ((prices == null || prices.length != count) &&
          (prices == null || prices.length != count)) {
        prices = new long[count];
      }

      if ((cumulativeVolumes == null || cumulativeVolumes.length != count) &&
          (cumulativeVolumes == null || cumulativeVolumes.length != count)) {
        cumulativeVolumes = new long[count];
      }

      if ((rates == null || rates.length != count) &&
          (rates == null || rates.length != count)) {
        rates = new short[count];
      }

      if ((secondaryCodes == null || secondaryCodes.length != count) &&
          (secondaryCodes == null || secondaryCodes.length != count)) {
        secondaryCodes = new short[count];
      }

      if ((tertiaryCodes == null || tertiaryCodes.length != count) &&
          (tertiaryCodes == null || tertiaryCodes.length != count)) {
        tertiaryCodes = new short[count];
      }

      if ((quaternaryCodes == null || quaternaryCodes.length != count) &&
          (quaternaryCodes == null || quaternaryCodes.length != count)) {
        quaternaryCodes = new short[count];
      }

      if ((volumes == null || volumes.length != count) &&
          (volumes == null || volumes.length != count)) {
        volumes = new long[count];
      }

      maxRate = minRate = 0L;
      i = 0;
      for (int c = count; i < c; i++) {
        prices[i] = TextUtil.readInt(rawData, pos);
        pos += 4;
        // This runs before updateStats so the statistics see the filled-in price, not a zero.
        fillDefaults(i);
        cumulativeVolumes[i] = TextUtil.readInt(rawData, pos);
        pos += 4;
        rates[i] = TextUtil.readShort(rawData, pos);
        pos += 2;
        // A zero rate repeats the previous entry's rate; at entry 0 it stays 0.
        if (rates[i] == 0) {
          if (i == 0) {
            rates[i] = 0;
          } else {
            rates[i] = rates[i - 1];
          }
        }

        if (rates[i] > maxRate) {
          maxRate = rates[i];
        }

        if (rates[i] < minRate) {
          minRate = rates[i];
        }

        secondaryCodes[i] = TextUtil.readShort(rawData, pos);
        pos += 2;
        tertiaryCodes[i] = TextUtil.readShort(rawData, pos);
        pos += 2;
        quaternaryCodes[i] = TextUtil.readShort(rawData, pos);
        pos += 2;
        this.updateStats(i);
      }

    } else {
      // Non-valid records carry no rates or codes, so those arrays are dropped.
      rates = null;
      secondaryCodes = null;
      tertiaryCodes = null;
      quaternaryCodes = null;
      if (isPremiumKind() || isSpecialKind()) {
        // Premium and special kinds carry their own ranges, a count then start/end shorts; total
        // adds each end minus start, e.g. pairs (570,690) and (780,900) give 240.
        int rangeCount = TextUtil.readShort(rawData, pos);
        pos += 2;
        total = 0;
        ranges = new short[rangeCount << 1];

        for (i = 0; i < rangeCount; ++i) {
          ranges[i << 1] = TextUtil.readShort(rawData, pos);
          pos += 2;
          ranges[(i << 1) + 1] = TextUtil.readShort(rawData, pos);
          pos += 2;
          total = total + (ranges[(i << 1) + 1] - ranges[i << 1]);
        }
      } else {
        ranges = new short[]{570, 690, 780, 900};
        total = 240;
      }

      count = TextUtil.readShort(rawData, pos);
      pos += 2;
      interval = TextUtil.readShort(rawData, pos);
      pos += 2;
      // After count and interval, 24 bytes are skipped before the layout block.
      pos += 2 + 2;
      pos += 4 + 4 + 4 + 4 + 4;
      // && binds tighter than ||, so a special kind always takes this branch and any other kind
      // only when type's low nibble is neither 0 nor 14; each of the four layouts spans 112 bytes,
      // so entries always start 112 bytes after this point.
      if ((type & 0x0f) != 0 && (type & 0x0f) != 14 || isSpecialKind()) {
        // each layout reads from its own cursor; the block is skipped as a whole afterwards
        if (isPremiumKind()) {
          // Offsets from pos: basePrice 0, offsetB 4, offsetC 8, limit 12, offsetD 16, timeW 20,
          // valueM 28, sumN 36, baseX 40, auxY 72; readTimeBlock's fallbacks do not run here, so a
          // zero basePrice stays zero.
          int fieldPos = pos;
          basePrice = TextUtil.readInt(rawData, fieldPos);
          fieldPos += 4;
          offsetB = TextUtil.readInt(rawData, fieldPos);
          fieldPos += 4;
          offsetC = TextUtil.readInt(rawData, fieldPos);
          fieldPos += 4;
          limit = TextUtil.readInt(rawData, fieldPos);
          fieldPos += 4;
          offsetD = TextUtil.readInt(rawData, fieldPos);
          fieldPos += 4;
          timeW = TextUtil.readInt(rawData, fieldPos);
          fieldPos += 4 + 4;
          valueM = TextUtil.readInt(rawData, fieldPos);
          fieldPos += 4 + 4;
          sumN = TextUtil.readInt(rawData, fieldPos);
          fieldPos += 4;
          baseX = TextUtil.readInt(rawData, fieldPos);
          fieldPos += 4 + 4 + 4 + 4 + 4 + 4 + 4 + 4;
          auxY = TextUtil.readInt(rawData, fieldPos);
          fieldPos = fieldPos + (4 + 4 + 4 + 4 + 4 + 4);
          // Set before the entry loop so fillDefaults can fall back to baseX.
          if (lastClose <= 0) {
            lastClose = (int) baseX;
          }

          pos += 112;
        } else if (isSpecialKind()) {
          int fieldPos = pos;
          // Five readSpecialInt values at offsets 0 to 16, offsetE read with plain readInt at 20
          // after its four bytes are printed to standard output, totalL at 80 and baseX at 40.
          basePrice = TextUtil.readSpecialInt(rawData, fieldPos);
          fieldPos += 4;
          offsetB = TextUtil.readSpecialInt(rawData, fieldPos);
          fieldPos += 4;
          offsetC = TextUtil.readSpecialInt(rawData, fieldPos);
          fieldPos += 4;
          limit = TextUtil.readSpecialInt(rawData, fieldPos);
          fieldPos += 4;
          offsetD = TextUtil.readSpecialInt(rawData, fieldPos);
          fieldPos += 4;
          System.out.println(new StringBuffer().append(rawData[fieldPos]).append(", ").append(rawData[fieldPos + 1]).append(", ").append(rawData[fieldPos + 2]).append(", ").append(rawData[fieldPos + 3]).append(", ").toString());
          offsetE = TextUtil.readInt(rawData, fieldPos);
          fieldPos += 4 + 4 + 4 + 4 + 4 + 4 + 4 + 4;
          fieldPos += 4 * 7;
          totalL = TextUtil.readSpecialInt(rawData, fieldPos);
          fieldPos += 4;
          baseX = TextUtil.readSpecialInt(rawData, pos + 40);
          if (lastClose <= 0) {
            lastClose = (int) baseX;
          }

          pos += 112;
        } else {
          // Time block of 24 bytes, then valueM, sumN and totalL at offsets 4, 44 and 80 of the
          // next 88 bytes: 112 in all.
          pos = this.readTimeBlock(rawData, pos);
          int fieldPos = pos;
          fieldPos += 4;
          valueM = TextUtil.readInt(rawData, fieldPos);
          fieldPos += 4 + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 4;
          sumN = TextUtil.readInt(rawData, fieldPos);
          fieldPos += 4 + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 4;
          totalL = TextUtil.readInt(rawData, fieldPos);
          fieldPos += 4 + 4;
          pos += 88;
        }
      } else {
        // Time block 24 + header block 56 + 32 skipped bytes = 112.
        pos = this.readTimeBlock(rawData, pos);
        pos = this.readHeaderBlock(rawData, pos);
        pos += 32;
      }

      // No rate or code fields in this layout, so each entry takes 8 bytes.
      if (prices == null || prices.length != count) {
        prices = new long[count];
      }

      if (cumulativeVolumes == null || cumulativeVolumes.length != count) {
        cumulativeVolumes = new long[count];
      }

      if (averages == null || averages.length != count) {
        averages = new long[count];
      }

      if (volumes == null || volumes.length != count) {
        volumes = new long[count];
      }

      // Both sums run over all entries so far, so each average covers every entry up to and
      // including its own.
      long weightedSum = 0L;
      long volumeSum = 0L;

      for (index = 0; index < count; ++index) {
        prices[index] = TextUtil.readInt(rawData, pos);
        pos += 4;
        cumulativeVolumes[index] = TextUtil.readInt(rawData, pos);
        pos += 4;
        // fillDefaults runs before updateStats and the average, so both use the filled-in price.
        this.fillDefaults(index);
        this.updateStats(index);
        volumeSum += volumes[index];
        weightedSum += volumes[index] * prices[index];
        // Running average of prices weighted by volume: volumes 10, 30 with prices 100, 200 give
        // (1000+6000)/40 = 175. A zero sum or zero result falls back to the current price.
        if (volumeSum == 0L) {
          averages[index] = prices[index];
        } else {
          averages[index] = weightedSum / volumeSum;
          if (averages[index] == 0L) {
            averages[index] = prices[index];
          }
        }
      }

    }
  }

  /**
   * A volume is the difference from the previous cumulative value; a zero cumulative repeats the
   * previous cumulative value and volume.
   */
  private void updateStats(int i) {
    // record max and min  of prices
    if (maxPrice < prices[i]) {
      maxPrice = prices[i];
    }

    // Zero prices are ignored for the minimum.
    if (prices[i] > 0L & minPrice > prices[i]) {
      minPrice = prices[i];
    }

    // Entry 0 resets both price extremes and maxVolume, dropping whatever the comparisons above or
    // an earlier parse left; with count 0 the loop never runs and the old values stay.
    if (i == 0) {
      maxPrice = prices[i];
      minPrice = prices[i];
      volumes[i] = cumulativeVolumes[i];
      maxVolume = cumulativeVolumes[i];
    } else {
      // E.g. cumulative values 100, 150, 0 give volumes 100, 50, 50, and the third cumulative
      // value becomes 150.
      volumes[i] = cumulativeVolumes[i] - cumulativeVolumes[i - 1];
      if (cumulativeVolumes[i] == 0L) {
        cumulativeVolumes[i] = cumulativeVolumes[i - 1];
        volumes[i] = volumes[i - 1];
      }

      if (maxVolume < volumes[i]) {
        maxVolume = volumes[i];
      }

    }
  }

  private void fillDefaults(int i) {
    // use last or default option
    if (prices[i] == 0 && i > 0) {
      prices[i] = prices[i - 1];
    }

    if (prices[i] == 0) {
      prices[i] = basePrice;
    }

    if (prices[i] == 0) {
      prices[i] = lastClose;
    }

  }

  // skips 24 bytes, then reads the short and long header tables
  private int readHeaderBlock(byte[] rawData, int pos) {
    // 24 skipped bytes, five shorts, 6 more skipped bytes, three 4-byte values and totalL: 56
    // bytes in all.
    pos += 2;
    pos += 2 + 4 + 4 + 4;
    pos += 2 + 2 + 2 + 2;
    for (int i = 0; i < 5; i++) {
      headerShorts[i] = TextUtil.readShort(rawData, pos);
      pos += 2;
    }

    pos += 2 + 4;
    for (int i = 0; i < 3; i++) {
      headerLongs[i] = TextUtil.readInt(rawData, pos);
      pos += 4;
    }

    totalL = TextUtil.readInt(rawData, pos);
    pos += 4;
    return pos;
  }

  // read generic fixed header block: 24 bytes
  private int readTimeBlock(byte[] rawData, int pos) {
    // Six 4-byte values, 24 bytes; the fallbacks below read lastClose, so parse sets it before any
    // block is read.
    basePrice = TextUtil.readInt(rawData, pos);
    pos += 4;
    offsetB = TextUtil.readInt(rawData, pos);
    pos += 4;
    offsetC = TextUtil.readInt(rawData, pos);
    pos += 4;
    limit = TextUtil.readInt(rawData, pos);
    pos += 4;
    offsetD = TextUtil.readInt(rawData, pos);
    pos += 4;
    offsetE = TextUtil.readInt(rawData, pos);
    pos += 4;
    // limit is filled before basePrice, so a record with both zero gets lastClose in both.
    if (limit == 0) {
      limit = lastClose;
    }

    if (basePrice == 0) {
      basePrice = limit;
    }

    return pos;
  }

  public final void updateLabels() {
    long baseLabel = maxVolume;
    label = TextUtil.formatNumber(baseLabel);
    // Integer division: a maxVolume of 7 labels the half mark as 3.
    halfLabel = TextUtil.formatNumber(baseLabel / 2L);
  }
}
