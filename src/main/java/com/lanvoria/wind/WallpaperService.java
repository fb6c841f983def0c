/*
 * Holds the wallpaper's settings in public static fields that any code may read or write, and
 * fetches the weather for the saved position. getWeatherText builds a GET query from the saved
 * coordinates, reads the body as Properties key=value lines and copies each key into a Weather. It
 * reads MyPrefs through OceanApplication.context, so it must run after the Application's onCreate.
 * It also blocks on the network, so it must be called off the main thread, where Android refuses
 * network calls.
 */
package com.lanvoria.wind;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanvoria.wind.utility.Weather;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

/**
 * The live wallpaper's shared state, which the settings screen reads and writes. The wallpaper
 * engine that draws with it is not part of this code.
 */
public class WallpaperService {

	public static boolean isFullversionSupported = false;
	public static boolean isUserSelectDay = false;
	public static boolean isUserSelectNight = false;
	public static boolean isEnableDoubleTab = false;
	public static boolean isRefresh_displayed = false;
	public static boolean isSun_displayed = false;
	public static boolean mIsBigWindMillNeeded = false;
	public static float mWindMillSpeed = 2f;
	public static int mCurrent_BG = 0;

	/**
	 * Asks the weather service (the weather_url setting) about the place saved as current_latitude
	 * and current_longitude in "MyPrefs". Returns null when the service has no weather for it, and
	 * throws when the service can't be reached.
	 */
	public static Weather getWeatherText() throws IOException {
		Context context = OceanApplication.context;
		SharedPreferences pref = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
		// A position never saved sends 0 for both, as lat=0.0&lng=0.0, and Float.toString writes
		// 37.79 as lat=37.79.
		URL url = new URL(context.getString(R.string.weather_url) + "?lat=" + pref.getFloat("current_latitude", 0)
				+ "&lng=" + pref.getFloat("current_longitude", 0));
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		// getResponseCode sends the request; any status but 200, such as a 404, gives null.
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			return null;
		}
		Properties answer = new Properties();
		answer.load(new InputStreamReader(connection.getInputStream(), "UTF-8"));

		Weather weather = new Weather();
		weather.city = answer.getProperty("city");
		weather.state = answer.getProperty("state");
		// A missing key gives null from getProperty; parseFloat then throws a NullPointerException
		// and parseInt a NumberFormatException, neither of them an IOException.
		weather.lat = Float.parseFloat(answer.getProperty("lat"));
		weather.lng = Float.parseFloat(answer.getProperty("lng"));
		weather.weathertext = answer.getProperty("weathertext");
		weather.humidity = Integer.parseInt(answer.getProperty("humidity"));
		weather.windSpeed = Integer.parseInt(answer.getProperty("windSpeed"));
		weather.SunRiseTime = Integer.parseInt(answer.getProperty("SunRiseTime"));
		weather.SunSetTime = Integer.parseInt(answer.getProperty("SunSetTime"));
		weather.temperature = Integer.parseInt(answer.getProperty("temperature"));
		weather.weatherCnd = answer.getProperty("weatherCnd");
		return weather;
	}
}
