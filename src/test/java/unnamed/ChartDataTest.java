/*
 * Feeds hand-built big-endian byte records to the two chart parsers and checks the arrays and
 * extremes they derive. The time-share case writes a header, zero padding and three price/volume
 * pairs, then parses them against a last close passed as text. The K-line case writes a day count
 * followed by six ints per day, loads it, and calls recalculate before reading the results.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

public class ChartDataTest {
   /** Plain kind, type 0: header, 156-byte fixed part, then price/cumulative volume pairs. */
   @Test
   public void timeShareRecord() throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeShort(0);             // flags: not the fixed layout
      out.write(new byte[6]);
      out.writeShort(0);             // kind: plain
      out.write("600000".getBytes("US-ASCII"));
      out.writeShort(3);             // count
      out.writeShort(1);             // interval
      // Zero padding of 136 bytes, which fills the rest of the fixed part before the first pair.
      out.write(new byte[24 + 24 + 56 + 32]);
      // The middle price of zero is expected back as 1000, the price before it.
      int[] prices = {1000, 0, 1020};
      int[] volumes = {100, 300, 0};
      for (int i = 0; i < 3; i++) {
         out.writeInt(prices[i]);
         out.writeInt(volumes[i]);
      }

      TimetableRecord r = new TimetableRecord();
      r.parse(bytes.toByteArray(), (short) 0, "990");
      assertEquals(990, r.lastClose);
      assertArrayEquals(new short[] {570, 690, 780, 900}, r.ranges);
      // The expected total is the sum of the two ranges' spans: (690 - 570) + (900 - 780) = 240.
      assertEquals(240, r.total);
      assertEquals(3, r.count);
      assertArrayEquals(new long[] {1000, 1000, 1020}, r.prices);
      assertArrayEquals(new long[] {100, 200, 200}, r.volumes);
      assertEquals(200, r.maxVolume);
      // volume-weighted: (100*1000 + 200*1000 + 200*1020) / 500
      assertArrayEquals(new long[] {1000, 1000, 1008}, r.averages);
   }

   @Test
   public void kLineDays() throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // Each row holds date, open, high, low, close and volume, written in that order as six ints.
      int[][] days = {{20240104, 1000, 1050, 990, 1020, 3200}, {20240105, 1020, 1030, 960, 970, 4100}};
      out.writeInt(days.length);
      for (int i = 0; i < days.length; i++) {
         for (int j = 0; j < 6; j++) {
            out.writeInt(days[i][j]);
         }
      }

      KLineDataSource ds = new KLineDataSource();
      ds.load(bytes.toByteArray());
      ds.recalculate();
      assertEquals(2, ds.count());
      assertArrayEquals(new int[] {20240104, 20240105}, ds.dates);
      assertArrayEquals(new int[] {1000, 1020}, ds.opens);
      assertArrayEquals(new int[] {1020, 970}, ds.closes);
      // maxPrice is the highest high (1050, not a close), and minPrice is the lowest low (960).
      assertEquals(1050, ds.maxPrice);
      assertEquals(960, ds.minPrice);
      assertEquals(4100, ds.maxVolume);
   }
}
