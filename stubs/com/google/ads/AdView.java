package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

/**
 * Stands in for the AdMob SDK's banner view (com.google.ads.AdView), which can't be had here: a plain
 * empty view of the banner's height that never fetches an ad.
 */
public class AdView extends View {
	/**
	 * publisherId is ignored.
	 */
	public AdView(Activity activity, AdSize size, String publisherId) {
		super(activity);
		setMinimumHeight((int) (size.height * activity.getResources().getDisplayMetrics().density));
		setBackgroundColor(Color.LTGRAY);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The height ignores the parent's spec and is always the banner's height in pixels.
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), getSuggestedMinimumHeight());
	}

	/**
	 * No ad network here: the banner stays empty.
	 */
	public void loadAd(AdRequest request) {
	}

	/**
	 * Nothing was fetched, so there is nothing to release.
	 */
	public void destroy() {
	}
}
