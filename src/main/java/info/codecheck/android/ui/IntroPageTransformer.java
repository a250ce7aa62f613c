package info.codecheck.android.ui;

import android.app.Activity;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Fades a page in and out as it is swiped.
 */
public class IntroPageTransformer implements ViewPager.PageTransformer {

    public IntroPageTransformer(Activity activity, View container) {
    }

    @Override
    public void transformPage(View page, float position) {
        page.setAlpha(1f - Math.min(1f, Math.abs(position)));
    }
}
