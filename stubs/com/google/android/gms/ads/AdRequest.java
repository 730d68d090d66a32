/*
 * Stand-in for the ad service's AdRequest (an ad service is not rebuilt here): only the members
 * the app calls.
 */
package com.google.android.gms.ads;

public class AdRequest {
	
	/**
	 * The error code given when no ad service can be reached.
	 */
	public static final int ERROR_CODE_NETWORK_ERROR = 2;
	
	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
