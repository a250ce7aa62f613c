// Stand-in for Firebase ML Kit vision's image metadata (FirebaseVisionImageMetadata) and its builder, under
// the scrambled names the app calls them by; ML Kit vision is not served.
package i8;

public class b_2 {

    private final int width;
    private final int height;
    private final int format;

    private b_2(int width, int height, int format) {
        this.width = width;
        this.height = height;
        this.format = format;
    }

    public static class a_2 {

        private int width;
        private int height;
        private int format;

        /** Width in pixels. */
        public a_2 e(int width) {
            this.width = width;
            return this;
        }

        /** Height in pixels. */
        public a_2 c(int height) {
            this.height = height;
            return this;
        }

        /** Image format (an android.graphics.ImageFormat constant, e.g. 17 = NV21). */
        public a_2 b(int format) {
            this.format = format;
            return this;
        }

        public b_2 a() {
            return new b_2(width, height, format);
        }
    }
}
