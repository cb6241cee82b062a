package com.google.ads;

/**
 * SKELETON (issue 10).
 */
public class AdSize {
	public static final AdSize BANNER = new AdSize();
}
