/*
 * Percent-encodes a string. Letters, digits and a fixed set of punctuation pass through unchanged,
 * any other ASCII character becomes one %XX escape, and non-ASCII text becomes the %XX escapes of
 * its UTF-8 bytes. The safe set is held as two 64-bit masks, one bit per ASCII code, built at
 * class load.
 */
package app.util2;

import java.io.UnsupportedEncodingException;

public abstract class UrlEncoder {

    /** Bitmap for ASCII chars in range 0-63 */
    private static final long ASCII_SAFE_LOW_MASK;

    /** Bitmap for ASCII chars in range 64-127 */
    private static final long ASCII_SAFE_HIGH_MASK;

    private static final long DIGIT_MASK = rangeMask('0', '9');
    private static final long UPPER_ALPHA_MASK = shiftedRangeMask('A', 'Z');
    private static final long LOWER_ALPHA_MASK = shiftedRangeMask('a', 'z');
    /**
     * lowCharsMask keeps only the listed characters below '@' (code 64), and highCharsMask keeps
     * only those from '@' to 127, so one list fills both halves. From this list the high half gets
     * '@', '[', ']', '_' and '~'.
     */
    private static final long MARK_MASK = lowCharsMask("-_.!~*'();/?:@&=+$,[]#%");
    private static final long RESERVED_MASK = highCharsMask("-_.!~*'();/?:@&=+$,[]#%");

    static {
        ASCII_SAFE_LOW_MASK = (
                DIGIT_MASK | 0 | 0 | MARK_MASK);
        ASCII_SAFE_HIGH_MASK = (
                UPPER_ALPHA_MASK | 0 | LOWER_ALPHA_MASK | RESERVED_MASK);
    }

    private static final char[] HEX_DIGITS = new char[] {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };

    private static void appendHexByte(StringBuilder sb, byte charData) {
        // The & 0xf drops sign extension for negative bytes. For example, (byte)0xC3 gives "%C3".
        sb.append('%');
        sb.append(HEX_DIGITS[(charData >> 4) & 0xf]);
        sb.append(HEX_DIGITS[(charData >> 0) & 0xf]);
    }

    /**
     * Example: "a b" gives "a%20b", and "é" gives "%C3%A9". When no character needs escaping, the
     * input string itself is returned and no builder is made.
     */
    public static String encode(String urlParamData) {
        try {
            int len = urlParamData.length();
            StringBuilder encoded = null;
            int readFrom = 0;
            for (int i = 0; i < len; i += 1) {
                char charData = urlParamData.charAt(i);
                if (!isSafeChar(charData)) {
                    if (encoded == null) {
                        encoded = new StringBuilder(len + 20); // reserve some additional escaping room
                    }
                    if (i > readFrom) {
                        encoded.append(urlParamData, readFrom, i);
                    }
                    if (charData < 128) {
                        appendHexByte(encoded, (byte)charData);
                    } else {
                        // A high surrogate followed by a low one is encoded as one code point. Its
                        // four UTF-8 bytes become four escapes, and the index then skips the low
                        // half.
                        int charCount = Character.isHighSurrogate(charData) && i + 1 < len
                                && Character.isLowSurrogate(urlParamData.charAt(i + 1)) ? 2 : 1;
                        for (byte utfByte : urlParamData.substring(i, i + charCount).getBytes("UTF-8")) {
                            appendHexByte(encoded, utfByte);
                        }
                        i += charCount - 1;
                    }
                    readFrom = i+1;
                }
            }
            if (encoded == null) {
                return urlParamData; // no encoding needed
            }
            if (readFrom < len) {
                encoded.append(urlParamData, readFrom, len);
            }
            return encoded.toString();
        } catch (UnsupportedEncodingException e) {
            // should not occur
        }
        return urlParamData;
    }

    private static boolean isSafeChar(char charData) {
        if (charData >= 128) {
            return false; // non-ascii
        }
        // Codes 0-63 test bit charData of the low mask, and codes 64-127 test bit charData-64 of
        // the high mask. For example, 'A' (65) tests bit 1 of the high mask.
        if (charData < 64) {
            return (1L << charData & ASCII_SAFE_LOW_MASK) != 0;
        }
        return (1L << (charData - 64) & ASCII_SAFE_HIGH_MASK) != 0;
    }

    private static long lowCharsMask(String aChars) {
        long bits = 0L;
        int len = aChars.length();
        for (int i = 0; i < len; i += 1) {
            char current = aChars.charAt(i);
            if (current < '@') {
                bits |= 1L << current;
            }
        }
        return bits;
    }
    private static long highCharsMask(String aChars) {
        long bits = 0L;
        int len = aChars.length();
        for (int i = 0; i < len; i += 1) {
            int current = aChars.charAt(i);
            if (current < '@' || current >= 128) {
                continue;
            }
            current -= 64;
            bits |= 1L << current;
        }
        return bits;
    }
    /**
     * Sets bits aBegin to aEnd inclusive. Both must lie in 0-63, because a shift of a long uses
     * only the low six bits of its count.
     */
    private static long rangeMask(int aBegin, int aEnd) {
        long bits = 0L;
        for (int i = aBegin; i <= aEnd; i++) {
            bits |= 1L << i;
        }
        return bits;
    }
    private static long shiftedRangeMask(int aBegin, int aEnd) {
        return rangeMask(aBegin - 64, aEnd - 64);
    }

}
