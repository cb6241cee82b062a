package com.google.ads;

/**
 * Stands in for the AdMob SDK's ad request (com.google.ads.AdRequest), which can't be had here; it
 * carries nothing.
 */
public class AdRequest {
}
