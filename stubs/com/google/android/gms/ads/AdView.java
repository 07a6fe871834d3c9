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

	public AdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
		requestLayout();
		invalidate();
	}

	public void setAdUnitId(String adUnitId) {
	}

	/** No ad server: the banner stays the plain rectangle. */
	public void loadAd(AdRequest request) {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (adSize == null) {
			setMeasuredDimension(0, 0);
			return;
		}
		float density = getResources().getDisplayMetrics().density;
		int width = Math.round(adSize.widthDp * density);
		int height = Math.round(adSize.heightDp * density);
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(BANNER_COLOR);
	}
}
