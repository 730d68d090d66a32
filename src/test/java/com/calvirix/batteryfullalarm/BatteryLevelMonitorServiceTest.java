/*
 * Drives BatteryLevelMonitorService under Robolectric with sticky ACTION_BATTERY_CHANGED
 * broadcasts, advancing the main looper so that its poll runs, then reads the notification posted
 * with id 5453. setUp must run MainActivity first, because the activity writes the preference
 * defaults and makes the startService call whose Intent starts the service here. The tests check
 * one alarm per charge and its re-arming, the tone, vibration and notify settings, the skip when
 * no battery state exists, and the restart alarm after task removal.
 */
package com.calvirix.batteryfullalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.calvirix.batteryfullalarm.prefs.PrefKeys;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class BatteryLevelMonitorServiceTest {
	
	private Application app;
	private NotificationManager notifier;
	private ServiceController<BatteryLevelMonitorService> controller;
	
	/**
	 * Starts MainActivity and then the service it asked for, as Android would.
	 */
	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		notifier = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Running the activity first writes defaults such as NOTIFY_FULL_CHARGE and
		// CHECK_INTERVAL, and queues the startService call that startedServiceIntent waits for.
		Robolectric.buildActivity(MainActivity.class).setup();
		// Passes flags 0 and start id 1, as for a first start.
		controller = Robolectric.buildService(BatteryLevelMonitorService.class,
				StartApp.startedServiceIntent()).create().startCommand(0, 1);
	}
	
	/**
	 * Sends a battery state and lets one 2 s poll run.
	 */
	private Notification poll(int level, int status) {
		// A sticky broadcast stays stored, so the next poll reads this state even though it runs
		// after delivery. Scale is fixed at 100, so level is the percentage.
		app.sendStickyBroadcast(StartApp.battery(level, 100, status,
				BatteryManager.BATTERY_HEALTH_GOOD, 300, BatteryManager.BATTERY_PLUGGED_AC));
		// 2000 ms matches the default CHECK_INTERVAL of 2 seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		// Returns null when nothing with this id is posted, and the tests read null as the alarm
		// staying silent.
		return shadowOf(notifier).getNotification(5453);
	}
	
	private Notification full() {
		return poll(100, BatteryManager.BATTERY_STATUS_CHARGING);
	}
	
	private void unplug() {
		// Cancelling first stops a notification from the previous charge from being mistaken for a
		// new one. The discharging poll is what re-arms the alarm.
		notifier.cancelAll();
		poll(100, BatteryManager.BATTERY_STATUS_DISCHARGING);
	}
	
	@Test
	public void fullChargePostsNotification() {
		Notification notification = full();
		
		assertEquals("Battery Full Alarm", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Battery fully charged. Unplug charger.",
				notification.extras.getString(Notification.EXTRA_TEXT));
	}
	
	@Test
	public void alarmFiresOncePerChargeAndRearms() {
		full();
		notifier.cancelAll();
		// A second full poll in the same charge stays silent.
		assertNull(full());
		
		unplug();
		assertTrue(full() != null);
		
		notifier.cancelAll();
		// Level 99 while charging posts nothing but re-arms, so the next poll at 100 alarms again.
		assertNull(poll(99, BatteryManager.BATTERY_STATUS_CHARGING));
		assertTrue(full() != null);
		
		notifier.cancelAll();
		// Status FULL at 100 belongs to the same charge, so it stays silent. After an unplug it
		// alarms, which shows that FULL counts as a full charge just like CHARGING at 100.
		assertNull(poll(100, BatteryManager.BATTERY_STATUS_FULL));
		assertNull(full());
		unplug();
		assertTrue(poll(100, BatteryManager.BATTERY_STATUS_FULL) != null);
	}
	
	@Test
	public void pollWithoutBatteryBroadcastIsSkipped() {
		// Four seconds with no battery broadcast covers two poll intervals. Those polls must post
		// nothing and must not fail, and the service must still alarm once a broadcast arrives.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals(0, shadowOf(notifier).size());
		
		assertTrue(full() != null);
	}
	
	@Test
	public void notificationFollowsToneAndVibrationSettings() {
		// The first charge runs on the defaults: the default notification tone and vibration are
		// both on.
		Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		Notification both = full();
		assertEquals(defaultSound, both.sound);
		assertEquals(Notification.DEFAULT_VIBRATE, both.defaults & Notification.DEFAULT_VIBRATE);
		
		// These switches and the tone live in the default SharedPreferences under the settings
		// screen's keys, unlike NOTIFY_FULL_CHARGE, which is in the PrefKeys file. commit writes
		// synchronously, so the change is in place before the next poll, and it shows at the next
		// charge after an unplug.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean(app.getString(R.string.KEY_VIB_NOTIF_SWITCH), false)
				.putString(app.getString(R.string.KEY_NOTIF_TONE), "content://tones/7").commit();
		unplug();
		Notification toneOnly = full();
		assertEquals(Uri.parse("content://tones/7"), toneOnly.sound);
		assertEquals(0, toneOnly.defaults & Notification.DEFAULT_VIBRATE);
		
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean(app.getString(R.string.KEY_VIB_NOTIF_SWITCH), true)
				.putBoolean(app.getString(R.string.KEY_TONE_NOTIF_SWITCH), false).commit();
		unplug();
		Notification vibrationOnly = full();
		// With the tone switch off the sound is null, even though a tone URI is still stored.
		assertNull(vibrationOnly.sound);
		assertEquals(Notification.DEFAULT_VIBRATE, vibrationOnly.defaults & Notification.DEFAULT_VIBRATE);
		
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean(app.getString(R.string.KEY_VIB_NOTIF_SWITCH), false).commit();
		unplug();
		Notification neither = full();
		assertNull(neither.sound);
		assertEquals(0, neither.defaults & Notification.DEFAULT_VIBRATE);
		
		// With NOTIFY_FULL_CHARGE off nothing is posted, whatever the tone and vibration switches
		// say.
		app.getSharedPreferences(PrefKeys.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putBoolean(PrefKeys.NOTIFY_FULL_CHARGE, false).commit();
		unplug();
		assertNull(full());
	}
	
	@Test
	public void taskRemovedSchedulesRestartOneSecondLater() {
		// The clock is read before onTaskRemoved because Robolectric's clock moves only when the
		// looper is advanced. For example, a removal at 100000 ms must schedule the restart at
		// 101000 ms.
		long now = SystemClock.elapsedRealtime();
		controller.get().onTaskRemoved(null);
		
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app
				.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		// The alarm is the non-wakeup ELAPSED_REALTIME type, and its PendingIntent starts this
		// service again.
		assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
		assertEquals(now + 1000, alarm.getTriggerAtMs());
		assertTrue(shadowOf(alarm.operation).isService());
		assertEquals(BatteryLevelMonitorService.class.getName(), shadowOf(alarm.operation)
				.getSavedIntent().getComponent().getClassName());
	}
}
