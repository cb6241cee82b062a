package com.google.ads;

/**
 * Stands in for the AdMob SDK's ad sizes (com.google.ads.AdSize), which can't be had here: only the
 * banner, 50 dp high.
 */
public class AdSize {
	/**
	 * This has no width, unlike the SDK's 320 by 50 dp BANNER.
	 */
	public static final AdSize BANNER = new AdSize(50);

	final int height;

	private AdSize(int height) {
		this.height = height;
	}
}
