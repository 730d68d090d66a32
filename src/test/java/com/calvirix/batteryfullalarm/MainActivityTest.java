/*
 * Tests MainActivity under Robolectric: first-run defaults and the service start, drawer
 * navigation with its fragments, titles, checked item and back stack, and the home-button drawer
 * toggle across configuration change and recreation. It also covers the settings and about
 * screens, the share action, and the banner's reaction to connectivity. The helper choose opens
 * the drawer and clicks an item, and settle then steps the looper and the drawer's scroll so the
 * slide ends before anything is asserted. The current screen is the fragment tagged top_frag, and
 * private fields are read by reflection where no accessor exists.
 */
package com.calvirix.batteryfullalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.preference.SwitchPreference;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ActivityChooserModel;
import android.widget.ListView;
import android.widget.ShareActionProvider;
import android.widget.TextView;

import com.calvirix.batteryfullalarm.prefs.PrefKeys;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	
	/**
	 * Robolectric gives each test a fresh application, so preferences written in one test do not
	 * reach the next.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	
	private void start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
		activity = controller.get();
	}
	
	private ListView drawerList() {
		return (ListView) activity.findViewById(R.id.drawer);
	}
	
	private DrawerLayout drawerLayout() {
		return (DrawerLayout) activity.findViewById(R.id.drawer_layout);
	}
	
	/**
	 * Robolectric never draws: steps the looper and the drawer's scroll until it settles.
	 */
	private void settle() {
		// 60 steps of 20 ms give 1.2 s of looper time. computeScroll is called each step because
		// no draw pass advances the drawer's scroller.
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			drawerLayout().computeScroll();
		}
	}
	
	/**
	 * Opens the drawer and chooses an item, as a person would.
	 */
	private void choose(int position) {
		// false opens the drawer without animation, so it is already open when the click lands.
		drawerLayout().openDrawer(drawerList(), false);
		// The view is null, and the position doubles as the item id.
		drawerList().performItemClick(null, position, position);
		settle();
	}
	
	private Fragment top() {
		return activity.getFragmentManager().findFragmentByTag("top_frag");
	}
	
	private String title() {
		return activity.getActionBar().getTitle().toString();
	}
	
	/**
	 * Reads a private field declared on type, which may be a superclass of the owner's class,
	 * because getDeclaredField does not search inherited fields.
	 */
	private Object field(Object owner, Class<?> type, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}
	
	@Test
	public void startShowsHomeWritesDefaultsAndStartsService() throws Exception {
		start();
		
		assertTrue(top() instanceof BatteryZenFragment);
		assertEquals("Battery Full Alarm", title());
		SharedPreferences prefs = app.getSharedPreferences(PrefKeys.PREFS_NAME,
				Context.MODE_PRIVATE);
		assertTrue(prefs.getBoolean(PrefKeys.KEY_INITIALIZED, false));
		assertTrue(prefs.getBoolean(PrefKeys.NOTIFY_FULL_CHARGE, false));
		assertTrue(prefs.getBoolean(PrefKeys.SOUND_ENABLED, false));
		assertEquals(2, prefs.getInt(PrefKeys.CHECK_INTERVAL, 0));
		// The settings screen's defaults are in the default SharedPreferences as well, before
		// Settings is ever opened.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app)
				.contains(app.getString(R.string.KEY_TONE_NOTIF_SWITCH)));
		assertEquals(BatteryLevelMonitorService.class.getName(),
				StartApp.startedServiceIntent().getComponent().getClassName());
	}
	
	@Test
	public void laterStartOnlyFillsMissingDefaults() {
		// With KEY_INITIALIZED already set, start must keep the stored false for
		// NOTIFY_FULL_CHARGE yet still add the missing SOUND_ENABLED and CHECK_INTERVAL.
		app.getSharedPreferences(PrefKeys.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putBoolean(PrefKeys.KEY_INITIALIZED, true)
				.putBoolean(PrefKeys.NOTIFY_FULL_CHARGE, false).commit();
		start();
		
		SharedPreferences prefs = app.getSharedPreferences(PrefKeys.PREFS_NAME,
				Context.MODE_PRIVATE);
		assertFalse(prefs.getBoolean(PrefKeys.NOTIFY_FULL_CHARGE, true));
		assertTrue(prefs.getBoolean(PrefKeys.SOUND_ENABLED, false));
		assertEquals(2, prefs.getInt(PrefKeys.CHECK_INTERVAL, 0));
	}
	
	@Test
	public void drawerItemsNavigateAndClose() {
		start();
		
		// Item 1 starts the system power-usage screen and closes the drawer.
		choose(1);
		assertEquals("android.intent.action.POWER_USAGE_SUMMARY",
				shadowOf(activity).getNextStartedActivity().getAction());
		assertFalse(drawerLayout().isDrawerOpen(drawerList()));
		
		// Item 3 opens the store page and leaves the drawer open. After checkActivities(true), a
		// start that no activity can handle throws in Robolectric, and the choice must still leave
		// the drawer open without failing the test.
		choose(3);
		assertEquals("market://details?id=com.calvirix.batteryfullalarm",
				shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(drawerLayout().isDrawerOpen(drawerList()));
		shadowOf(app).checkActivities(true);
		choose(3);
		assertTrue(drawerLayout().isDrawerOpen(drawerList()));
		
		// Choosing Home while Home is already shown adds no back stack entry.
		choose(0);
		assertTrue(top() instanceof BatteryZenFragment);
		assertEquals(0, activity.getFragmentManager().getBackStackEntryCount());
		assertFalse(drawerLayout().isDrawerOpen(drawerList()));
		
		choose(4);
		assertTrue(top() instanceof AboutFragment);
		assertEquals("About", title());
		assertEquals(4, drawerList().getCheckedItemPosition());
		
		// Going Home from another screen is pushed too, giving one entry for About and one for
		// Home, so the count is 2.
		choose(0);
		assertTrue(top() instanceof BatteryZenFragment);
		assertEquals("Battery Full Alarm", title());
		assertEquals(2, activity.getFragmentManager().getBackStackEntryCount());
	}
	
	/**
	 * Robolectric's ShadowActivity.onBackPressed only finishes, so this pops the back stack as
	 * Activity.onBackPressed does.
	 */
	@Test
	public void backRestoresTitleAndCheckedItem() {
		start();
		choose(2);
		choose(4);
		
		// Each pop must restore the title and the drawer's checked item of the screen below, not
		// only the fragment.
		activity.getFragmentManager().popBackStackImmediate();
		assertTrue(top() instanceof SettingsFragment);
		assertEquals("Settings", title());
		assertEquals(2, drawerList().getCheckedItemPosition());
		
		activity.getFragmentManager().popBackStackImmediate();
		assertTrue(top() instanceof BatteryZenFragment);
		assertEquals("Battery Full Alarm", title());
		assertEquals(0, drawerList().getCheckedItemPosition());
	}
	
	@Test
	public void homeButtonTogglesDrawerAndKeepsIndicatorInStep() throws Exception {
		start();
		
		// Returns true because the drawer toggle handles the home item.
		assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		settle();
		assertTrue(drawerLayout().isDrawerOpen(drawerList()));
		
		ActionBarDrawerToggle toggle = (ActionBarDrawerToggle) field(activity,
				MainActivity.class, "drawerToggle");
		// Progress is forced to 0 while the drawer is open, and onConfigurationChanged must sync
		// it back to 1, the open state.
		toggle.getDrawerArrowDrawable().setProgress(0f);
		activity.onConfigurationChanged(new Configuration(activity.getResources()
				.getConfiguration()));
		assertEquals(1f, toggle.getDrawerArrowDrawable().getProgress(), 0f);
		
		// Recreated, the open drawer and onPostCreate's syncState keep the indicator in step.
		controller.recreate();
		activity = controller.get();
		// Read again because recreation builds a new activity with its own toggle.
		toggle = (ActionBarDrawerToggle) field(activity, MainActivity.class, "drawerToggle");
		assertEquals(1f, toggle.getDrawerArrowDrawable().getProgress(), 0f);
		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		settle();
		assertFalse(drawerLayout().isDrawerOpen(drawerList()));
	}
	
	@Test
	public void settingsScreenShowsPreferencesUnderServiceKeys() {
		start();
		choose(2);
		
		SettingsFragment settings = (SettingsFragment) top();
		assertEquals("Settings", title());
		// The switches are found under string-resource keys, the same ones the service test writes
		// through.
		assertTrue(settings.findPreference(app.getString(R.string.KEY_TONE_NOTIF_SWITCH))
				instanceof SwitchPreference);
		assertTrue(settings.findPreference(app.getString(R.string.KEY_VIB_NOTIF_SWITCH))
				instanceof SwitchPreference);
		assertTrue(settings.findPreference("key_notification_tone") instanceof RingtonePreference);
		assertFalse(drawerLayout().isDrawerOpen(drawerList()));
	}
	
	@Test
	public void aboutScreenLinksStoreAndEmail() {
		start();
		choose(4);
		
		TextView developedBy = (TextView) activity.findViewById(R.id.tv_developed_by);
		assertEquals("Developed by: SampleStudio", developedBy.getText().toString());
		// Takes the first URLSpan in the range 0 to 30, which covers the whole developer text.
		URLSpan[] links = ((Spanned) developedBy.getText()).getSpans(0, 30, URLSpan.class);
		assertEquals("market://search?q=pub:SampleStudio", links[0].getURL());
		
		TextView clickHere = (TextView) activity.findViewById(
				R.id.tv_report_bug_suggest_feature_clickable);
		assertEquals("Click here", clickHere.getText().toString());
		// The underline comes from the paint flags, not from a span.
		assertTrue((clickHere.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0);
		clickHere.performClick();
		// The click starts a chooser wrapping an ACTION_SENDTO mailto Intent, which only mail apps
		// handle.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, email.getAction());
		assertEquals("mailto", email.getData().getScheme());
		assertEquals("support@mail.example", email.getData().getSchemeSpecificPart());
	}
	
	@Test
	public void shareItemSharesStoreAddress() {
		start();
		
		assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.shareActionItem)
				.getActionProvider() instanceof ShareActionProvider);
		// ShareActionProvider keeps its Intent in the ActivityChooserModel for its default history
		// file, so that model shows what was shared.
		Intent share = ActivityChooserModel.get(activity,
				ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME).getIntent();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals("http://play.google.com/store/apps/details?id=com.calvirix.batteryfullalarm",
				share.getStringExtra(Intent.EXTRA_TEXT));
	}
	
	@Test
	public void bannerHiddenAndReloadedOnlyAfterFailedLoad() throws Exception {
		start();
		AdView adView = (AdView) activity.findViewById(R.id.adView);
		// The banner is GONE after start because its first load fails and the failure hides it.
		assertEquals(View.GONE, adView.getVisibility());
		
		// A lost connection loads nothing; a restored one, after the failed load, loads again:
		// setupAds hides the banner.
		adView.setVisibility(View.VISIBLE);
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		// idle() runs the broadcast delivery and any load failure posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, adView.getVisibility());
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, adView.getVisibility());
		
		// After a load, a restored connection does nothing.
		((AdListener) field(adView, AdView.class, "adListener")).onAdLoaded();
		assertEquals(View.VISIBLE, adView.getVisibility());
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, adView.getVisibility());
	}
	
	@Test
	public void titleKeptAcrossRecreation() {
		start();
		choose(4);
		
		// recreate() goes through save and restore, so the About title must survive it.
		controller.recreate();
		activity = controller.get();
		assertTrue(top() instanceof AboutFragment);
		assertEquals("About", title());
	}
}
