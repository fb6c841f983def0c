package com.lanvoria.wind.utility;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * The rate preference: a click opens the app's store page.
 */
public class PlusOnePreference extends Preference {

	public PlusOnePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The settings screen calls this on each resume. */
	public void onResume() {
		setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getContext().getPackageName())));
	}
}
