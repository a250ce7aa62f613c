package info.codecheck.android.ui;

import android.app.Activity;
import android.view.View;

/**
 * The profile pages fade as the intro's pages do.
 */
public class ProfilePageTransformer extends IntroPageTransformer {

    public ProfilePageTransformer(Activity activity, View container) {
        super(activity, container);
    }
}
