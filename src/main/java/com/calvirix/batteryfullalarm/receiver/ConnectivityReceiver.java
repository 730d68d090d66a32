/*
 * Turns each connectivity broadcast into exactly one listener call, either restored or lost.
 * setListener must be called before the receiver is registered, because onReceive calls the
 * listener without checking it.
 */
package com.calvirix.batteryfullalarm.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Receives CONNECTIVITY_ACTION and tells its listener whether the device is now connected.
 */
public class ConnectivityReceiver extends BroadcastReceiver {
	
	/**
	 * Told of each connectivity change.
	 */
	public interface ConnectivityListener {
		void onConnectivityLost();
		
		void onConnectivityRestored();
	}
	
	private ConnectivityListener listener;
	
	/**
	 * Sets the listener told of each change.
	 */
	public void setListener(ConnectivityListener listener) {
		this.listener = listener;
	}
	
	/**
	 * The broadcast's EXTRA_NO_CONNECTIVITY, then the active network, decide which the listener
	 * hears.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		
		// The result is restored only when the extra does not report no connectivity and an active
		// network exists and is connected. The extra defaults to false when it is absent, as with
		// a bare CONNECTIVITY_ACTION. A null active network counts as lost.
		if (!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)
				&& info != null && info.isConnected()) {
			listener.onConnectivityRestored();
		} else {
			listener.onConnectivityLost();
		}
	}
}
