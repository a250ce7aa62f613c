/*
 * Feeds a RecyclerView with ingredient rows followed by one trailing empty cell.
 * onCreateViewHolder inflates the given row layout for type 1 and builds an EmptyCellViewHolder
 * otherwise. onBindViewHolder fills only ingredient holders: it sets the title and rating text,
 * picks a colour and an icon from the rating score, and hands each holder its ingredient and the
 * shared listener. A tap on a row then goes back to that listener with the row's adapter position.
 */
package welretix;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.R;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.IngredientColors;

import info.codecheck.android.model.Ingredient;
import info.codecheck.android.ui.BaseActivity;
import info.codecheck.android.ui.EmptyCellViewHolder;

import java.util.ArrayList;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class IngredientAdapter extends RecyclerView.Adapter {

  /**
   * Holds one row's views; the whole row view is its own click target, so a tap anywhere on it
   * reaches onClick.
   */
  public static final class IngredientViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private ImageView icon;
    private TextView subTextView;
    private TextView titleView;
    private Ingredient ingredient;
    private IngredientClickListener clickListener;

    public IngredientViewHolder(View view) {
      super(view);
      Intrinsics.checkNotNullParameter(view, "view");
      view.setOnClickListener(this);
      // Each lookup must find its view in the inflated layout, or the null check throws; the icon
      // id comes from the androidx.core R class, the two text ids from the app's R.
      View findViewById = view.findViewById(R.id.icon);
      Intrinsics.checkNotNullExpressionValue(findViewById, "view.findViewById(R.id.icon)");
      this.icon = (ImageView) findViewById;
      View findViewById2 = view.findViewById(info.codecheck.android.R.id.text_title);
      Intrinsics.checkNotNullExpressionValue(findViewById2, "view.findViewById(R.id.text_title)");
      this.titleView = (TextView) findViewById2;
      View findViewById3 = view.findViewById(info.codecheck.android.R.id.sub_text_view);
      Intrinsics.checkNotNullExpressionValue(findViewById3, "view.findViewById(R.id.sub_text_view)");
      this.subTextView = (TextView) findViewById3;
    }

    public final ImageView getIcon() {
      return this.icon;
    }

    public final TextView getSubTextView() {
      return this.subTextView;
    }

    public final TextView getTitleView() {
      return this.titleView;
    }

    public final void setClickListener(IngredientClickListener clickListener) {
      this.clickListener = clickListener;
    }

    public final void setIngredient(Ingredient ingredient) {
      this.ingredient = ingredient;
    }

    @Override
    public void onClick(View view) {
      Intrinsics.checkNotNullParameter(view, "view");
      // Until the first bind the listener is null and taps are ignored; afterwards the ingredient
      // reported is the one bound last to this holder.
      IngredientClickListener clickListener = this.clickListener;
      if (clickListener == null) {
        return;
      }
      clickListener.onIngredientClick(getAdapterPosition(), this.ingredient);
    }
  }

  private final BaseActivity activity;
  private final int layoutRes;
  private final ArrayList items;
  private final IngredientClickListener listener;
  private Resources resources;
  private final LayoutInflater inflater;
  public static final IngredientAdapter.Companion companion = new IngredientAdapter.Companion(null);

  public IngredientAdapter(BaseActivity act, ArrayList items, int layoutRes, IngredientClickListener listener) {
    super();
    Intrinsics.checkNotNullParameter(act, "act");
    Intrinsics.checkNotNullParameter(items, "items");
    Intrinsics.checkNotNullParameter(listener, "listener");
    this.activity = act;
    this.items = items;
    this.layoutRes = layoutRes;
    this.listener = listener;
    // The inflater and resources are taken from the activity once and reused for every row.
    LayoutInflater from = LayoutInflater.from(act);
    Intrinsics.checkNotNullExpressionValue(from, "from(act)");
    this.inflater = from;
    Resources resources = act.getResources();
    Intrinsics.checkNotNullExpressionValue(resources, "act.resources");
    this.resources = resources;
  }

  // A non-empty list gets one extra trailing cell after the ingredients.
  @Override
  public int getItemCount() {
    return (this.items.size() == 0) ? 0 : this.items.size() + 1;
  }

  @Override
  public int getItemViewType(int position) {
    // Positions inside the list are rows (type 1), and the one past it is the trailing cell (type
    // 2); with 3 items, positions 0 to 2 give 1 and position 3 gives 2.
    return position < this.items.size() ? 1 : 2;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
    Intrinsics.checkNotNullParameter(viewHolder, "viewHolder");
    // The trailing cell's holder is not an IngredientViewHolder, so items.get is only reached with
    // an index below items.size().
    if (viewHolder instanceof IngredientViewHolder) {
      Object object = this.items.get(position);
      Intrinsics.checkNotNullExpressionValue(object, "items[position]");
      Ingredient ingredient = (Ingredient) object;
      IngredientViewHolder ingredientVH = (IngredientViewHolder) viewHolder;
      ingredientVH.getTitleView().setText(ingredient.title);
      ingredientVH.getSubTextView().setText(ingredient.rateText);
      // A null ratingScore counts as 0 for both the text colour and the icon.
      ingredientVH.getSubTextView().setTextColor(IngredientColors.ingredientColor(ingredient.ratingScore != null ? ingredient.ratingScore.intValue() : 0, this.activity.getApplication()));
      ingredientVH.getIcon().setImageResource(IngredientColors.ratingIcon(ingredient.ratingScore != null ? ingredient.ratingScore.intValue() : 0));
      ingredientVH.setIngredient(ingredient);
      ingredientVH.setClickListener(this.listener);
    }
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    Intrinsics.checkNotNullParameter(parent, "parent");
    RecyclerView.ViewHolder viewHolder;
    // Any type other than 1 yields the trailing EmptyCellViewHolder.
    if (viewType == 1) {
      // attachToRoot is false because RecyclerView attaches the row itself; parent only supplies
      // the layout parameters.
      View view = this.inflater.inflate(this.layoutRes, parent, false);
      Intrinsics.checkNotNullExpressionValue(view, "inflater.inflate(\n      \u2026, false\n                )");
      viewHolder = new IngredientViewHolder(view);
    } else {
      BaseActivity act = this.activity;
      viewHolder = new EmptyCellViewHolder(act);
    }
    return viewHolder;
  }

  public static final class Companion {

    private Companion() {
    }

    public /* synthetic */ Companion(DefaultConstructorMarker $constructor_marker) {
      this();
    }
  }
}
