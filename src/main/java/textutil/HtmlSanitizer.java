package textutil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns text that may carry HTML (user comments and answers) into plain text: tags are dropped
 * and character references are decoded, e.g. "<b>S&uuml;&szlig;</b> &amp; herb" gives
 * "Süß & herb".
 */
public final class HtmlSanitizer {

    private static final Pattern TAG = Pattern.compile("<[^>]*>");
    private static final Pattern REFERENCE = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z]+);");

    private static final String[][] NAMED = {
            {"amp", "&"}, {"lt", "<"}, {"gt", ">"}, {"quot", "\""}, {"apos", "'"}, {"nbsp", "\u00a0"},
            {"auml", "\u00e4"}, {"ouml", "\u00f6"}, {"uuml", "\u00fc"},
            {"Auml", "\u00c4"}, {"Ouml", "\u00d6"}, {"Uuml", "\u00dc"}, {"szlig", "\u00df"},
            {"euro", "\u20ac"}, {"hellip", "\u2026"}, {"ndash", "\u2013"}, {"mdash", "\u2014"},
    };

    private HtmlSanitizer() {
    }

    /**
     * An unknown named reference is kept as it is. A numeric reference that names no Unicode code
     * point throws IllegalArgumentException.
     */
    public static String sanitize(String text) {
        String withoutTags = TAG.matcher(text).replaceAll("");
        Matcher m = REFERENCE.matcher(withoutTags);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(out, Matcher.quoteReplacement(decode(m.group(1), m.group())));
        }
        m.appendTail(out);
        return out.toString();
    }

    private static String decode(String name, String whole) {
        if (name.charAt(0) == '#') {
            boolean hex = name.length() > 1 && (name.charAt(1) == 'x' || name.charAt(1) == 'X');
            // An out-of-range number throws NumberFormatException, itself an IllegalArgumentException.
            int codePoint = hex ? Integer.parseInt(name.substring(2), 16) : Integer.parseInt(name.substring(1));
            return new String(Character.toChars(codePoint));
        }
        for (String[] entry : NAMED) {
            if (entry[0].equals(name)) {
                return entry[1];
            }
        }
        return whole;
    }
}
