package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stand-in for the ad service's banner; the ad service is not rebuilt here. It loads no ad and
 * shows a grey box of the banner's size marked "Ad".
 */
public class AdView extends TextView {

	public AdView(Context context, String placementId, AdSize adSize) {
		super(context);
		float density = context.getResources().getDisplayMetrics().density;
		setLayoutParams(new ViewGroup.LayoutParams((int) (adSize.width * density), (int) (adSize.height * density)));
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.LTGRAY);
		setTextColor(Color.BLACK);
		setText("Ad");
	}

	/**
	 * Empty, and placementId goes unused; the real Audience Network loadAd requests an ad for that
	 * placement.
	 */
	public void loadAd() {
	}
}
