// Stand-in for the Mobile Ads SDK's banner view (com.google.android.gms.ads.AdView): no ad server
// is contacted; the view takes the ad size and draws a plain light-grey rectangle so the banner
// area shows.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

public class AdView extends View {

	private static final int BANNER_COLOR = 0xFFDDDDDD;

	private AdSize adSize;
	private String adUnitId;
	private AdRequest lastRequest;

	public AdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
		requestLayout();
		invalidate();
	}

	public AdSize getAdSize() {
		return adSize;
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public String getAdUnitId() {
		return adUnitId;
	}

	/** Only remembers the request. */
	public void loadAd(AdRequest request) {
		this.lastRequest = request;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (adSize == null) {
			setMeasuredDimension(0, 0);
			return;
		}
		float density = getResources().getDisplayMetrics().density;
		int width = Math.round(adSize.getWidth() * density);
		int height = Math.round(adSize.getHeight() * density);
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(BANNER_COLOR);
	}
}
