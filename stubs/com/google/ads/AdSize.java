// Stand-in for the legacy AdMob SDK's ad size, which cannot be had here.
package com.google.ads;

/**
 * Size of an ad in dp; BANNER is the 320x50 banner.
 */
public class AdSize {

	public static final AdSize BANNER = new AdSize(320, 50);

	final int width;
	final int height;

	private AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
