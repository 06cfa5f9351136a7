package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * String, stream, number and font helpers. Every multi-byte value is read and written big-endian
 * (network order); the boolean of readLength/encodeLength picks it (true, what every caller
 * passes) or little-endian (false).
 */
public final class TextUtil {
    private static final Random random = new Random();

    /**
     * Splits s at every occurrence of the literal delim. Empty tokens between delimiters are kept
     * ("a:b::c" gives 4), an empty token after the last delimiter is dropped ("a,b," gives 2).
     * A null s gives null.
     */
    public static String[] split(String delim, String s) {
        if (s == null) {
            return null;
        }
        Vector tokens = new Vector();
        int start = 0;
        int end;
        while ((end = s.indexOf(delim, start)) >= 0) {
            tokens.addElement(s.substring(start, end));
            start = end + delim.length();
        }
        if (start < s.length()) {
            tokens.addElement(s.substring(start));
        }
        String[] result = new String[tokens.size()];
        tokens.copyInto(result);
        return result;
    }

    /**
     * Like split, but a delim inside open..close (nested) does not split, and each piece is
     * trimmed: "msg, fw(a,b)" gives "msg" and "fw(a,b)".
     */
    public static String[] splitBetween(String delim, String open, String close, String s) {
        if (s == null) {
            return null;
        }
        Vector tokens = new Vector();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.startsWith(open, i)) {
                depth++;
            } else if (s.startsWith(close, i) && depth > 0) {
                depth--;
            } else if (depth == 0 && s.startsWith(delim, i)) {
                tokens.addElement(s.substring(start, i).trim());
                start = i + delim.length();
                i = start - 1;
            }
        }
        if (start < s.length()) {
            tokens.addElement(s.substring(start).trim());
        }
        String[] result = new String[tokens.size()];
        tokens.copyInto(result);
        return result;
    }

    /** Replaces every occurrence of find in src; a null repl counts as "". */
    public static String replace(String src, String find, String repl) {
        if (src == null || find == null || find.length() == 0) {
            return src;
        }
        if (repl == null) {
            repl = "";
        }
        StringBuffer sb = new StringBuffer();
        int start = 0;
        int end;
        while ((end = src.indexOf(find, start)) >= 0) {
            sb.append(src.substring(start, end)).append(repl);
            start = end + find.length();
        }
        return sb.append(src.substring(start)).toString();
    }

    /**
     * Percent-encodes the bytes of s in charset; letters, digits and -_.!~*'() stay as they are.
     * A null s gives "".
     */
    public static String urlEncode(String s, String charset) {
        if (s == null) {
            return "";
        }
        byte[] bytes;
        try {
            bytes = s.getBytes(charset);
        } catch (IOException e) {
            bytes = s.getBytes();
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xFF;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
                    || "-_.!~*'()".indexOf(b) >= 0) {
                sb.append((char) b);
            } else {
                sb.append('%').append("0123456789ABCDEF".charAt(b >> 4))
                        .append("0123456789ABCDEF".charAt(b & 0xF));
            }
        }
        return sb.toString();
    }

    /** True when s is one or more digits 0-9. */
    public static boolean isNumeric(String s) {
        if (s == null || s.length() == 0) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) < '0' || s.charAt(i) > '9') {
                return false;
            }
        }
        return true;
    }

    /** "true" gives true, "false" gives false, anything else def. */
    public static boolean parseBoolean(String s, boolean def) {
        if ("true".equals(s)) {
            return true;
        } else if ("false".equals(s)) {
            return false;
        }
        return def;
    }

    /** Every element followed by sep: {"a","b"} gives "a,b,". */
    public static String join(String sep, String[] a) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; a != null && i < a.length; i++) {
            sb.append(a[i]).append(sep);
        }
        return sb.toString();
    }

    /** Number of non-overlapping occurrences of sub in s: "../../x" holds "../" twice. */
    public static int countOccurrences(String s, String sub) {
        int count = 0;
        int pos = 0;
        while ((pos = s.indexOf(sub, pos)) >= 0) {
            count++;
            pos += sub.length();
        }
        return count;
    }

    /** Index of the n-th ch counted from the end of s (n = 1 is the last), -1 if s has fewer. */
    public static int indexOfChar(String s, int ch, int n) {
        int pos = s.length();
        while (n-- > 0) {
            if ((pos = s.lastIndexOf(ch, pos - 1)) < 0) {
                return -1;
            }
        }
        return pos;
    }

    /** Uniform in [min, max]. */
    public static int pickIndex(int min, int max) {
        return min + random.nextInt(max - min + 1);
    }

    /** "file://X" opens the JAR resource "/X"; null if there is none. */
    public static InputStream openResource(String url) {
        return TextUtil.class.getResourceAsStream(new StringBuffer().append("/").append(url.substring(7)).toString());
    }

    /** Reads in to its end, at most max bytes, and returns exactly what was read; null in, null out. */
    public static byte[] readBytes(InputStream in, int max) throws IOException {
        if (in == null) {
            return null;
        }
        byte[] buf = new byte[max];
        int len = 0;
        int n;
        while (len < max && (n = in.read(buf, len, max - len)) > 0) {
            len += n;
        }
        byte[] result = new byte[len];
        System.arraycopy(buf, 0, result, 0, len);
        return result;
    }

    /** Skips the 4-byte magic ("slh!") and decodes the rest with CompressedInputStream. */
    public static byte[] unzip(byte[] data) throws IOException {
        CompressedInputStream in = new CompressedInputStream(new ByteArrayInputStream(data, 4, data.length - 4));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = in.read(buf, 0, buf.length)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** The 4-byte length in b. */
    public static int readLength(byte[] b, boolean bigEndian) {
        if (bigEndian) {
            return readInt(b, 0);
        }
        return (b[3] << 24) | ((b[2] & 0xFF) << 16) | ((b[1] & 0xFF) << 8) | (b[0] & 0xFF);
    }

    /** n as 4 bytes. */
    public static byte[] encodeLength(int n, boolean bigEndian) {
        byte[] b = new byte[4];
        for (int i = 0; i < 4; i++) {
            b[bigEndian ? 3 - i : i] = (byte) (n >> (i << 3));
        }
        return b;
    }

    /** Signed 16 bits at off. */
    public static short readShort(byte[] b, int off) {
        return (short) ((b[off] << 8) | (b[off + 1] & 0xFF));
    }

    /** Signed 32 bits at off. */
    public static int readInt(byte[] b, int off) {
        return (b[off] << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
    }

    /** Read like readInt, as a long. */
    public static long readSpecialInt(byte[] b, int off) {
        return readInt(b, off);
    }

    /**
     * Short axis label: below 10000 as it is, then in 万 (10^4) or 亿 (10^8) with one decimal,
     * e.g. 123456 gives "12.3万".
     */
    public static String formatNumber(long n) {
        if (n < 10000L) {
            return new StringBuffer().append(n).toString();
        } else if (n < 100000000L) {
            return new StringBuffer().append(n / 10000L).append('.').append(n % 10000L / 1000L).append("万").toString();
        }
        return new StringBuffer().append(n / 100000000L).append('.').append(n % 100000000L / 10000000L).append("亿").toString();
    }

    public static int fontHeight(Font font) {
        return font.getHeight();
    }

    /** Distance between the tops of two wrapped lines. */
    public static int lineHeight(Font font) {
        return font.getHeight();
    }

    /** Width of s in font; 0 for null. */
    public static int stringWidth(Font font, String s) {
        return s == null ? 0 : font.stringWidth(s);
    }

    /**
     * Lines of text that fit width: a line ends at '\n' and before the character that would pass
     * width, after the last space before it or, for CJK (any char above 0xFF), at that character.
     * Each line holds at least one character; "" gives one empty line, null none. height is not
     * used.
     */
    public static String[] wrapText(String text, Font font, int width, int height) {
        Vector lines = new Vector();
        int len = text == null ? 0 : text.length();
        int start = 0;
        int lineWidth = 0;
        int breakAt = -1;
        for (int i = 0; i < len; i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                lines.addElement(text.substring(start, i));
                start = i + 1;
                lineWidth = 0;
                breakAt = -1;
                continue;
            }
            int cw = font.charWidth(c);
            if (lineWidth + cw > width && i > start) {
                int end = (c == ' ' || c > 0xFF || breakAt <= start) ? i : breakAt;
                lines.addElement(text.substring(start, text.charAt(end - 1) == ' ' ? end - 1 : end));
                start = c == ' ' ? i + 1 : end;
                lineWidth = start > i ? 0 : font.substringWidth(text, start, i + 1 - start);
                breakAt = -1;
                continue;
            }
            lineWidth += cw;
            if (c == ' ' || c > 0xFF) {
                breakAt = i + 1;
            }
        }
        if (start < len || (text != null && len == 0)) {
            lines.addElement(text.substring(start));
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
