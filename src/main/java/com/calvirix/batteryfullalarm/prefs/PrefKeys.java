/*
 * Holds the key names for the app's own SharedPreferences file, which is separate from the default
 * file that the settings screen writes. Every component reads and writes through these constants,
 * so they all use the same spelling.
 */
package com.calvirix.batteryfullalarm.prefs;

/**
 * Names of the app's own preferences, kept in the SharedPreferences file PREFS_NAME.
 */
public final class PrefKeys {
	
	/**
	 * The SharedPreferences file shared by the activity, the home screen and the monitor service.
	 */
	public static final String PREFS_NAME = "battery_full_alarm_prefs";
	
	/**
	 * Present once the first-run defaults have been written.
	 */
	public static final String KEY_INITIALIZED = "key_initialized";
	
	/**
	 * Whether the full-charge notification is posted.
	 */
	public static final String NOTIFY_FULL_CHARGE = "notify_full_charge";
	
	/**
	 * Whether sound is enabled.
	 */
	public static final String SOUND_ENABLED = "sound_enabled";
	
	/**
	 * The battery check interval in seconds.
	 */
	public static final String CHECK_INTERVAL = "check_interval";
	
	/**
	 * The constructor is private because only the constants are used and no instance is ever made.
	 */
	private PrefKeys() {
	}
}
