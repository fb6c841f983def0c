/*
 * Robolectric tests of the settings screen's search bar. Each test opens the screen from the
 * launcher, opens search and fakes the Geocoder's answer through its shadow. The weather tests
 * start WeatherServer on the port that weather_url names, so getWeatherText reaches it. Lookups
 * run on the filter's thread, so the tests sleep and idle the main looper in turns until the
 * results are posted back, since one idle alone may come too early. The After step stops any
 * service a test left running, which frees the port for the next test.
 */
package com.lanvoria.wind.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.lanvoria.wind.R;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import weather.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	private WalllpaperSetting screen;
	private AutoCompleteTextView searchEdit;
	private HttpServer weatherService;

	@Before
	public void openSearch() throws Exception {
		// launch starts whatever activity the manifest names as launcher, and the cast holds only
		// while that activity is WalllpaperSetting.
		screen = (WalllpaperSetting) StartScreen.launch().get();
		searchEdit = screen.findViewById(R.id.searchEdit_imagelist);
		// The search layout starts invisible; this click shows it before any test types.
		screen.findViewById(R.id.searchIcon_imagelist).performClick();
	}

	@After
	public void stopWeatherService() {
		if (weatherService != null) {
			weatherService.stop(0);
		}
	}

	private int weatherPort() {
		// Takes the port from weather_url so that the server and the app agree; a URL without a
		// port gives -1, and the server then can't be created.
		return Uri.parse(screen.getString(R.string.weather_url)).getPort();
	}

	private void startWeatherService() throws Exception {
		// A relative path, so the tests must run from the project root.
		weatherService = WeatherServer.start(weatherPort(), Paths.get("stubs/weather/places.csv"));
	}

	/** The geocoder answers this one place for any text. */
	private void geocoderFinds(String line, double lat, double lng) {
		Address address = new Address(Locale.US);
		address.setAddressLine(0, line);
		address.setLatitude(lat);
		address.setLongitude(lng);
		// Reads the adapter's private mGeocoder by reflection, so renaming that field breaks these
		// tests.
		Geocoder geocoder = ReflectionHelpers.getField(searchEdit.getAdapter(), "mGeocoder");
		shadowOf(geocoder).setFromLocation(Arrays.asList(address));
	}

	/** Runs the main looper until another thread has posted what makes this true. */
	private void idleUntil(BooleanSupplier done) throws InterruptedException {
		// At most 500 rounds of 10 ms, about five seconds; it gives up without failing, so the
		// caller's next assertion is what reports a timeout.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			// The real sleep gives the filter thread time to work; idle then runs whatever it
			// posted to the main looper.
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Runs the main looper until the filter's thread has published the addresses. */
	private void awaitAddresses() throws InterruptedException {
		idleUntil(() -> searchEdit.getAdapter().getCount() > 0);
	}

	private Dialog awaitDialog() throws InterruptedException {
		idleUntil(() -> ShadowDialog.getLatestDialog() != null);
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Types the text, presses the IME search key and picks the first address of the drop-down.
	 * Robolectric lays out no drop-down rows, so the pick goes straight to the listener that a tap
	 * on the first row reaches.
	 */
	private void searchAndPick(String text) throws InterruptedException {
		searchEdit.setText(text);
		// The IME search action looks up at once, without the typing delay that the first test
		// measures.
		searchEdit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		awaitAddresses();
		searchEdit.getOnItemClickListener().onItemClick(null, null, 0, 0);
	}

	@Test
	public void typingLooksUpAfterTheWaitAndClearAndBackWork() throws Exception {
		assertEquals(View.VISIBLE, screen.findViewById(R.id.searchLayout_imagelist).getVisibility());
		geocoderFinds("Seattle, WA", 47.6, -122.3);
		searchEdit.setText("Seattle");
		// One millisecond short of the delay after which typing starts a lookup, so the count
		// checked below must still be 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(799));
		// The real sleep and idle would let a lookup that had started too early publish, so a
		// count of 0 proves that none started.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, searchEdit.getAdapter().getCount());
		// This last millisecond completes the 800 ms since the text changed, which starts the
		// lookup.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		awaitAddresses();
		assertEquals("Seattle, WA", ((Address) searchEdit.getAdapter().getItem(0)).getAddressLine(0));

		assertEquals(View.VISIBLE, screen.findViewById(R.id.alldelete_txt).getVisibility());
		screen.findViewById(R.id.alldelete_txt).performClick();
		assertEquals("", searchEdit.getText().toString());
		// searchBackKeyLayout closes search and hides the layout again, as it was at start.
		screen.findViewById(R.id.searchBackKeyLayout).performClick();
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.searchLayout_imagelist).getVisibility());
	}

	@Test
	public void theImeSearchKeyLooksUpAtOnceAndDropsDownTheAddresses() throws Exception {
		geocoderFinds("Seattle, WA", 47.6, -122.3);
		searchEdit.setText("Seattle");
		searchEdit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		awaitAddresses();
		assertEquals(1, searchEdit.getAdapter().getCount());
		// isPopupShowing proves that the results reached the drop-down, not only the adapter.
		assertTrue(searchEdit.isPopupShowing());
	}

	@Test
	public void pickingAPlaceShowsItsWeatherAndOkSavesTheCondition() throws Exception {
		startWeatherService();
		geocoderFinds("San Francisco, CA", 37.79, -122.4);
		searchAndPick("San Francisco");

		// The pick saves the address's position, which getWeatherText then sends to the service.
		assertEquals(37.79f, screen.getSharedPreferences("MyPrefs", 0).getFloat("current_latitude", 0), 1e-4);
		Dialog weather = awaitDialog();
		assertEquals("San Francisco, CA", ((TextView) weather.findViewById(R.id.city_field)).getText().toString());
		// The dialog shows the position the app sent, which WeatherServer echoes back in place of
		// its row's own.
		assertEquals("lat:37.79 Long:-122.4", ((TextView) weather.findViewById(R.id.updated_field)).getText().toString());
		assertEquals("FOG", ((TextView) weather.findViewById(R.id.details_field)).getText().toString());
		// Sunrise and sunset arrive as hhmm numbers and show as hours.minutes, so 712 shows as
		// 7.12 and 1704 as 17.04.
		assertEquals("Humidity: 85 WindSpeed: 12MPH\nSunrise:7.12  Sunset:17.04",
				((TextView) weather.findViewById(R.id.details_field1)).getText().toString());
		assertEquals("58 \u00B0F", ((TextView) weather.findViewById(R.id.current_temperature_field)).getText().toString());

		// Cleared first so that the check after OK proves that OK set it.
		WalllpaperSetting.setRefreshNeeded(false);
		weather.findViewById(R.id.button1).performClick();
		// OK saves the answer's condition number, 7 for this place.
		assertEquals(7, screen.getSharedPreferences("MyPrefs", 0).getInt("last_weather_conditon_num", 0));
		assertTrue(WalllpaperSetting.isRefreshNeeded());
	}

	@Test
	public void aPlaceWithoutWeatherShowsErrorAndASlowServiceThatHangsUpFreezesNothingAndToasts()
			throws Exception {
		startWeatherService();
		geocoderFinds("Honolulu, HI", 21.3, -157.86);
		searchAndPick("Honolulu");
		// No row lies near enough, so the server answers 404, getWeatherText returns null and the
		// dialog shows ERROR as the city.
		assertEquals("ERROR", ((TextView) awaitDialog().findViewById(R.id.city_field)).getText().toString());

		// Nulled so that the After step doesn't stop it a second time; stopping it frees the port
		// for the slow socket below.
		weatherService.stop(0);
		weatherService = null;
		// Forgets the ERROR dialog so that the final assertNull proves no new dialog opened.
		ShadowDialog.reset();
		// The service now takes two seconds to hang up without answering.
		try (ServerSocket slowService = new ServerSocket(weatherPort(), 5, InetAddress.getLoopbackAddress())) {
			// Accepts each call, holds it two seconds without sending a byte and then hangs up;
			// the loop ends when closing the server socket makes accept throw.
			new Thread(() -> {
				try {
					while (true) {
						try (Socket call = slowService.accept()) {
							Thread.sleep(2000);
						}
					}
				} catch (Exception closed) {
				}
			}).start();
			screen.findViewById(R.id.searchIcon_imagelist).performClick();
			long start = System.nanoTime();
			searchAndPick("Honolulu");
			// The pick must return within one second while the call takes two, which proves the
			// weather fetch doesn't run on the main thread.
			assertTrue(System.nanoTime() - start < 1_000_000_000L);
			// The toast comes once the hung-up call fails on the other thread and the failure is
			// posted back.
			idleUntil(() -> ShadowToast.getLatestToast() != null);
		}
		// The position is saved even though no weather arrived.
		assertEquals(21.3f, screen.getSharedPreferences("MyPrefs", 0).getFloat("current_latitude", 0), 1e-4);
		assertEquals("The weather service can't be reached", ShadowToast.getTextOfLatestToast());
		// A failed fetch opens no dialog; only the toast tells the user.
		assertNull(ShadowDialog.getLatestDialog());
	}
}
