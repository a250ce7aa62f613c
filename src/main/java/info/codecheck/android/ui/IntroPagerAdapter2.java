package info.codecheck.android.ui;

import androidx.fragment.app.FragmentManager;

import intro.OnboardingPagerAdapter;

/**
 * The two pages of the how-it-works intro: the onboarding slides.
 */
public class IntroPagerAdapter2 extends OnboardingPagerAdapter {

    public IntroPagerAdapter2(FragmentManager fragmentManager, int behavior) {
        super(fragmentManager, behavior, 2);
    }
}
