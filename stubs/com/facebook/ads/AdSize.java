package com.facebook.ads;

/**
 * Stand-in for the ad service's banner size; the ad service is not rebuilt here.
 */
public class AdSize {

	public static final AdSize BANNER_320_50 = new AdSize(320, 50);

	final int width;
	final int height;

	private AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
