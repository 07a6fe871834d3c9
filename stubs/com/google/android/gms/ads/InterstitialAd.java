// Stand-in for the Mobile Ads SDK's InterstitialAd (com.google.android.gms.ads.InterstitialAd):
// there is no ad server, so an ad never loads and show() does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void loadAd(AdRequest request) {
	}

	/** Always false: nothing is ever loaded. */
	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
