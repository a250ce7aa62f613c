/*
 * Supplies the onboarding pager with pageCount pages, each a new OnboardingSlideFragment created
 * for its position.
 */
package intro;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import info.codecheck.android.ui.onboarding.OnboardingSlideFragment;

/**
 * The onboarding pages: one OnboardingSlideFragment per position.
 */
public class OnboardingPagerAdapter extends FragmentStatePagerAdapter {

    private final int pageCount;

    public OnboardingPagerAdapter(FragmentManager fragmentManager, int behavior, int pageCount) {
        super(fragmentManager, behavior);
        this.pageCount = pageCount;
    }

    @Override
    public Fragment getItem(int position) {
        // The base adapter calls this whenever a page must be built, including after it dropped
        // that page's state, so a fresh fragment is returned on each call.
        return new OnboardingSlideFragment(position);
    }

    @Override
    public int getCount() {
        return pageCount;
    }
}
