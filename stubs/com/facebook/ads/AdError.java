/*
 * Stand-in for the ad SDK, which is not rebuilt here: only what the app calls, and no ad is ever
 * served.
 */
package com.facebook.ads;

public class AdError {
}
