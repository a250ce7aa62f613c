package info.codecheck.android.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Row of tab titles bound to a ViewPager. TabStrip draws the indicator, and the row scrolls to
 * keep the current tab scrollOffset from the left edge.
 */
public class SlidingTabLayout extends HorizontalScrollView
{
	private int tabTitleRes;

	private int tabLayoutRes;

	/** Allows complete control over the colors drawn in the tab layout. Set with {@link #setCustomTabColorizer(TabColorizer)}. */
	public interface TabColorizer
	{
		/** @return return the color of the indicator used when {@code position} is selected. */
		int getIndicatorColor(int position);
	}

	private class InternalPageListener implements ViewPager.OnPageChangeListener
	{
		private int							scrollState;

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
		{
			int tabCount = tabStrip.getChildCount();
			// dont' crash on empty tab layouts
			if (tabCount == 0) { return; }

			// ignore illegal positions
			if (position < 0 || position >= tabCount) { return; }

			tabStrip.setScrollPosition(position, positionOffset);

			int xOffset = 0;
			View selectedTitle = tabStrip.getChildAt(position);
			// The swiped share of the selected tab's width, e.g. 0.5 × 200 px = 100 px.
			if (selectedTitle != null)  { xOffset = (int) (positionOffset * selectedTitle.getWidth()); }

			scrollToTab(position, xOffset);

			if (pageChangeListener != null)  { pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels); }
		}

		@Override
		public void onPageScrollStateChanged(int state)
		{
			// Kept so onPageSelected can tell a drag or settle apart from an idle change.
			scrollState = state;
			if (pageChangeListener != null)  { pageChangeListener.onPageScrollStateChanged(state); }
		}

		@Override
		public void onPageSelected(int position)
		{
			// update the scroll position if there were changes
			if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
				// While dragging or settling, onPageScrolled already moves the strip and the
				// indicator, so only an idle selection jumps here.
				tabStrip.setScrollPosition(position, 0f);
				scrollToTab(position, 0);
			}

			// Afterwards exactly one tab is selected: the one at position.
			for (int i = 0; i < tabStrip.getChildCount(); i++) {
				tabStrip.getChildAt(i).setSelected(position == i);
			}

			if (pageChangeListener != null)  { pageChangeListener.onPageSelected(position); }
		}
	}

	private class TabClickListener implements OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			for (int i = 0; i < tabStrip.getChildCount(); i++) {
				// Tabs are matched by identity against the strip's children. The strip listener
				// fires only for a tab, after the pager has been switched.
				if (v == tabStrip.getChildAt(i)) {
					viewPager.setCurrentItem(i);
					if (stripClickListener != null) { stripClickListener.onClick(v); }
					return;
				}
			}
		}
	}

	private SparseArray		contentDescriptions	= new SparseArray();

	private OnClickListener	stripClickListener	= null;

	private ViewPager.OnPageChangeListener pageChangeListener;

	private final TabStrip	tabStrip;

	private int				scrollOffset;

	private boolean			distributeEvenly;

	private ViewPager viewPager;

	public SlidingTabLayout(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		// Disable the Scroll Bar
		setHorizontalScrollBarEnabled(false);
		// Make sure that the Tab Strips fills this View
		setFillViewport(true);

		// 24 dp gap kept to the left of the target tab, e.g. 48 px at density 2.
		scrollOffset = (int) (24 * getResources().getDisplayMetrics().density);
		tabStrip = new TabStrip(context);
		addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	/**
	 * Builds one tab per adapter page. It reads tabLayoutRes, tabTitleRes and distributeEvenly at
	 * call time, so set these before setViewPager.
	 */
	private void populateTabs()
	{
		final PagerAdapter adapter = viewPager.getAdapter();
		final OnClickListener tabClickListener = new TabClickListener();

		for (int i = 0; i < adapter.getCount(); i++) {
			View tabTextView = null;
			TextView textView = null;

			if (tabLayoutRes != 0) {
				final LayoutInflater inflater = LayoutInflater.from(getContext());
				// Inflating against tabStrip without attaching gives LinearLayout.LayoutParams,
				// which the distributeEvenly cast below relies on.
				tabTextView = inflater.inflate(tabLayoutRes, tabStrip, false);
				textView = (TextView) tabTextView.findViewById(tabTitleRes);
			}

			if (tabTextView == null) {
				tabTextView = createTabView(getContext());
			}

			if (textView == null && tabTextView instanceof TextView) {
				textView = (TextView) tabTextView;
			}

			if (distributeEvenly) {
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabTextView.getLayoutParams();
				// Width 0 with weight 1 splits the strip's width equally. This relies on
				// fillViewport making the strip at least as wide as this view.
				lp.width = 0;
				lp.weight = 1;
			}

			textView.setText(adapter.getPageTitle(i));
			tabTextView.setOnClickListener(tabClickListener);
			// Descriptions are looked up by page index; pages without one keep the view's default.
			String desc = (String) contentDescriptions.get(i, null);
			if (desc != null) {
				tabTextView.setContentDescription(desc);
			}

			tabStrip.addView(tabTextView);
			// Only the current page starts selected; later changes go through onPageSelected.
			if (i == viewPager.getCurrentItem()) {
				tabTextView.setSelected(true);
			}
		}
	}

	/**
	 * Scrolls so that the tab at tabIndex, moved on by positionOffset pixels, sits scrollOffset
	 * from the left edge. Out-of-range indexes are ignored.
	 */
	private void scrollToTab(int tabIndex, int positionOffset)
	{
		final int tabStripChildCount = tabStrip.getChildCount();
		if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
			return;
		}

		View selectedChild = tabStrip.getChildAt(tabIndex);
		if (selectedChild != null) {
			int targetScrollX = selectedChild.getLeft() + positionOffset;

			// Only the first tab at rest scrolls to its own left, so the row can return to 0.
			// Example: tab left 300, offset 0 and scrollOffset 48 give scrollTo(252).
			if (tabIndex > 0 || positionOffset > 0) {
				// If we're not at the first child and are mid-scroll, make sure we obey the offset
				targetScrollX -= scrollOffset;
			}

			scrollTo(targetScrollX, 0);
		}
	}

	/**
	 * Create the default view to be used for tabs. This is called if no tab layout resource is set.
	 */
	protected TextView createTabView(Context context)
	{
		final TextView textView = new TextView(context);
		textView.setGravity(Gravity.CENTER);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		textView.setTypeface(Typeface.DEFAULT_BOLD);
		// LinearLayout params, because the view goes into TabStrip and populateTabs may cast them.
		textView.setLayoutParams(new LinearLayout.LayoutParams(
			LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		TypedValue outValue = new TypedValue();
		getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
		textView.setBackgroundResource(outValue.resourceId);
		textView.setAllCaps(true);

		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		textView.setPadding(padding, padding, padding, padding);

		return textView;
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();

		if (viewPager != null) {
			// Brings the row back to the current page's tab when this view is attached.
			scrollToTab(viewPager.getCurrentItem(), 0);
		}
	}

	/**
	 * Set the custom {@link TabColorizer} to be used.
	 * <p/>
	 * If you only require simple custmisation then you can use {@link #setSelectedIndicatorColors(int...)} to achieve
	 * similar effects.
	 */
	public void setCustomTabColorizer(TabColorizer tabColorizer)
	{
		tabStrip.setTabColorizer(tabColorizer);
	}

	public void setDistributeEvenly(boolean distributeEvenly)
	{
		this.distributeEvenly = distributeEvenly;
	}

	/**
	 * Set the {@link ViewPager.OnPageChangeListener} that will receive the page change callbacks of the
	 * attached {@link ViewPager}.
	 */
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener)
	{
		// Called by the internal listener after this layout has updated itself.
		this.pageChangeListener = listener;
	}

	public void setOnStripClickListener(View.OnClickListener listener)
	{
		this.stripClickListener = listener;
	}

	/**
	 * Sets the colors to be used for indicating the selected tab. These colors are treated as a circular array.
	 * <p/>
	 * This method is a convenience for calling {@link #setCustomTabColorizer(TabColorizer)}.
	 */
	public void setSelectedIndicatorColors(int... colors)
	{
		// Drops any custom colorizer so these colors take effect.
		tabStrip.setIndicatorColors(colors);
	}

	/**
	 * Set the {@link ViewPager} for use in conjunction with this widget.
	 */
	public void setViewPager(ViewPager viewPager)
	{
		// Clearing first keeps repeated calls from stacking duplicate tabs. Passing null leaves
		// the strip empty.
		tabStrip.removeAllViews();

		this.viewPager = viewPager;
		if (viewPager != null) {
			// This replaces the pager's single page-change listener. Other listeners must go
			// through setOnPageChangeListener here, and the internal listener forwards to them.
			viewPager.setOnPageChangeListener(new InternalPageListener());
			populateTabs();
		}
	}
}
