/*
 * Drives four filter tabs (all, red, green, grey) inside the activity's tabs_layout. bindViews
 * finds each tab with its count text and icon, colours the counts and fills them with the numbers
 * given to the constructor, and sets the icons. It then wires each tab's click and highlights the
 * all tab. Selecting a tab gives it the white selector background, clears the other three, and
 * tells the TabSelectionListener only when a tap caused it. bindViews needs the activity's content
 * view to contain tabs_layout; any view not found stays null and every step on it is skipped.
 */
package welretix;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import info.codecheck.android.R;

import kotlin.jvm.internal.Intrinsics;

public final class IngredientTabsController {

  /**
   * The all tab gets a count view but no icon view, unlike the other three tabs.
   */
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
  /**
   * Counts shown on the tabs, copied into the views only by bindViews; for example a redRating of
   * 5 shows as the text "5".
   */
  private int allRating;
  private int redRating;
  private int greenRating;
  private int greyRating;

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
   * Removing the background is what un-highlights a tab; the null check covers a tab that
   * bindViews did not find or has not bound yet.
   */
  private final void clearGreyBackground() {
    if (this.greyTab != null) {
      this.greyTab.setBackground(null);
    }
  }

  private final void clearAllBackground() {
    if (this.allTab != null) {
      this.allTab.setBackground(null);
    }
  }

  private final void clearGreenBackground() {
    if (this.greenTab != null) {
      this.greenTab.setBackground(null);
    }
  }


  private final void clearRedBackground() {
    if (this.redTab != null) {
      this.redTab.setBackground(null);
    }
  }

  /**
   * Tap handlers pass true so the selection is reported to the listener, unlike the silent initial
   * selection in bindViews.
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
   * Highlights this tab first, then clears the other three, and calls the listener last, after the
   * backgrounds are updated.
   */
  private final void selectGrey(boolean isClick) {
    if (this.greyTab != null) {
      this.greyTab.setBackground(ContextCompat.getDrawable(this.activity, R.drawable.ingr_tab_selector_white));
    }

    clearAllBackground();
    clearRedBackground();
    clearGreenBackground();

    if(isClick) listener.onGreyTabSelected();
  }

  /**
   * Same highlight-then-clear order as selectGrey, applied to the all tab.
   */
  private final void selectAll(boolean isClick) {
    if (this.allTab != null) {
      this.allTab.setBackground(ContextCompat.getDrawable(this.activity, R.drawable.ingr_tab_selector_white));
    }

    clearRedBackground();
    clearGreenBackground();
    clearGreyBackground();

    if(isClick) listener.onAllTabSelected();
  }

  private final void selectGreen(boolean isClick) {
    if (this.greenTab != null) {
      this.greenTab.setBackground(ContextCompat.getDrawable(this.activity, R.drawable.ingr_tab_selector_white));

    }
    clearAllBackground();
    clearRedBackground();
    clearGreyBackground();

    if(isClick) listener.onGreenTabSelected();
  }

  private final void selectRed(boolean isClick) {
    if (this.redTab != null) {
      this.redTab.setBackground(ContextCompat.getDrawable(this.activity, R.drawable.ingr_tab_selector_white));
    }
    clearAllBackground();
    clearGreenBackground();
    clearGreyBackground();

    if(isClick) listener.onRedTabSelected();

  }

  /**
   * Null until bindViews runs, and still null after it if the activity has no tabs_layout.
   */
  public final View getTabsLayout() {
    return this.tabsLayout;
  }

  public final void bindViews() {
    // Searches the activity's current view hierarchy, so it finds nothing if called before the
    // content view is set.
    this.tabsLayout = this.activity.findViewById(R.id.tabs_layout);
    // Every tab lookup is scoped to tabsLayout and guarded, so a missing layout leaves all four
    // tab fields null instead of throwing.
    this.allTab = this.tabsLayout == null ? null : this.tabsLayout.findViewById(R.id.all_ingr_tab);
    this.redTab = this.tabsLayout == null ? null : this.tabsLayout.findViewById(R.id.red_ingr_tab);
    this.greenTab = this.tabsLayout == null ? null : this.tabsLayout.findViewById(R.id.green_ingr_tab);
    this.greyTab = this.tabsLayout == null ? null : this.tabsLayout.findViewById(R.id.grey_ingr_tab);
    this.allTabItem = this.tabsLayout == null ? null : this.tabsLayout.findViewById(R.id.all_ingr_tab_item);
    this.redTabItem = this.tabsLayout == null ? null : this.tabsLayout.findViewById(R.id.red_ingr_tab_item);
    this.greenTabItem = this.tabsLayout == null ? null : this.tabsLayout.findViewById(R.id.green_ingr_tab_item);
    this.greyTabItem = this.tabsLayout == null ? null : this.tabsLayout.findViewById(R.id.grey_ingr_tab_item);
    // Each tab holds a child with the same ingr_rating_count id, so the lookup is done inside each
    // tab to get four distinct views; the result is cast to TextView.
    this.allCountView = this.allTab != null ? (TextView) this.allTab.findViewById(R.id.ingr_rating_count) : null;
    this.redCountView = this.redTab != null ? (TextView) this.redTab.findViewById(R.id.ingr_rating_count) : null;

    this.greenCountView = this.greenTab != null ? (TextView) this.greenTab.findViewById(R.id.ingr_rating_count) : null;

    this.greyCountView = this.greyTab != null ? (TextView) this.greyTab.findViewById(R.id.ingr_rating_count) : null;

    // Only the red, green and grey tabs get icons, looked up by the shared ingr_rating_icon id
    // inside each tab.
    this.redIconView = this.redTab != null ? (ImageView) this.redTab.findViewById(R.id.ingr_rating_icon) : null;

    this.greenIconView = this.greenTab != null ? (ImageView) this.greenTab.findViewById(R.id.ingr_rating_icon) : null;

    this.greyIconView = this.greyTab != null ? (ImageView) this.greyTab.findViewById(R.id.ingr_rating_icon) : null;

    // Each count takes its tab's colour; the all count takes the detail title colour.
    if (this.allCountView != null) {
      this.allCountView.setTextColor(ContextCompat.getColor(this.activity, R.color.detail_title));
    }

    if (this.redCountView != null) {
      this.redCountView.setTextColor(ContextCompat.getColor(this.activity, R.color.ingredient_red));
    }

    if (this.greenCountView != null) {
      this.greenCountView.setTextColor(ContextCompat.getColor(this.activity, R.color.ingredient_green));
    }

    if (this.greyCountView != null) {
      this.greyCountView.setTextColor(ContextCompat.getColor(this.activity, R.color.ingredient_grey));
    }

    if (this.allCountView != null) {
      this.allCountView.setText(String.valueOf(this.allRating));
    }

    if (this.redCountView != null) {
      this.redCountView.setText(String.valueOf(this.redRating));
    }

    if (this.greenCountView != null) {
      this.greenCountView.setText(String.valueOf(this.greenRating));
    }

    if (this.greyCountView != null) {
      this.greyCountView.setText(String.valueOf(this.greyRating));
    }

    if (this.redIconView != null) {
      this.redIconView.setImageDrawable(ContextCompat.getDrawable(this.activity, R.drawable.ingr_rating_red));
    }

    if (this.greenIconView != null) {
      this.greenIconView.setImageDrawable(ContextCompat.getDrawable(this.activity, R.drawable.ingr_rating_green));
    }

    if (this.greyIconView != null) {
      this.greyIconView.setImageDrawable(ContextCompat.getDrawable(this.activity, R.drawable.ingr_rating_grey));
    }

    // Each lambda keeps a reference to this controller; calling bindViews again re-reads the
    // views, replaces these listeners and resets the highlight to the all tab.
    if (this.allTab != null) {
      this.allTab.setOnClickListener((v) -> onAllTabClick(this, v));
    }

    if (this.redTab != null) {
      this.redTab.setOnClickListener((v) -> onRedTabClick(this, v));
    }

    if (this.greenTab != null) {
      this.greenTab.setOnClickListener((v) -> onGreenTabClick(this, v));
    }

    if (this.greyTab != null) {
      this.greyTab.setOnClickListener((v) -> onGreyTabClick(this, v));
    }

    // Initial state: the "all" tab is highlighted without notifying the listener.
    selectAll(false);

  }
}
