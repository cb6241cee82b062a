package org.belrarel.android.clock.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import org.belrarel.android.clock.ClockApplication;

/**
 * Shows one ad banner, or an empty GONE view when the database reports the app as ad free.
 */
public class AdsFragment extends Fragment {
	// statics
	private static final String TAG = AdsFragment.class.getSimpleName();
	private static final AdSize AD_SIZE = AdSize.BANNER;

	// fields
	private AdView adView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// get app
		ClockApplication app = (ClockApplication) getActivity().getApplication();

		// create the ad
		Log.d(TAG, "Initializing Ads...");
		adView = new AdView(getActivity(), AD_SIZE, "YOUR_ADMOB_PUBLISHER_ID");

		// hide if ad free
		boolean adFree = app.getDatabase().isAdFree();
		// Ad-free users still get the view back, only hidden, so the layout slot collapses and no
		// ad request is ever made.
		if (adFree == true) {
			this.adView.setVisibility(View.GONE);
		}
		else {
			this.adView.setVisibility(View.VISIBLE);

			// initiate a generic request to load it with an ad
			AdRequest adRequest = new AdRequest();
			this.adView.loadAd(adRequest);
		}

		return this.adView;
	}

	@Override
	public void onDestroyView() {
		// The view is made anew in onCreateView, so its ad is released with it.
		adView.destroy();
		super.onDestroyView();
	}
}
