/*
 * Boots the app as a device would and prints what a user would see: the title, drawer items, the
 * four battery texts, the notify switch and any notification. It also provides the battery and
 * startedServiceIntent helpers that the other test classes call, so any change to them affects
 * every test.
 */
package com.calvirix.batteryfullalarm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as a phone would, with Robolectric as its host: shows MainActivity, starts the
 * service it asked for, hands over one battery broadcast (-Dlevel, -Dscale, -Dstatus, -Dhealth,
 * -Dtemperature, -Dplugged) and prints the screen. Its name keeps it out of surefire's tests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	
	/**
	 * Builds the sticky ACTION_BATTERY_CHANGED intent that the battery would send.
	 */
	static Intent battery(int level, int scale, int status, int health, int temperature,
			int plugged) {
		// Temperature is in tenths of a degree, as BatteryManager reports it, so 312 means 31.2.
		return new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_SCALE, scale)
				.putExtra(BatteryManager.EXTRA_STATUS, status)
				.putExtra(BatteryManager.EXTRA_HEALTH, health)
				.putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature)
				.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
	}
	
	/**
	 * Waits for the Intent that MainActivity's background task passed to startService.
	 */
	static Intent startedServiceIntent() throws InterruptedException {
		Intent intent = null;
		// Polls up to 500 times with 10 ms real sleeps, about 5 s, because the start comes from a
		// background thread outside the paused main looper. If no start is seen in time it returns
		// null.
		for (int i = 0; intent == null && i < 500; i++) {
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			Thread.sleep(10);
		}
		return intent;
	}
	
	@Test
	public void start() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible()
				.get();
		Robolectric.buildService(BatteryLevelMonitorService.class, startedServiceIntent())
				.create().startCommand(0, 1);
		// Integer.getInteger reads a -D system property and falls back to the second argument when
		// the property is unset or not a number. For example, -Dlevel=80 gives 80, and no -Dlevel
		// gives 100.
		activity.sendStickyBroadcast(battery(Integer.getInteger("level", 100),
				Integer.getInteger("scale", 100),
				Integer.getInteger("status", BatteryManager.BATTERY_STATUS_CHARGING),
				Integer.getInteger("health", BatteryManager.BATTERY_HEALTH_GOOD),
				Integer.getInteger("temperature", 312),
				Integer.getInteger("plugged", BatteryManager.BATTERY_PLUGGED_AC)));
		// 2500 ms covers one 2 s poll plus delivery of the broadcast to the screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		
		System.out.println("Title: " + activity.getActionBar().getTitle());
		ListView drawer = (ListView) activity.findViewById(R.id.drawer);
		for (int i = 0; i < drawer.getCount(); i++) {
			System.out.println("Drawer item " + i + ": " + drawer.getItemAtPosition(i));
		}
		for (int id : new int[] { R.id.textPercentage, R.id.tv_status, R.id.tv_health,
				R.id.tv_temperature }) {
			System.out.println(((TextView) activity.findViewById(id)).getText());
		}
		Switch notify = (Switch) activity.findViewById(R.id.s_notify_full_charge);
		System.out.println(notify.getText() + ": " + (notify.isChecked() ? "on" : "off"));
		NotificationManager manager = (NotificationManager) activity
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// size() counts posted notifications, so "none" is printed only when nothing was posted.
		if (shadowOf(manager).size() == 0) {
			System.out.println("Notification: none");
		}
		for (Notification n : shadowOf(manager).getAllNotifications()) {
			System.out.println("Notification: " + n.extras.getString(Notification.EXTRA_TITLE)
					+ " - " + n.extras.getString(Notification.EXTRA_TEXT));
		}
	}
}
