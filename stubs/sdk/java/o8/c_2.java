// Stand-in for Firebase ML Kit vision's text recognizer (FirebaseVisionTextRecognizer), under the scrambled
// name the app calls it by. No on-device OCR is served by any registry, so it recognises nothing: every
// image gives a text without blocks, and the user types the ingredients in.
package o8;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import i8.a_2;

public class c_2 {

    /** Recognises the text in an image; the task succeeds with an empty text. */
    public Task<b_2> b(a_2 image) {
        return Tasks.forResult(b_2.empty());
    }
}
