// Stand-in for Firebase ML Kit vision's recognised text (FirebaseVisionText) and its text blocks, under the
// scrambled names the app calls them by; ML Kit vision is not served.
package o8;

import java.util.Collections;
import java.util.List;

public class b_2 {

    private final List<d_2> blocks;

    b_2(List<d_2> blocks) {
        this.blocks = blocks;
    }

    /** The text blocks found. */
    public List<d_2> a() {
        return blocks;
    }

    public static class d_2 {

        private final String text;

        d_2(String text) {
            this.text = text;
        }

        /** The block's text, lines separated by "\n". */
        public String d() {
            return text;
        }
    }

    static b_2 empty() {
        return new b_2(Collections.<d_2>emptyList());
    }
}
