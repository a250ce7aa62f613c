/*
 * Binds a home feed card either as a news article (bindNews) or as a welcome card that leads to
 * the how-it-works flow (bindWelcomeCard). Both methods write to the same card, image, text, wave
 * and pill views, and each sets height, image source, visibility, text sizes, gravity and colours
 * itself. The welcome card logs an event with connection parameters each time it is bound, and
 * logs another when tapped, just before its listener runs. Article images come from a bundled
 * drawable when one matches the item, and Picasso loads them otherwise.
 */
package app.news;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.FontManager;

import info.codecheck.android.R;

import com.squareup.picasso.Picasso;

import info.codecheck.android.model.NewsItem;
import info.codecheck.android.ui.BaseActivity;

import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;

public final class HomeNewsViewHolder extends RecyclerView.ViewHolder {
    private CardView cardView;
    private final ImageView imageView;
    private final TextView titleView;
    private final TextView headlineView;
    private final ImageView waveView;
    private final ImageView pillView;
    private final TextView pillTextView;

    public HomeNewsViewHolder(View itemView) {
        super(itemView);
        Intrinsics.checkNotNullParameter(itemView, "itemView");
        this.cardView = (CardView) itemView.findViewById(R.id.home_card);
        this.imageView = (ImageView) itemView.findViewById(R.id.home_image);
        this.titleView = (TextView) itemView.findViewById(R.id.home_title);
        this.headlineView = (TextView) itemView.findViewById(R.id.home_headline);
        this.waveView = (ImageView) itemView.findViewById(R.id.wave_image);
        this.pillView = (ImageView) itemView.findViewById(R.id.anziegePill);
        this.pillTextView = (TextView) itemView.findViewById(R.id.anziegeText);
    }

    /**
     * Reads the connection parameter map, tags it with app_screen HOME SCREEN, logs
     * news_welcomecard_clicked, and only then calls the listener.
     */
    private static final void onWelcomeCardClick(NewsFeedAdapter.HowItWorksClickListener onHowItWorksClickListener, View view) {
        Intrinsics.checkNotNullParameter(onHowItWorksClickListener, "$onHowItWorksClickListener");
        HashMap appData = BaseActivity.codecheckApp.getConnectionParams();
        Intrinsics.checkNotNullExpressionValue(appData, "codecheckApp.getLatLongConnection()");
        appData.put("app_screen", "HOME SCREEN");
        BaseActivity.codecheckApp.logEventWithMapAndConnection("news_welcomecard_clicked", appData);
        onHowItWorksClickListener.onHowItWorksClick();
    }

    public final void bindNews(Context context, NewsItem item) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(item, "item");
        this.titleView.setText(item.headline);
        this.headlineView.setText(item.title);
        // The card height comes from item_home_height and overwrites any height that a
        // welcome-card bind left on a reused holder.
        this.cardView.getLayoutParams().height = context.getResources().getDimensionPixelSize(R.dimen.item_home_height);
        this.titleView.setTextSize(14.0f);
        this.headlineView.setTextSize(24.0f);
        this.headlineView.setTypeface(FontManager.Companion.getInstance().getTypeface("fonts/poppins_regular.otf", context.getAssets()), Typeface.BOLD);
        this.waveView.setVisibility(View.VISIBLE);
        // The pill shows only when advertorial is exactly 1.
        this.pillView.setVisibility(item.advertorial == 1 ? View.VISIBLE : View.GONE);
        this.pillTextView.setVisibility(item.advertorial == 1 ? View.VISIBLE : View.GONE);
        // The pill label is cyan and uses the advertorial string even while the pill is hidden.
        this.pillTextView.setTextColor(Color.CYAN);
        this.pillTextView.setText(R.string.advertorial);
        this.waveView.setImageResource(R.drawable.newswave);
        // Left and bottom, replacing the centring that the welcome card sets.
        this.headlineView.setGravity(Gravity.LEFT);
        this.titleView.setGravity(Gravity.BOTTOM);
        this.titleView.setTextColor(Color.BLACK);
        this.headlineView.setTextColor(Color.BLACK);
        this.imageView.setVisibility(View.VISIBLE);
        // Prefer a bundled drawable for the article image, otherwise load it remotely
        int identifier = context.getResources().getIdentifier("article_" + item.imageId, "drawable", context.getPackageName());
        if (identifier != 0) {
            // Cancelling first keeps an earlier remote request for this recycled view from
            // replacing the bundled image when that request completes.
            Picasso.get().cancelRequest(this.imageView);
            this.imageView.setImageResource(identifier);
            return;
        }
        // The remote image is resized to the item_home_width by item_home_height dimensions and
        // centre-cropped into the view.
        Picasso.get().load(BaseActivity.codecheckApp.getSession().getImageUrl(item.imageId, 1)).resizeDimen(R.dimen.item_home_width, R.dimen.item_home_height).centerCrop().into(this.imageView);
    }

    public final void bindWelcomeCard(Context context, final NewsFeedAdapter.HowItWorksClickListener onHowItWorksClickListener) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(onHowItWorksClickListener, "onHowItWorksClickListener");
        // The welcome card uses its own height dimension and a corner radius of 56 px.
        this.cardView.getLayoutParams().height = context.getResources().getDimensionPixelSize(R.dimen.home_hiw_card_height);
        this.cardView.setRadius(56.0f);
        this.imageView.setVisibility(View.VISIBLE);
        // Cancelling before the local image is set means an article load still pending for this
        // holder cannot overwrite it.
        Picasso.get().cancelRequest(this.imageView);
        this.imageView.setImageResource(R.drawable.home);
        // The wave and the advert pill are hidden here; bindNews sets them visible again as
        // needed.
        this.waveView.setVisibility(View.GONE);
        this.pillView.setVisibility(View.GONE);
        this.pillTextView.setVisibility(View.GONE);
        // The click listener goes on the whole item view, not only on the card.
        this.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                HomeNewsViewHolder.onWelcomeCardClick(onHowItWorksClickListener, view);
            }
        });
        // Removes any compound drawables from the title text.
        this.titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        this.titleView.setText(context.getString(R.string.welcome_card_title));
        this.headlineView.setText(context.getString(R.string.welcome_card_headline));
        // These colours resolve against the item view's context rather than the context that is
        // passed in.
        this.titleView.setTextColor(ContextCompat.getColor(this.itemView.getContext(), R.color.detail_text));
        this.headlineView.setTextColor(ContextCompat.getColor(this.itemView.getContext(), R.color.detail_title));
        this.titleView.setTextSize(12.0f);
        this.headlineView.setTextSize(26.0f);
        this.headlineView.setTypeface(FontManager.Companion.getInstance().getTypeface("fonts/poppins_regular.otf", context.getAssets()), Typeface.BOLD);
        this.headlineView.setGravity(Gravity.CENTER_HORIZONTAL);
        this.titleView.setGravity(Gravity.CENTER_HORIZONTAL);
        // news_welcomecard_view is logged on every call, so each rebind logs the event again.
        HashMap appData = BaseActivity.codecheckApp.getConnectionParams();
        Intrinsics.checkNotNullExpressionValue(appData, "codecheckApp.getLatLongConnection()");
        appData.put("app_screen", "HOME SCREEN");
        BaseActivity.codecheckApp.logEventWithMapAndConnection("news_welcomecard_view", appData);
    }
}
