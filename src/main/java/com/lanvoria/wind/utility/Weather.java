/*
 * A plain holder that WallpaperService.getWeatherText fills key by key from the service's answer;
 * each field is named exactly as the answer key it comes from, letter case included.
 */
package com.lanvoria.wind.utility;

/**
 * The weather service's answer for one place. Sunrise and sunset are hhmm numbers, the temperature
 * is in degrees Fahrenheit and weatherCnd is the wallpaper's theme number as text.
 */
public class Weather {
	public String city;
	public String state;
	public float lat;
	public float lng;
	public String weathertext;
	public int humidity;
	public int windSpeed;
	public int SunRiseTime;
	public int SunSetTime;
	public int temperature;
	public String weatherCnd;
}
