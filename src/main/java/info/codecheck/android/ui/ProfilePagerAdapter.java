package info.codecheck.android.ui;

import android.app.FragmentManager;

import info.codecheck.android.R;

/**
 * One page per profile type, in PersProfileType order: the page index is the chosen type's
 * ordinal.
 */
public class ProfilePagerAdapter extends IntroPagerAdapter {
    private static final int[] NAMES = {R.string.profile_type_general, R.string.profile_type_beauty, R.string.profile_type_fit, R.string.profile_type_green};

    public ProfilePagerAdapter(FragmentManager fragmentManager) {
        super(NAMES);
    }
}
