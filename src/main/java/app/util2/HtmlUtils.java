package app.util2;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

public abstract class HtmlUtils {

    /**
     * Escapes aString from aBegin up to, but not including, aEnd. Every character outside
     * printable ASCII becomes a numeric reference.
     */
    private static void appendEscaped(StringBuilder aHtmlResult, CharSequence aString, int aBegin, int aEnd) {
        int i = aBegin;
        while (i < aEnd) {
            char character = aString.charAt(i);
            if (character == '<') {
                aHtmlResult.append("&lt;");
            } else if (character == '>') {
                aHtmlResult.append("&gt;");
            } else if (character == '&') {
                aHtmlResult.append("&amp;");
            } else if (character >= 0xD800 && character <= 0xDFFF) {
                // combine a surrogate pair into one code point; lone surrogates are dropped
                if (character < 0xDC00 && (i + 1) < aEnd) {
                    char next = aString.charAt(i + 1);
                    if (next >= 0xDC00 && next <= 0xDFFF) {
                        aHtmlResult.append("&#");
                        // Example: D83D DE00 gives 0x10000 + (0x3D << 10) + 0x200 = 0x1F600,
                        // written as "&#128512;".
                        int codePoint = 0x10000 + (character - 0xD800 << 10) + (next - 0xDC00);
                        aHtmlResult.append(codePoint);
                        aHtmlResult.append(";");
                        i++;
                    }
                }
            } else if (character > '~' || character < ' ') {
                aHtmlResult.append("&#");
                aHtmlResult.append((int)character);
                aHtmlResult.append(";");
            } else if (character == ' ') {
                // A run of n spaces becomes n-1 "&nbsp;" and one plain space. HTML keeps the width
                // and can still break the line there.
                for (; i + 1 < aEnd && aString.charAt(i + 1) == ' '; i++) {
                    aHtmlResult.append("&nbsp;");
                }
                aHtmlResult.append(' ');
            } else {
                aHtmlResult.append(character);
            }
            i++;
        }
    }

    /**
     * Escape HTML special characters.
     */
    public static String escapeHtml(String aString) {
        StringBuilder result = new StringBuilder();
        appendEscaped(result, aString, 0, aString.length());
        return result.toString();
    }

    /**
     * Load text file from assets directory into a string.
     */
    public static String readAssetText(Context context, String asset) {
        try {
            InputStream inputStream = context.getAssets().open(asset);
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();
            return new String(buffer, "UTF-8");
        } catch (IOException e) {
            // Read failures are rethrown unchecked. The bytes are decoded as UTF-8.
            throw new RuntimeException(e);
        }
    }

    /**
     * Each pass searches on after the text just inserted, so a replace that holds search is not
     * replaced again. An empty search replaces nothing.
     */
    public static void replaceAll(StringBuilder text, String search, String replace) {
        int searchLength = search.length();
        int from = 0;
        while (searchLength > 0) {
            int idx = text.indexOf(search, from);
            if (idx < 0) {
                break;
            }
            text.replace(idx, idx + searchLength, replace);
            from = idx + replace.length();
        }
    }

}
