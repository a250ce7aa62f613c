package ads;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import info.codecheck.android.R;

/**
 * List row for an ad slot: the container the slot's AdLoader is placed in, the ad label above it
 * and the "remove ads" button. Adapters wire the button themselves.
 */
public class AdBannerViewHolder extends RecyclerView.ViewHolder {

    public final ViewGroup adView;
    public final View adLabel;
    public final View removeAdsButton;

    public AdBannerViewHolder(View itemView) {
        super(itemView);
        adView = itemView.findViewById(R.id.view_ad_container);
        adLabel = itemView.findViewById(R.id.ad_top_banner);
        removeAdsButton = itemView.findViewById(R.id.ad_switch_off);
    }

    /**
     * Places the loader in this row. A view has only one parent, so the loader is first taken out
     * of the row or container that held it, and this row's previous loader is removed.
     */
    public void bind(AdLoader adLoader) {
        if (adLoader.getParent() == adView) return;
        if (adLoader.getParent() instanceof ViewGroup) {
            ((ViewGroup) adLoader.getParent()).removeView(adLoader);
        }
        adView.removeAllViews();
        adView.addView(adLoader);
    }

    /** Shows or collapses the ad, its label and the remove-ads button. */
    public void setAdVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        adView.setVisibility(visibility);
        adLabel.setVisibility(visibility);
        removeAdsButton.setVisibility(visibility);
    }
}
