// Stand-in for Google Mobile Ads (not served by a registry): the full-screen ad; no ad is ever fetched,
// so it is never loaded and show() shows nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public final class InterstitialAd {
	private final String ERROR_TAG = "com.google.android.gms.ads.InterstitialAd: ";
	private Context mContext;
	private String mAdUnitId;

	public InterstitialAd(Context context) {
		mContext = context;
	}

	public void setAdUnitId(String adUnitId) {
		mAdUnitId = adUnitId;
	}

	public void loadAd(AdRequest adRequest) {
		// No ad network: nothing is fetched, so the ad stays not loaded.
	}

	public boolean isLoaded() {
		return false;
	}

	public void show() {
		Log.e(ERROR_TAG + "show", "The interstitial has not loaded.");
	}
}
