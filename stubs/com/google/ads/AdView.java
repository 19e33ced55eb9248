// Stand-in for AdMob's banner (ads are not rebuilt): a box of the ad size in one solid colour that logs under "AdMob".
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.View;

public class AdView extends View {

	private final AdSize adSize;

	public AdView(Activity activity, AdSize adSize, String publisherId) {
		super(activity);
		this.adSize = adSize;
		setBackgroundColor(Color.rgb(255, 160, 0));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension((int) (adSize.width * density), (int) (adSize.height * density));
	}

	public void loadAd(AdRequest request) {
		Log.i("AdMob", "loadAd " + adSize);
	}

	public void destroy() {
		Log.i("AdMob", "destroy " + adSize);
	}
}
