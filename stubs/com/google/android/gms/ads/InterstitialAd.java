// Stand-in for the Mobile Ads SDK's InterstitialAd (com.google.android.gms.ads.InterstitialAd):
// there is no ad server, so an ad never loads and show() does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

	private final Context context;
	private String adUnitId;
	private AdRequest lastRequest;

	public InterstitialAd(Context context) {
		this.context = context;
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	/** Only remembers the request. */
	public void loadAd(AdRequest request) {
		this.lastRequest = request;
	}

	/** Always false: nothing is ever loaded. */
	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
