/*
 * Tab row that draws a colored indicator bar along its bottom edge under the selected child,
 * moving toward the next child while a page scroll is in progress. The owning tab layout feeds the
 * position and offset through setScrollPosition. Colors come from a custom colorizer when one is
 * set, otherwise from the built-in one that cycles through a color array.
 */
package info.codecheck.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

class TabStrip extends LinearLayout
{
	private final Paint				dividerPaint;

	private final Paint				indicatorPaint;

	private final int				indicatorThickness;

	private final int				dividerThickness;

	private final SimpleTabColorizer defaultColorizer;

	private SlidingTabLayout.TabColorizer	tabColorizer;

	private int selectedPosition;

	private float selectionOffset;

	TabStrip(Context context)
	{
		this(context, null);
	}

	TabStrip(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		// Without this, the view group would skip onDraw and no indicator would appear.
		setWillNotDraw(false);

		final float density = getResources().getDisplayMetrics().density;

		defaultColorizer = new SimpleTabColorizer();
		defaultColorizer.setIndicatorColors(0xFF32D383);

		dividerThickness = (int) (0.7f * density);

		dividerPaint = new Paint();
		dividerPaint.setColor(0xFF888888);

		indicatorThickness = (int) (4 * density);
		indicatorPaint = new Paint();
	}

	/**
	 * Mixes only red, green and blue and truncates, so the result is always opaque; ratio weights
	 * color1.
	 */
	private static int blendColors(int color1, int color2, float ratio)
	{
		final float inverseRatio = 1f - ratio;
		float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
		float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
		float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
		return Color.rgb((int) r, (int) g, (int) b);
	}

	void setScrollPosition(int position, float positionOffset)
	{
		selectedPosition = position;
		selectionOffset = positionOffset;
		invalidate();
	}

	void setTabColorizer(SlidingTabLayout.TabColorizer TabColorizer)
	{
		tabColorizer = TabColorizer;
		invalidate();
	}

	/**
	 * Clearing the custom colorizer makes onDraw fall back to the default one holding these
	 * colors.
	 */
	void setIndicatorColors(int... colors)
	{
		tabColorizer = null;
		defaultColorizer.setIndicatorColors(colors);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		final int height = getHeight();
		final int tabCount = getChildCount();
		SlidingTabLayout.TabColorizer tabColorizer = this.tabColorizer != null ? this.tabColorizer : defaultColorizer;

		if (tabCount > 0 && selectedPosition < tabCount) {
			// selectedPosition is set through setScrollPosition and may be left over from an earlier
			// set of tabs; an index past the last tab draws no indicator.
			View selectedTitle = getChildAt(selectedPosition);
			int left = selectedTitle.getLeft();
			int right = selectedTitle.getRight();
			int color = tabColorizer.getIndicatorColor(selectedPosition);

			// While scrolling toward the next tab, both edges and the color move linearly with
			// selectionOffset; e.g. offset 0.5 from a tab at 0..100 to one at 100..220 draws
			// 50..160.
			if (selectionOffset > 0f && selectedPosition < (getChildCount() - 1)) {
				int nextColor = tabColorizer.getIndicatorColor(selectedPosition + 1);
				if (color != nextColor) {
					color = blendColors(nextColor, color, selectionOffset);
				}
				// Draw the selection partway between the tabs
				View nextTitle = getChildAt(selectedPosition + 1);
				left = (int) (selectionOffset * nextTitle.getLeft() +
					(1.0f - selectionOffset) * left);
				right = (int) (selectionOffset * nextTitle.getRight() +
					(1.0f - selectionOffset) * right);
			}

			indicatorPaint.setColor(color);
			// The bar is indicatorThickness tall and sits flush with the bottom of the strip.
			canvas.drawRect(left, height - indicatorThickness, right, height, indicatorPaint);
		}
	}

	private static class SimpleTabColorizer implements SlidingTabLayout.TabColorizer
	{
		private int[] indicatorColors;

		@Override
		public final int getIndicatorColor(int position)
		{
			// Positions wrap around the array, so with three colors position 4 uses index 1.
			return indicatorColors[position % indicatorColors.length];
		}

		void setIndicatorColors(int... colors)
		{
			indicatorColors = colors;
		}
	}
}
