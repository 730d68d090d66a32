/*
 * Runs in the background and checks the battery every two seconds through a Handler loop, posting
 * a notification when it reaches full while charging. onStartCommand starts the loop, and
 * pollRunnable calls checkBatteryLevel and reschedules itself. checkBatteryLevel calls
 * showFullNotification only while notificationSent is clear. Tone and vibration come from the
 * default preferences. Whether to post at all comes from the NOTIFY_FULL_CHARGE flag written by
 * the battery screen's switch. onTaskRemoved schedules a restart after the app's task is removed.
 */
package com.calvirix.batteryfullalarm;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.calvirix.batteryfullalarm.prefs.PrefKeys;

public class BatteryLevelMonitorService extends Service {
	
	/**
	 * Set when the alert is posted and cleared once the level drops below full or charging stops,
	 * so each charge cycle alerts once.
	 */
	private boolean notificationSent = false;
	
	private Handler handler;
	
	private Runnable pollRunnable = new Runnable() {
		@Override
		public void run() {
			checkBatteryLevel(); // Check battery percentage
			handler.postDelayed(this, 2000); // Re-run after 2 seconds
		}
	};
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// A Handler built with no looper binds to the calling thread, which for onStartCommand is
		// the main thread, so battery checks run there.
		handler = new Handler(); 
		
		// trigger first poll event immediately
		handler.post(pollRunnable); 
		
		super.onStartCommand(intent, flags, startId);
		
		// START_STICKY asks the system to recreate the service after killing it, which calls
		// onStartCommand again and restarts polling.
		return Service.START_STICKY;
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		Intent restartServiceIntent = new Intent(getApplicationContext(),
				this.getClass());
		
		restartServiceIntent.setPackage(getPackageName());
		
		PendingIntent restartServicePendingIntent = PendingIntent.getService(
				getApplicationContext(), 1, restartServiceIntent,
				PendingIntent.FLAG_ONE_SHOT);
		
		AlarmManager alarmService = (AlarmManager) getApplicationContext()
				.getSystemService(Context.ALARM_SERVICE);
		
		// ELAPSED_REALTIME counts from boot and does not wake the device; one second later the
		// one-shot pending intent starts this service again.
		alarmService.set(AlarmManager.ELAPSED_REALTIME,
				SystemClock.elapsedRealtime() + 1000,
				restartServicePendingIntent);

		super.onTaskRemoved(rootIntent);
	}
	
	private void checkBatteryLevel() {
		// A null receiver returns the sticky ACTION_BATTERY_CHANGED intent without registering
		// anything. It is null when no such broadcast exists, and the catch then skips this poll.
		Intent intent = this.registerReceiver(null, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));
		
		int status, level, scale;
		
		try {
			status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
			
			// battery level
			level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		} catch (NullPointerException e) {
			return;
		}
		
		// Level over scale gives a fraction: 100 of 100 gives 1.0, which is 100 percent and
		// triggers the alert, while 99 of 100 gives 99 percent and clears the flag.
		float batteryLevel = level / (float) scale;
		
		// FULL is treated like CHARGING, so a FULL reading at 100 percent still raises the alert.
		boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
				|| status == BatteryManager.BATTERY_STATUS_FULL;
		
		if (isCharging) {
			
			// Check battery level
			float batteryPercentage = batteryLevel * 100;

			if (batteryPercentage >= 100) {
				
				if (!notificationSent) {
					showFullNotification(Float.toString(batteryLevel));
					
					notificationSent = true;
				}
			} else  {
				notificationSent = false;
			}
		} else {
			notificationSent = false;
		}
	}
	
	private void showFullNotification(String batteryLevelStr) {
		
		// Open an MainActivity object, when user clicks the notification
		Intent intent = new Intent(this, MainActivity.class);
		
		// Create a TaskStack object
	    android.app.TaskStackBuilder stackBuilder = android.app.TaskStackBuilder.create(this);
	    // Add all Parent Activity of MainActivity with corresponding intent objects to TaskStack
	    // including MainActivity its self
	    stackBuilder.addParentStack(MainActivity.class);
	    // Add MainActivity to Intent
	    stackBuilder.addNextIntent(intent);
	    
	    PendingIntent pendingIntent = stackBuilder.getPendingIntent(
	        0, PendingIntent.FLAG_UPDATE_CURRENT);
	    
		// The named app store holds the alert on/off switch; the default preferences hold the tone
		// and vibration settings.
		SharedPreferences preferences = getApplicationContext()
				.getSharedPreferences(PrefKeys.PREFS_NAME, Context.MODE_PRIVATE); 
		
		
		SharedPreferences mainPref = PreferenceManager.
				getDefaultSharedPreferences(this);
		
		boolean notifyToneEnabled = mainPref.getBoolean(
				getString(R.string.KEY_TONE_NOTIF_SWITCH), true);
		
		boolean notifyVibrationEnabled = mainPref.getBoolean(
				getString(R.string.KEY_VIB_NOTIF_SWITCH), true);
		
		
		String toneName = mainPref.getString(
				"key_notification_tone", "");
		
		
		boolean notifyCharge = preferences
				.getBoolean(PrefKeys.NOTIFY_FULL_CHARGE, true);
		
		Uri soundUri = RingtoneManager.getDefaultUri(
				RingtoneManager.TYPE_NOTIFICATION);
		
		String notificationTone = mainPref.getString(
				getString(R.string.KEY_NOTIF_TONE), "");
		
		// An empty tone keeps the system default notification sound; otherwise the stored string
		// is parsed as a URI, falling back to the default if parsing throws.
		if (!notificationTone.isEmpty()) {
			try {
				soundUri = Uri.parse(notificationTone);
			} catch (Exception e) {
				soundUri = RingtoneManager.getDefaultUri(
						RingtoneManager.TYPE_NOTIFICATION);
			}
		}
		
		
		Notification notification = null;
	
		
			
			// The four branches differ only in DEFAULT_VIBRATE and the sound URI: both, tone only,
			// vibration only, or neither.
			if (notifyCharge) {
				if (notifyToneEnabled && notifyVibrationEnabled) {
					
					notification = new Notification.Builder(this)
							.setSmallIcon(R.mipmap.ic_launcher)
							.setContentTitle("Battery Full Alarm")
							.setAutoCancel(true)
							.setPriority(Notification.PRIORITY_MAX)
							.setDefaults(Notification.DEFAULT_VIBRATE)
							.setContentIntent(pendingIntent)
							.setContentText("Battery fully charged. Unplug charger.")
							.setSound(soundUri).setOngoing(false).build();
					
				} else if (notifyToneEnabled) {
					notification = new Notification.Builder(this)
							.setSmallIcon(R.mipmap.ic_launcher)
							.setContentTitle("Battery Full Alarm")
							.setAutoCancel(true)
							.setPriority(Notification.PRIORITY_MAX)
							.setContentIntent(pendingIntent)
							.setContentText("Battery fully charged. Unplug charger.")
							.setSound(soundUri).setOngoing(false).build();
					
				} else if (notifyVibrationEnabled) {
					notification = new Notification.Builder(this)
							.setSmallIcon(R.mipmap.ic_launcher)
							.setContentTitle("Battery Full Alarm")
							.setAutoCancel(true)
							.setPriority(Notification.PRIORITY_MAX)
							.setDefaults(Notification.DEFAULT_VIBRATE)
							.setContentIntent(pendingIntent)
							.setContentText("Battery fully charged. Unplug charger.")
							.setOngoing(false).build();
				} else {
					notification = new Notification.Builder(this)
							.setSmallIcon(R.mipmap.ic_launcher)
							.setContentTitle("Battery Full Alarm")
							.setAutoCancel(true)
							.setPriority(Notification.PRIORITY_MAX)
							.setContentIntent(pendingIntent)
							.setContentText("Battery fully charged. Unplug charger.")
							.setOngoing(false).build();
				}
				
			}
		// The same flag guards posting, so the notification is non-null here. The fixed id 5453
		// replaces an earlier full-charge notification instead of adding another.
		if (notifyCharge) {
			
			NotificationManager notifier = (NotificationManager) this
					.getSystemService(Context.NOTIFICATION_SERVICE);
			
			notifier.notify(5453, notification);
			
		}
	}
}
