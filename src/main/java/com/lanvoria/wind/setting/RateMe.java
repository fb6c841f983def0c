/*
 * One listener serves all three buttons and tells them apart by which. Only positive starts the
 * store page, and every button except neutral commits rate_done, which isShowDialog reads, so
 * Later is the only answer that asks again on the next back press.
 */
package com.lanvoria.wind.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * The rate dialog that the back key shows until the user has rated or declined, as kept in
 * "MyPrefs". Rate opens the store page, no thanks stops the asking and later only closes; each then
 * closes the screen, since the user pressed back.
 */
public class RateMe extends AlertDialog {

	private final SharedPreferences mPref;

	public RateMe(final Activity activity) {
		super(activity);
		mPref = activity.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
		setTitle("Rate this wallpaper");
		setMessage("If you like it, please rate it in the store.");
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == BUTTON_POSITIVE) {
					activity.startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://details?id=" + activity.getPackageName())));
				}
				if (which != BUTTON_NEUTRAL) {
					// commit writes at once, so the flag is saved before finish closes the screen.
					mPref.edit().putBoolean("rate_done", true).commit();
				}
				activity.finish();
			}
		};
		setButton(BUTTON_POSITIVE, "Rate", listener);
		setButton(BUTTON_NEGATIVE, "No, thanks", listener);
		setButton(BUTTON_NEUTRAL, "Later", listener);
	}

	public boolean isShowDialog() {
		// With nothing saved the default false makes this true, so the first back press always
		// asks.
		return !mPref.getBoolean("rate_done", false);
	}
}
