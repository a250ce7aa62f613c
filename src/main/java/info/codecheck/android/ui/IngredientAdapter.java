/*
 * Lists ratings with banner rows mixed in. The banners array maps a rating index to the banner
 * shown just before that rating. bannersBefore and bannerAt turn adapter positions into rating
 * indexes and banner views, so getItemCount, getItemViewType and onBindViewHolder agree on one
 * layout. Rating rows inflate layoutId and show the name, text, colour and icon; banner rows are
 * empty FrameLayouts that the banner view is moved into on bind.
 */
package info.codecheck.android.ui;

import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.IngredientColors;
import app.ui.RatingUtils;
import info.codecheck.android.R;
import info.codecheck.android.model.Label;
import info.codecheck.android.model.RatedIngredient;
import info.codecheck.android.model.Rating;

import java.util.List;

/**
 * Rows of ratings (ingredients or labels) of the older product screens: the name, the rating
 * text in the rating's colour and its icon. A tap tells the listener. A banner given for a
 * position is shown in its own row before the rating at that position.
 */
public class IngredientAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private static final int TYPE_RATING = 1;
	private static final int TYPE_BANNER = 2;

	private final BaseActivity activity;
	private final List<? extends Rating> items;
	private final int layoutId;
	private final IngredientClickListener listener;
	private final SparseArray<? extends View> banners;

	public IngredientAdapter(BaseActivity activity, List<? extends Rating> items, int layoutId,
							 IngredientClickListener listener, SparseArray<? extends View> banners) {
		this.activity = activity;
		this.items = items;
		this.layoutId = layoutId;
		this.listener = listener;
		this.banners = banners;
	}

	/**
	 * Counts the banner rows above a position. The banner with the i-th smallest key k sits at row
	 * k + i, because i banners come before it. Keys 0 and 2 with three ratings give the rows
	 * banner, r0, r1, banner, r2; for position 4 both banners (rows 0 and 3) lie above, so 4 - 2
	 * gives rating 2.
	 */
	private int bannersBefore(int position) {
		int n = 0;
		if (banners != null) {
			for (int i = 0; i < banners.size(); i++) if (banners.keyAt(i) + i < position) n++;
		}
		return n;
	}

	/**
	 * Uses the same k + i row rule as bannersBefore and returns null when the position holds a
	 * rating.
	 */
	private View bannerAt(int position) {
		if (banners == null) return null;
		for (int i = 0; i < banners.size(); i++) if (banners.keyAt(i) + i == position) return banners.valueAt(i);
		return null;
	}

	@Override
	public int getItemCount() {
		// Each banner adds one row; a null banners array adds none.
		return items.size() + (banners == null ? 0 : banners.size());
	}

	@Override
	public int getItemViewType(int position) {
		return bannerAt(position) != null ? TYPE_BANNER : TYPE_RATING;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Banner rows get a bare FrameLayout, and the banner itself is added in onBindViewHolder.
		if (viewType == TYPE_BANNER) return new RecyclerView.ViewHolder(new FrameLayout(parent.getContext())) {};
		return new RatingHolder(LayoutInflater.from(activity).inflate(layoutId, parent, false));
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if (!(holder instanceof RatingHolder)) {
			FrameLayout frame = (FrameLayout) holder.itemView;
			frame.removeAllViews();
			View banner = bannerAt(position);
			// A view can have only one parent, so the banner is taken out of the row that held it
			// before, for example after a row is recycled.
			if (banner.getParent() != null) ((ViewGroup) banner.getParent()).removeView(banner);
			frame.addView(banner);
			return;
		}
		// Subtracting the banner rows above turns the adapter position into an index into items.
		Rating rating = items.get(position - bannersBefore(position));
		RatingHolder h = (RatingHolder) holder;
		h.rating = rating;
		h.title.setText(nameOf(rating));
		h.subText.setText(rating.text);
		h.subText.setTextColor(RatingUtils.getRatingColor(rating.score, activity));
		h.icon.setImageResource(IngredientColors.ratingIcon(rating.score));
	}

	/**
	 * Labels and rated ingredients show their name; any other rating shows its ingredient list
	 * text.
	 */
	private static String nameOf(Rating rating) {
		if (rating instanceof Label) return ((Label) rating).name;
		if (rating instanceof RatedIngredient) return ((RatedIngredient) rating).name;
		return rating.ingrListText;
	}

	private class RatingHolder extends RecyclerView.ViewHolder {
		final ImageView icon;
		final TextView title;
		final TextView subText;
		Rating rating;

		RatingHolder(View view) {
			super(view);
			icon = view.findViewById(R.id.icon);
			title = view.findViewById(R.id.text_title);
			subText = view.findViewById(R.id.sub_text_view);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The position passed is the adapter position, which counts banner rows too;
					// rating is the one set at the last bind.
					if (listener != null) listener.onItemClick(getAdapterPosition(), rating);
				}
			});
		}
	}
}
