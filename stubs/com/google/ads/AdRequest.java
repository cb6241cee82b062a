package com.google.ads;

/**
 * SKELETON (issue 10).
 */
public class AdRequest {
}
