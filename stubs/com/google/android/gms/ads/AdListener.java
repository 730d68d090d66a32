/*
 * Stand-in for the ad service's AdListener (an ad service is not rebuilt here): only the members
 * the app calls, both doing nothing by default.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
	
	/**
	 * Called when an ad has loaded.
	 */
	public void onAdLoaded() {
	}
	
	public void onAdFailedToLoad(int errorCode) {
	}
}
