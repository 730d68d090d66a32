/*
 * Runs MainActivity with its home screen under Robolectric. A sticky battery broadcast, given a
 * second of looper time, must update the percentage, status, health and temperature texts. The
 * notify switch must show and write NOTIFY_FULL_CHARGE in the PrefKeys file.
 */
package com.calvirix.batteryfullalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.Switch;
import android.widget.TextView;

import com.calvirix.batteryfullalarm.prefs.PrefKeys;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BatteryZenFragmentTest {
	
	private MainActivity activity;
	
	private void start() {
		// setup() runs create, start and resume, and visible() attaches the window so that the
		// views are laid out.
		activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
	}
	
	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
	
	private void send(int level, int scale, int status, int health, int temperature) {
		activity.sendStickyBroadcast(StartApp.battery(level, scale, status, health, temperature,
				BatteryManager.BATTERY_PLUGGED_AC));
		// One second of looper time lets the broadcast be delivered and any main-thread work it
		// queues run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}
	
	@Test
	public void batteryBroadcastMovesArcAndSetsTexts() {
		start();
		// Level 45 of scale 50 shows 90%, the level over the scale. Temperature 367 is in tenths
		// of a degree and shows 36, so the fraction is dropped rather than rounded.
		send(45, 50, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_HEALTH_GOOD,
				367);
		
		assertEquals("90%", text(R.id.textPercentage));
		assertEquals("Status            : Charging", text(R.id.tv_status));
		assertEquals("Health            : Good", text(R.id.tv_health));
		assertEquals("Temperature  : 36 Degree Celsius", text(R.id.tv_temperature));
	}
	
	@Test
	public void statusAndHealthTextsFollowEachBroadcast() {
		start();
		send(100, 100, BatteryManager.BATTERY_STATUS_FULL, BatteryManager.BATTERY_HEALTH_OVERHEAT,
				400);
		assertEquals("100%", text(R.id.textPercentage));
		assertEquals("Status            : Battery Full", text(R.id.tv_status));
		assertEquals("Health            : Battery Overheating!!", text(R.id.tv_health));
		
		// NOT_CHARGING is shown with the same Discharging text as DISCHARGING.
		send(20, 100, BatteryManager.BATTERY_STATUS_NOT_CHARGING,
				BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE, 250);
		assertEquals("20%", text(R.id.textPercentage));
		assertEquals("Status            : Discharging", text(R.id.tv_status));
		assertEquals("Health            : Battery Over Voltage!!", text(R.id.tv_health));
		
		send(20, 100, BatteryManager.BATTERY_STATUS_DISCHARGING,
				BatteryManager.BATTERY_HEALTH_COLD, -50);
		assertEquals("Health            : Battery Cold", text(R.id.tv_health));
		assertEquals("Temperature  : -5 Degree Celsius", text(R.id.tv_temperature));
		
		// An unlisted health keeps the previous text.
		send(20, 100, BatteryManager.BATTERY_STATUS_DISCHARGING,
				BatteryManager.BATTERY_HEALTH_DEAD, 250);
		assertEquals("Health            : Battery Cold", text(R.id.tv_health));
	}
	
	@Test
	public void notifySwitchShowsAndStoresPreference() {
		SharedPreferences prefs = RuntimeEnvironment.getApplication()
				.getSharedPreferences(PrefKeys.PREFS_NAME, Context.MODE_PRIVATE);
		// Setting KEY_INITIALIZED keeps the first-run defaults from overwriting the false written
		// here, so the switch starts off.
		prefs.edit().putBoolean(PrefKeys.KEY_INITIALIZED, true)
				.putBoolean(PrefKeys.NOTIFY_FULL_CHARGE, false).commit();
		start();
		Switch notifySwitch = (Switch) activity.findViewById(R.id.s_notify_full_charge);
		assertFalse(notifySwitch.isChecked());
		
		notifySwitch.toggle();
		// Each toggle writes at once, so the value is read with no looper idling. Each getBoolean
		// default is the opposite of the expected value, so a missing key fails the assertion.
		assertTrue(prefs.getBoolean(PrefKeys.NOTIFY_FULL_CHARGE, false));
		notifySwitch.toggle();
		assertFalse(prefs.getBoolean(PrefKeys.NOTIFY_FULL_CHARGE, true));
	}
}
