package info.codecheck.android.ui;

import android.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import info.codecheck.android.R;
import info.codecheck.android.model.personalization.PersProfileType;

/**
 * One page per profile type, in PersProfileType order: the page index is the chosen type's
 * ordinal.
 */
public class ProfilePagerAdapter extends PagerAdapter {
    private static final int[] NAMES = {R.string.profile_type_general, R.string.profile_type_beauty, R.string.profile_type_fit, R.string.profile_type_green};

    public ProfilePagerAdapter(FragmentManager fragmentManager) {
    }

    @Override
    public int getCount() {
        return PersProfileType.values().length;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        TextView page = (TextView) LayoutInflater.from(container.getContext()).inflate(R.layout.intro_page, container, false);
        page.setText(NAMES[position]);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
