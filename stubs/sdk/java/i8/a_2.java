// Stand-in for Firebase ML Kit vision's input image (FirebaseVisionImage), under the scrambled name the
// app calls it by; ML Kit vision is not served.
package i8;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class a_2 {

    private final Bitmap bitmap;

    private a_2(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Image from a file or content Uri; IOException when it cannot be read or decoded.
     */
    public static a_2 a(Context context, Uri uri) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("Cannot open image " + uri);
        }
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
        if (bitmap == null) {
            throw new IOException("Cannot decode image " + uri);
        }
        return new a_2(bitmap);
    }
}
