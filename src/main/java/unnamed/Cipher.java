/*
 * Reversible text scrambling for form values. encrypt interleaves the text with the key,
 * Base64-encodes the result, and interleaves that with the Base64 of prefix plus suffix. decrypt
 * undoes this by keeping the characters at even positions, decoding the Base64, and again keeping
 * the even positions, so only the text field matters when decrypting.
 */
package unnamed;

import org.bouncycastle.util.encoders.Base64;

public final class Cipher {

    private String key;
    private String prefix;
    private String suffix;
    private String text;

    public Cipher(String key, String prefix, String suffix, String text) {
        this.key = key;
        this.prefix = prefix;
        this.suffix = suffix;
        this.text = text;
    }

    public final String encrypt() {
        String interleaved1 = interleave(text, key);
        String joinedPS = new StringBuffer().append(prefix).append(suffix).
                toString();
        return interleave(new String(Base64.encode(interleaved1.getBytes())),
                          new String(Base64.encode(joinedPS.getBytes())));
    }

    public final String decrypt() {
        int l = text.length();
        // Interleaved output is always two characters per source character, so an odd length
        // cannot be valid.
        if (l % 2 != 0) {
            throw new RuntimeException("密文错误!");
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < l; i += 2) {
            sb.append(text.charAt(i));
        }
        byte[] cc = Base64.decode(sb.toString().getBytes());
        String c = new String(cc);
        l = c.length();
        sb = new StringBuffer();
        for (int i = 0; i < l; i += 2) {
            sb.append(c.charAt(i));
        }
        return sb.toString();
    }

    private static String interleave(String source, String filler) {
        int srcLen = source.length();
        int fillLen = filler.length();
        StringBuffer result = new StringBuffer();
        // Pairs each source character with a filler character. Past the filler's end, the second
        // character of each pair is the index mod 10, so "abcd" with "XY" gives "aXbYc2d3". Filler
        // beyond the source length is dropped.
        if (fillLen >= srcLen) {
            for (int i = 0; i < srcLen; i++) {
                result.append(source.charAt(i));
                result.append(filler.charAt(i));
            }
        } else {
            for (int i = 0; i < fillLen; i++) {
                result.append(source.charAt(i));
                result.append(filler.charAt(i));
            }
            for (int i = fillLen; i < srcLen; i++) {
                result.append(source.charAt(i));
                result.append(i % 10);
            }
        }
        return result.toString();
    }
}
