package info.codecheck.android.ui.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import info.codecheck.android.CodecheckApplication;
import info.codecheck.android.ui.GoogleAdController;

/**
 * One banner slot of the older ad system: GoogleAdController hands it the result for its ad unit.
 * A loaded banner (or the house promotion shown in its place) is shown in it; a slot whose banner
 * failed stays empty and hidden.
 */
public class BannerAd extends FrameLayout implements CodecheckApplication.AdEventListener {
	private boolean ready;
	private CodecheckApplication.ExtendedBannerListener extendedBannerListener;

	public void setExtendedBannerListener(CodecheckApplication.ExtendedBannerListener listener) {
		extendedBannerListener = listener;
	}

	/** A banner whose height changes tells its listener the change and the new height. */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (extendedBannerListener != null && h != oldh) extendedBannerListener.onBannerExtended(this, h - oldh, h);
	}

	public BannerAd(Context context, String adUnitId, GoogleAdController.AdSlot slot) {
		super(context);
		setVisibility(GONE);
	}

	/** True once a banner is shown in the slot. */
	public boolean isReady() {
		return ready;
	}

	@Override
	public void onBannerLoaded(String placement, View view) {
		if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
		removeAllViews();
		addView(view);
		ready = true;
		setVisibility(VISIBLE);
	}

	@Override
	public void onBannerFailed(String placement) {
		removeAllViews();
		ready = false;
		setVisibility(GONE);
	}
}
