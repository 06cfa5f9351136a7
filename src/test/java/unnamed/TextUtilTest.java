/*
 * Unit tests pin TextUtil's string and byte helpers to exact expected outputs: splitting with and
 * without bracket nesting, replacement, URL encoding, relative-path cutting, unpacking data that
 * starts with "slh!", and four-byte length framing. The tests share no state.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TextUtilTest {

    @Test
    public void splitKeepsInteriorEmptyAndDropsTrailingEmpty() {
        assertArrayEquals(new String[] {"fw(a)", "bk()"}, TextUtil.split("|", "fw(a)|bk()"));
        assertArrayEquals(new String[] {"h", "80", "", "n"}, TextUtil.split(":", "h:80::n"));
        assertArrayEquals(new String[] {"a", "b"}, TextUtil.split(",", "a,b,"));
        assertNull(TextUtil.split(",", null));
    }

    @Test
    public void splitBetweenSkipsNestedDelimitersAndTrims() {
        assertArrayEquals(new String[] {"退出?", "exitapp()", "fw(a,b)"},
                TextUtil.splitBetween(",", "(", ")", "退出?, exitapp(), fw(a,b)"));
    }

    @Test
    public void replaceEveryOccurrence() {
        assertEquals("x=1&y=1", TextUtil.replace("x=id&y=id", "id", "1"));
        // A null replacement deletes each match rather than inserting text.
        assertEquals("x=&y=", TextUtil.replace("x=id&y=id", "id", null));
    }

    @Test
    public void urlEncodeCjkAsUtf8Bytes() {
        // Each CJK character becomes three percent-escaped UTF-8 bytes and a space becomes %20,
        // while '-' stays literal and '+' and '=' are escaped.
        assertEquals("%E4%B8%AD%E6%96%87%20a-1%2B%3D", TextUtil.urlEncode("中文 a-1+=", "UTF-8"));
    }

    @Test
    public void parentPathResolvesAsBrowserDoes() {
        // the expression of Browser.resolveUrl for "../"
        String base = "http://h/a/b/c.hsml";
        String[] rel = {"../x", "../../x"};
        String[] want = {"http://h/a/x", "http://h/x"};
        for (int i = 0; i < rel.length; i++) {
            int cut = TextUtil.indexOfChar(base, '/', TextUtil.countOccurrences(rel[i], "../") + 1);
            assertEquals(want[i], base.substring(0, cut) + rel[i].substring(rel[i].lastIndexOf('/')));
        }
    }

    @Test
    public void unzipDecodesLiteralsAndReferences() throws Exception {
        // flags 0x17 (LSB first): literal a, b, c, then a reference to window 4078 (0xFEE) of
        // length 6 (0xF3: high index nibble F, length - 3), then literal X
        byte[] data = {'s', 'l', 'h', '!', 0x17, 'a', 'b', 'c', (byte) 0xEE, (byte) 0xF3, 'X'};
        assertEquals("abcabcabcX", new String(TextUtil.unzip(data), "ISO-8859-1"));
    }

    @Test
    public void lengthFramingIsFourBytesBigEndian() {
        // 300 is 1 * 256 + 44, so the two high bytes are zero.
        assertArrayEquals(new byte[] {0, 0, 1, 44}, TextUtil.encodeLength(300, true));
        assertEquals(0x01020304, TextUtil.readLength(new byte[] {1, 2, 3, 4}, true));
        // A value above 65535 checks that all four bytes survive the round trip.
        assertEquals(70000, TextUtil.readLength(TextUtil.encodeLength(70000, true), true));
    }
}
