/*
 * Robolectric tests of the settings screen, driven the way a user would drive it: taps on
 * preference rows found by key, picks in the list dialog that a row opens, button presses, the
 * back key and activity results. State lives in static WallpaperService fields, in
 * WalllpaperSetting's refresh flag, in MyPrefs and in the store's paid answer. Before and After
 * reset the static flags and the paid answer that each test relies on, so one test's purchase or
 * refresh doesn't leak into the next.
 */
package com.lanvoria.wind.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lanvoria.wind.R;
import com.lanvoria.wind.WallpaperService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import billing.Store;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

	private ActivityController<Activity> controller;
	private WalllpaperSetting screen;
	private SharedPreferences prefs;

	@Before
	public void start() throws Exception {
		// Starts each test in the free version, whatever an earlier test bought.
		WallpaperService.isFullversionSupported = false;
		WalllpaperSetting.setRefreshNeeded(false);
		relaunch();
		prefs = screen.getSharedPreferences("MyPrefs", 0);
	}

	private void relaunch() throws Exception {
		controller = StartScreen.launch();
		screen = (WalllpaperSetting) controller.get();
		// Forgets dialogs from the launch and from earlier screens, so getLatestDialog sees only
		// what the test itself opens.
		ShadowDialog.reset();
	}

	/** Buys as a user would, with the paid answer that only a test may ask of the store. */
	private void buyFullVersion() {
		Store.answerPaid(true);
		screen.findViewById(R.id.fab).performClick();
		// Pausing and resuming makes the screen read full_version again, which is what hides fab,
		// the buy button.
		controller.pause().resume();
	}

	private void pressBack() {
		// Sends both halves of a press, as a device would, so the screen reacts whichever half it
		// handles.
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@After
	public void unpaid() {
		// Puts the store back to unpaid so that no later test inherits a purchase.
		Store.answerPaid(false);
	}

	/** Taps the preference row with this key. */
	private void tap(String key) {
		ListView list = screen.getListView();
		ListAdapter rows = list.getAdapter();
		// Walks the list adapter, so every row it lists can be found by key; a key that no row has
		// fails the test.
		for (int i = 0; i < rows.getCount(); i++) {
			if (key.equals(((Preference) rows.getItem(i)).getKey())) {
				// Clicks through the ListView so that the screen's own click handling runs, as it
				// does for a real tap.
				list.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("no row " + key);
	}

	/** The list of the dialog that a tap opened. */
	private ListView dialogList() {
		return (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
	}

	private ListAdapter rowsOf(String key) {
		tap(key);
		return dialogList().getAdapter();
	}

	private void pick(int position) {
		dialogList().performItemClick(null, position, position);
	}

	/** Presses a dialog button; the dialog hands the press on through the main looper. */
	private void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Without this idle the listener would not yet have run when the next line asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent started() {
		// Each call takes the next started intent off Robolectric's queue, so a second call gives
		// the following start, or null if there was none.
		return shadowOf(screen).getNextStartedActivity();
	}

	@Test
	public void opensWithListSearchIconBuyButtonAndAd() {
		ListAdapter rows = screen.getListView().getAdapter();
		assertEquals(12, rows.getCount());
		assertEquals("Background theme", ((Preference) rows.getItem(0)).getTitle());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.searchIcon_imagelist).getVisibility());
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.searchLayout_imagelist).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.fab).getVisibility());
		// The ad container holds exactly one view, the banner.
		assertEquals(1, ((LinearLayout) screen.findViewById(R.id.adViewContainer)).getChildCount());
	}

	@Test
	public void weatherConditionPickSavesThemeAndFlagsRefresh() {
		assertEquals(11, rowsOf("weather_condition").getCount());
		assertEquals("Clear", dialogList().getAdapter().getItem(0));
		pick(2);
		assertEquals(3, prefs.getInt("last_weather_conditon_num", 0));
		assertTrue(WalllpaperSetting.isRefreshNeeded());
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		tap("weather_condition");
		// The saved number is not always the position plus one: position 2 saves 3, but position 7
		// saves 9, as setThemeSelected(8) does.
		pick(7);
		assertEquals(9, prefs.getInt("last_weather_conditon_num", 0));
	}

	@Test
	public void premiumRowsStartThePurchaseWhichAnswersUnpaid() {
		tap("weather_condition");
		// Position 10 needs the full version; in the free version the pick saves nothing and goes
		// to the store, which answers unpaid with a toast.
		pick(10);
		assertFalse(prefs.contains("last_weather_conditon_num"));
		assertEquals("Store stand-in: full_version not paid", ShadowToast.getTextOfLatestToast());

		// Cleared so that the next check sees only the toast from the day/night pick.
		ShadowToast.reset();
		// Set beforehand to show that an unpaid pick leaves the current choice as it was.
		WallpaperService.isUserSelectDay = true;
		tap("checkbox_enableSound");
		// Automatic, position 2 of the day/night list, needs the full version.
		pick(2);
		assertTrue(WallpaperService.isUserSelectDay);
		assertEquals("Store stand-in: full_version not paid", ShadowToast.getTextOfLatestToast());
		assertFalse(WalllpaperSetting.isRefreshNeeded());
	}

	@Test
	public void buyButtonReachesTheStoreAndAPaidAnswerHidesIt() {
		// An unpaid click only toasts and saves nothing, so the button stays.
		screen.findViewById(R.id.fab).performClick();
		controller.pause().resume();
		assertFalse(prefs.getBoolean("full_version", false));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.fab).getVisibility());

		buyFullVersion();
		assertTrue(prefs.getBoolean("full_version", false));
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.fab).getVisibility());
	}

	@Test
	public void dayNightPicksForceDayOrNightAndTheFullVersionClearsBoth() {
		// Day/night uses the key checkbox_enableSound; by position its rows are day 0, night 1 and
		// automatic 2.
		assertEquals("Automatic", rowsOf("checkbox_enableSound").getItem(2));
		pick(1);
		assertTrue(WallpaperService.isUserSelectNight);
		assertFalse(WallpaperService.isUserSelectDay);
		tap("checkbox_enableSound");
		pick(0);
		assertTrue(WallpaperService.isUserSelectDay);
		assertFalse(WallpaperService.isUserSelectNight);
		assertTrue(WalllpaperSetting.isRefreshNeeded());

		// After the purchase, Automatic clears both forced flags instead of going to the store.
		buyFullVersion();
		tap("checkbox_enableSound");
		pick(2);
		assertFalse(WallpaperService.isUserSelectDay);
		assertFalse(WallpaperService.isUserSelectNight);
	}

	@Test
	public void windMillSpeedPicksSetTheSpeed() {
		assertEquals(4, rowsOf("WindMillSpeed").getCount());
		pick(0);
		// Position 0 sets 0.5 and position 3 sets 10; WallpaperService starts at 2.
		assertEquals(0.5f, WallpaperService.mWindMillSpeed, 0);
		tap("WindMillSpeed");
		pick(3);
		assertEquals(10f, WallpaperService.mWindMillSpeed, 0);
	}

	@Test
	public void performancePickOnlyClosesTheList() {
		assertEquals(3, rowsOf("performanceList").getCount());
		pick(1);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(WalllpaperSetting.isRefreshNeeded());
	}

	@Test
	public void shareStartsAChooserWithTheShareText() {
		tap("socialShare");
		Intent chooser = started();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The share intent travels inside the chooser as EXTRA_INTENT.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Best live wallpaper"));
	}

	@Test
	public void displayCheckBoxesSaveTheFourFlags() {
		// Double tap starts disabled in the free version.
		assertFalse(screen.findPreference("checkbox_EnableDoubleTAB").isEnabled());
		tap("checkbox_EnableWindMill");
		assertTrue(WallpaperService.mIsBigWindMillNeeded);
		assertTrue(prefs.getBoolean("mIsBigWindMillNeeded", false));

		// Sun and refresh start from whatever their static fields hold, so each check expects the
		// opposite of that value; a row that saved nothing would return the old value as the
		// default and fail.
		boolean sun = WallpaperService.isSun_displayed;
		tap("checkbox_sun");
		assertEquals(!sun, prefs.getBoolean("isSun_displayed", sun));
		boolean refresh = WallpaperService.isRefresh_displayed;
		tap("checkbox_showrefresh_button");
		assertEquals(!refresh, prefs.getBoolean("isRefresh_displayed", refresh));
	}

	@Test
	public void theFullVersionEnablesDoubleTapAndAutomaticWeatherWhichAsksAboutGps() throws Exception {
		assertFalse(screen.findPreference("checkbox_EnableAutoUpdate").isEnabled());
		buyFullVersion();
		// Cleared before the relaunch so that the tap below turns double tap on.
		WallpaperService.isEnableDoubleTab = false;
		// A new screen starts with the purchase already made.
		relaunch();
		tap("checkbox_EnableDoubleTAB");
		assertTrue(prefs.getBoolean("isEnableDoubleTab", false));

		// Only every second tap opens the GPS dialog; the first of each pair opens none.
		tap("checkbox_EnableAutoUpdate");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		tap("checkbox_EnableAutoUpdate");
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertNull(started());
		tap("checkbox_EnableAutoUpdate");
		tap("checkbox_EnableAutoUpdate");
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started().getAction());
	}

	@Test
	public void customPhotoStartsThePickerAndResultsFlagRefreshOrSaveTheBackground() {
		tap("custom_photo");
		Intent picker = started();
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		// The picker is asked to write its output to a file named background.jpg.
		Uri output = picker.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("background.jpg", output.getLastPathSegment());
		// An OK result flags a refresh, and the cancel after it clears the flag again.
		shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("data", 1));
		assertTrue(WalllpaperSetting.isRefreshNeeded());

		shadowOf(screen).receiveResult(picker, Activity.RESULT_CANCELED, null);
		assertFalse(WalllpaperSetting.isRefreshNeeded());

		Intent backgrounds = new Intent("backgrounds");
		// The action is arbitrary; only request code 11 routes the result to the background save,
		// which stores the result extra as current_bg.
		screen.startActivityForResult(backgrounds, 11);
		shadowOf(screen).receiveResult(backgrounds, Activity.RESULT_OK, new Intent().putExtra("result", 3));
		assertEquals(3, prefs.getInt("current_bg", 0));
		assertTrue(WalllpaperSetting.isRefreshNeeded());
	}

	@Test
	public void staticCallsSaveOnceTheScreenIsCreated() {
		// The static setters save through the screen that was created, so they work only after a
		// screen exists; setThemeSelected(8) saves 9.
		WalllpaperSetting.setThemeSelected(8);
		assertEquals(9, prefs.getInt("last_weather_conditon_num", 0));
		WalllpaperSetting.saveCurrentWeather(4);
		assertEquals(4, prefs.getInt("last_weather_conditon_num", 0));
		WalllpaperSetting.setBGImageSelected(2);
		assertEquals(2, prefs.getInt("current_bg", 0));
		assertEquals(2, WallpaperService.mCurrent_BG);
		assertTrue(prefs.getBoolean("last_updated_result", false));
	}

	@Test
	public void backAsksToRateAndRateOpensTheStorePage() throws Exception {
		pressBack();
		Dialog rate = ShadowDialog.getLatestDialog();
		assertTrue(rate instanceof RateMe && rate.isShowing());
		press((RateMe) rate, AlertDialog.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.lanvoria.wind", started().getDataString());
		assertTrue(screen.isFinishing());

		// The new screen reads the saved rate_done, so back now closes at once without a dialog.
		relaunch();
		pressBack();
		assertNull(ShadowDialog.getLatestDialog());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void laterAsksAgainAndNoThanksStopsAsking() throws Exception {
		pressBack();
		// Later only finishes the screen; the next launch asks again.
		press((RateMe) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEUTRAL);
		assertTrue(screen.isFinishing());
		relaunch();
		pressBack();
		press((RateMe) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertNull(started());
		assertTrue(screen.isFinishing());
		relaunch();
		pressBack();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void ratePreferenceOpensTheStorePage() {
		// Passes only if the preference's onResume ran during the launch, since that is where its
		// store intent is set.
		tap("rate");
		assertEquals("market://details?id=com.lanvoria.wind", started().getDataString());
	}
}
