package ads;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;

import info.codecheck.android.monetization.SubscriptionManager;
import info.codecheck.android.ui.banners.AdSlot;

/**
 * The view that holds the banner of one ad slot. Callers request an ad with createAdView, set its
 * listener, and on success hand the ad view back through showAdView; on failure, or for
 * subscribers, they call removeAdView. The loader itself is what screens and list rows attach.
 */
public class AdLoader extends FrameLayout {

    private final AdSlot adSlot;
    /** The loaded ad now shown, or null. */
    private AdManagerAdView adView;

    public AdLoader(Context context, AdSlot adSlot) {
        super(context);
        this.adSlot = adSlot;
    }

    /**
     * Creates an ad view for this slot's unit and size and starts its request. The result is
     * delivered later on the main thread, so the caller's listener, set after this returns, gets
     * it.
     */
    public AdManagerAdView createAdView(Context context) {
        AdManagerAdView view = new AdManagerAdView(context);
        view.setAdUnitId(adSlot.getPlacementID());
        view.setAdSizes(adSlot.getAdSize());
        view.loadAd(new AdRequest.Builder().build());
        return view;
    }

    /** Shows a loaded ad view in place of the previous one, which is destroyed. */
    public void showAdView(AdManagerAdView view) {
        if (adView != null && adView != view) {
            adView.destroy();
        }
        removeAllViews();
        adView = view;
        addView(view, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setVisibility(VISIBLE);
    }

    /** Drops the shown ad, if any, and hides the slot. */
    public void removeAdView() {
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        removeAllViews();
        setVisibility(GONE);
    }

    /** True while an ad is shown and the user has no subscription; subscribers never see ads. */
    public boolean shouldShowAd() {
        return adView != null && !SubscriptionManager.Companion.getInstance().isSubscribed();
    }
}
