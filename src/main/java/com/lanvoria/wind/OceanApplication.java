/*
 * Gives code that has no Context the Application through a static field that onCreate fills, which
 * WallpaperService.getWeatherText reads, and hands the purchase to Store, committing full_version
 * only from its paid callback.
 */
package com.lanvoria.wind;

import android.app.Application;
import android.content.Context;

import billing.Store;

/**
 * The wallpaper's Application. It sells the full version through the store.
 */
public class OceanApplication extends Application {

	/** The running application, for code that has no Context of its own. */
	static Context context = null;

	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
	}

	/**
	 * A paid answer saves full_version in "MyPrefs", which the settings screen reads on resume.
	 */
	public void startBillingProcess() {
		Store.buy(this, "full_version", new Runnable() {
			@Override
			public void run() {
				getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit().putBoolean("full_version", true).commit();
			}
		});
	}
}
