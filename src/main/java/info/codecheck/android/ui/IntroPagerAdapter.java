/*
 * A ViewPager adapter with one inflated text page per string resource. Each page view is its own
 * key: instantiateItem adds it to the container and returns it, isViewFromObject compares by
 * identity, and destroyItem removes it again. Subclasses pass their own resource ids through the
 * protected constructor.
 */
package info.codecheck.android.ui;

import android.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import info.codecheck.android.R;

/**
 * The intro's pages: one text page each.
 */
public class IntroPagerAdapter extends PagerAdapter {
    /**
     * The three intro texts, shown in this order.
     */
    private static final int[] PAGES = {R.string.intro_page_scan, R.string.intro_page_rating, R.string.intro_page_profile};

    private final int[] pages;

    public IntroPagerAdapter(FragmentManager fragmentManager) {
        this(PAGES);
    }

    /** One text page for each of the given strings. */
    protected IntroPagerAdapter(int[] pages) {
        this.pages = pages;
    }

    @Override
    public int getCount() {
        return pages.length;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        TextView page = (TextView) LayoutInflater.from(container.getContext()).inflate(R.layout.intro_page, container, false);
        // position runs from 0 to getCount() - 1, so it indexes pages directly.
        page.setText(pages[position]);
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
