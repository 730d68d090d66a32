/*
 * Lets tests that set a share Intent run under Robolectric by turning PackageMonitor registration
 * into no-ops. It takes effect only where the test configuration lists it as a shadow.
 */
package com.calvirix.batteryfullalarm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * A gap of the host, not of the app: Robolectric 4.18.1 at SDK 35 lacks
 * IPackageManager.registerPackageMonitorCallback, which ShareActionProvider.setShareIntent reaches
 * through PackageMonitor.register. This shadow makes registering and unregistering do nothing.
 */
@Implements(className = "com.android.internal.content.PackageMonitor", isInAndroidSdk = false)
public class ShadowPackageMonitor {
	
	/**
	 * Each register overload is shadowed, because any overload left out would still run the real
	 * code.
	 */
	@Implementation
	protected void register(Context context, Looper thread, boolean externalStorage) {
	}
	
	@Implementation
	protected void register(Context context, Looper thread, UserHandle user,
			boolean externalStorage) {
	}
	
	@Implementation
	protected void register(Context context, UserHandle user, Handler handler) {
	}
	
	/**
	 * Also a no-op, since nothing was ever registered to remove.
	 */
	@Implementation
	protected void unregister() {
	}
}
