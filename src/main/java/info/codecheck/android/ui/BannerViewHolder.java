package info.codecheck.android.ui;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import info.codecheck.android.R;
import info.codecheck.android.ui.util.BannerAd;

/** A list row that shows one banner slot of the older ad system in its ad container. */
public class BannerViewHolder extends RecyclerView.ViewHolder {
    private final ViewGroup container;

    public BannerViewHolder(View itemView) {
        super(itemView);
        container = itemView.findViewById(R.id.view_ad_container);
    }

    /** Moves the banner into this row; a view has one parent, so it leaves the row that held it. */
    public void bind(BannerAd banner) {
        if (banner.getParent() == container) return;
        if (banner.getParent() instanceof ViewGroup) ((ViewGroup) banner.getParent()).removeView(banner);
        container.removeAllViews();
        container.addView(banner);
    }
}
