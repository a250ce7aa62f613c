package welretix;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import info.codecheck.android.R;

import kotlin.jvm.internal.Intrinsics;

/**
 * Drives four filter tabs (all, red, green, grey) inside tabs_layout. Exactly one tab is
 * highlighted at a time, and each tab shows a count given at construction.
 */
public final class IngredientTabsController {

  private TextView allCountView;
  private ImageView redIconView;
  private ImageView greenIconView;
  private ImageView greyIconView;
  private View allTab;
  private View redTab;
  private View greyTab;
  private View greenTab;
  private View allTabItem;
  private View redTabItem;
  private View greenTabItem;
  private View greyTabItem;
  private TextView redCountView;
  private TextView greenCountView;
  private TextView greyCountView;
  private View tabsLayout;
  private Activity activity;
  private TabSelectionListener listener;
  private int allRating;
  private int redRating;
  private int greenRating;
  private int greyRating;

  /**
   * Counts are fixed here and shown only when bindViews runs. No views are looked up until then.
   */
  public IngredientTabsController(Activity activity, TabSelectionListener tabsClickListener, int allRating,
                                  int redRating, int greenRating, int greyRating) {
    Intrinsics.checkNotNullParameter(activity, "activity");
    Intrinsics.checkNotNullParameter(tabsClickListener, "tabsClickListener");
    this.activity = activity;
    this.listener = tabsClickListener;
    this.allRating = allRating;
    this.redRating = redRating;
    this.greenRating = greenRating;
    this.greyRating = greyRating;
  }

  /**
   * Each clear method does nothing if the tab was not found or bindViews has not run.
   */
  private final void clearGreyBackground() {
    View view = this.greyTab;
    if (view != null) {
      view.setBackground(null);
    }
  }

  private final void clearAllBackground() {
    View view = this.allTab;
    if (view != null) {
      view.setBackground(null);
    }
  }

  private final void clearGreenBackground() {
    View view = this.greenTab;
    if (view != null) {
      view.setBackground(null);
    }
  }


  private final void clearRedBackground() {
    View view = this.redTab;
    if (view != null) {
      view.setBackground(null);
    }
  }

  /**
   * Taps pass true, so the listener hears about user selections.
   */
  private static final void onAllTabClick(IngredientTabsController this$0, View view) {
    Intrinsics.checkNotNullParameter(this$0, "this$0");
    this$0.selectAll(true);
  }

  private static final void onRedTabClick(IngredientTabsController this$0, View view) {
    Intrinsics.checkNotNullParameter(this$0, "this$0");
    this$0.selectRed(true);
  }

  private static final void onGreenTabClick(IngredientTabsController this$0, View view) {
    Intrinsics.checkNotNullParameter(this$0, "this$0");
    this$0.selectGreen(true);
  }

  private static final void onGreyTabClick(IngredientTabsController this$0, View view) {
    Intrinsics.checkNotNullParameter(this$0, "this$0");
    this$0.selectGrey(true);
  }

  /**
   * Highlights this tab and clears the other three, keeping a single selection. The listener is
   * called only when isClick is true.
   */
  private final void selectGrey(boolean isClick) {
    View view = this.greyTab;
    if (view != null) {
      view.setBackground(ContextCompat.getDrawable(this.activity, R.drawable.ingr_tab_selector_white));
    }

    clearAllBackground();
    clearRedBackground();
    clearGreenBackground();

    if(isClick) listener.onGreyTabSelected();
  }

  /**
   * Called with false during setup, so the initial highlight fires no callback.
   */
  private final void selectAll(boolean isClick) {
    View view = this.allTab;
    if (view != null) {
      view.setBackground(ContextCompat.getDrawable(this.activity, R.drawable.ingr_tab_selector_white));
    }

    clearRedBackground();
    clearGreenBackground();
    clearGreyBackground();

    if(isClick) listener.onAllTabSelected();
  }

  private final void selectGreen(boolean isClick) {
    View view = this.greenTab;
    if (view != null) {
      view.setBackground(ContextCompat.getDrawable(this.activity, R.drawable.ingr_tab_selector_white));

    }
    clearAllBackground();
    clearRedBackground();
    clearGreyBackground();

    if(isClick) listener.onGreenTabSelected();
  }

  private final void selectRed(boolean isClick) {
    View view = this.redTab;
    if (view != null) {
      view.setBackground(ContextCompat.getDrawable(this.activity, R.drawable.ingr_tab_selector_white));
    }
    clearAllBackground();
    clearGreenBackground();
    clearGreyBackground();

    if(isClick) listener.onRedTabSelected();

  }

  public final View getTabsLayout() {
    return this.tabsLayout;
  }

  /**
   * Must run after the activity's content view is set. If tabs_layout is missing, every field
   * stays null and all later calls do nothing. Calling it again re-registers listeners and resets
   * the selection to "all".
   */
  public final void bindViews() {
    this.tabsLayout = this.activity.findViewById(R.id.tabs_layout);
    View view = this.tabsLayout;
    this.allTab = view == null ? null : view.findViewById(R.id.all_ingr_tab);
    View view2 = this.tabsLayout;
    this.redTab = view2 == null ? null : view2.findViewById(R.id.red_ingr_tab);
    View view3 = this.tabsLayout;
    this.greenTab = view3 == null ? null : view3.findViewById(R.id.green_ingr_tab);
    View view4 = this.tabsLayout;
    this.greyTab = view4 == null ? null : view4.findViewById(R.id.grey_ingr_tab);
    View view5 = this.tabsLayout;
    this.allTabItem = view5 == null ? null : view5.findViewById(R.id.all_ingr_tab_item);
    View view6 = this.tabsLayout;
    this.redTabItem = view6 == null ? null : view6.findViewById(R.id.red_ingr_tab_item);
    View view7 = this.tabsLayout;
    this.greenTabItem = view7 == null ? null : view7.findViewById(R.id.green_ingr_tab_item);
    View view8 = this.tabsLayout;
    this.greyTabItem = view8 == null ? null : view8.findViewById(R.id.grey_ingr_tab_item);
    View view9 = this.allTab;
    // Every tab holds its own ingr_rating_count and ingr_rating_icon, so each lookup is scoped to
    // its tab rather than to tabsLayout.
    this.allCountView = view9 != null ? (TextView) view9.findViewById(R.id.ingr_rating_count) : null;
    View view10 = this.redTab;
    this.redCountView = view10 != null ? (TextView) view10.findViewById(R.id.ingr_rating_count) : null;

    View view11 = this.greenTab;
    this.greenCountView = view11 != null ? (TextView) view11.findViewById(R.id.ingr_rating_count) : null;

    View view12 = this.greyTab;
    this.greyCountView = view12 != null ? (TextView) view12.findViewById(R.id.ingr_rating_count) : null;

    // Only the red, green and grey tabs get an icon; the all tab has none.
    View view13 = this.redTab;
    this.redIconView = view13 != null ? (ImageView) view13.findViewById(R.id.ingr_rating_icon) : null;

    View view14 = this.greenTab;
    this.greenIconView = view14 != null ? (ImageView) view14.findViewById(R.id.ingr_rating_icon) : null;

    View view15 = this.greyTab;
    this.greyIconView = view15 != null ? (ImageView) view15.findViewById(R.id.ingr_rating_icon) : null;

    // The all count uses the plain title color; the other counts match their tab's rating color.
    TextView textView = this.allCountView;
    if (textView != null) {
      textView.setTextColor(ContextCompat.getColor(this.activity, R.color.detail_title));
    }

    TextView textView2 = this.redCountView;
    if (textView2 != null) {
      textView2.setTextColor(ContextCompat.getColor(this.activity, R.color.ingredient_red));
    }

    TextView textView3 = this.greenCountView;
    if (textView3 != null) {
      textView3.setTextColor(ContextCompat.getColor(this.activity, R.color.ingredient_green));
    }

    TextView textView4 = this.greyCountView;
    if (textView4 != null) {
      textView4.setTextColor(ContextCompat.getColor(this.activity, R.color.ingredient_grey));
    }

    TextView textView5 = this.allCountView;
    if (textView5 != null) {
      textView5.setText(String.valueOf(this.allRating));
    }

    TextView textView6 = this.redCountView;
    if (textView6 != null) {
      textView6.setText(String.valueOf(this.redRating));
    }

    TextView textView7 = this.greenCountView;
    if (textView7 != null) {
      textView7.setText(String.valueOf(this.greenRating));
    }

    TextView textView8 = this.greyCountView;
    if (textView8 != null) {
      textView8.setText(String.valueOf(this.greyRating));
    }

    ImageView view16 = this.redIconView;
    if (view16 != null) {
      view16.setImageDrawable(ContextCompat.getDrawable(this.activity, R.drawable.ingr_rating_red));
    }

    ImageView view17 = this.greenIconView;
    if (view17 != null) {
      view17.setImageDrawable(ContextCompat.getDrawable(this.activity, R.drawable.ingr_rating_green));
    }

    ImageView view18 = this.greyIconView;
    if (view18 != null) {
      view18.setImageDrawable(ContextCompat.getDrawable(this.activity, R.drawable.ingr_rating_grey));
    }

    View view19 = this.allTab;
    if (view19 != null) {
      view19.setOnClickListener((v) -> onAllTabClick(this, v));
    }

    View view20 = this.redTab;
    if (view20 != null) {
      view20.setOnClickListener((v) -> onRedTabClick(this, v));
    }

    View view21 = this.greenTab;
    if (view21 != null) {
      view21.setOnClickListener((v) -> onGreenTabClick(this, v));
    }

    View view22 = this.greyTab;
    if (view22 != null) {
      view22.setOnClickListener((v) -> onGreyTabClick(this, v));
    }

    // Initial state: the "all" tab is highlighted without notifying the listener.
    selectAll(false);

  }
}
