/*
 * Stand-in for the ad service's banner view (an ad service is not rebuilt here, and none is
 * reachable): every load fails, answered on the main thread after loadAd returns.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	
	private AdListener adListener;
	
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}
	
	/**
	 * Tells the listener set by then that the load failed; it never loads an ad.
	 */
	public void loadAd(AdRequest request) {
		// The request is ignored here, whereas the library's AdView sends it to the ad server.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (adListener != null) {
					adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
				}
			}
		});
	}
}
