/*
 * Hosts the app's one screen: a navigation drawer, a banner ad, a share action and the start of
 * the battery monitor service. The drawer's positions 0 to 4 swap fragments into a single
 * container, open the system power usage screen or open the store page. Every fragment is placed
 * with the tag "top_frag". The back stack listener and onSaveInstanceState read that tag to keep
 * the action bar title and checked drawer entry matching the visible fragment. onCreate writes the
 * default preferences the service and battery screen read. A connectivity receiver retries the ad
 * after a failed load.
 */
package com.calvirix.batteryfullalarm;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ShareActionProvider;

import com.calvirix.batteryfullalarm.prefs.PrefKeys;
import com.calvirix.batteryfullalarm.receiver.ConnectivityReceiver;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class MainActivity extends Activity implements
		ConnectivityReceiver.ConnectivityListener {
	
	/* Starts the BatteryLevelMonitorService */
	private class ServiceStarterTask extends AsyncTask<Context, Void, Void> {

		@Override
		protected Void doInBackground(Context... contextList) {
			
			Intent monitorServiceIntent = new Intent(
					getApplicationContext(),
					BatteryLevelMonitorService.class);
			
			startService(monitorServiceIntent);
			return null;
		}
		
	}
	
	private ActionBarDrawerToggle drawerToggle;
	private DrawerLayout drawerLayout;
	private ListView drawerList;
	
	private AdView adView;
	
	private ConnectivityReceiver connectivityReceiver;
	
	private ShareActionProvider shareProvider;
	
	/**
	 * Bundle key that onSaveInstanceState writes the title under and onCreate reads it back from.
	 */
	private final String actionBarTitleKey = "ACTION_BAR_TITLE";
	
	/**
	 * Drawer positions; as constant variables they can serve as case labels in
	 * setupDrawerItemClicks, where positions 3 and 4 appear as literals.
	 */
	private final int homeIndex = 0;
	private final int powerUsageIndex = 1;
	private final int settingsIndex = 2;
	
	/**
	 * 0 means no result yet, 1 loaded, 2 failed; only 2 makes onConnectivityRestored request an ad
	 * again.
	 */
	private int adLoadState = 0; 
	
	private void registerConnectivityReceiver() {
		connectivityReceiver = new ConnectivityReceiver();
		connectivityReceiver.setListener(this);
		
		// Registered here and unregistered in onDestroy, so the registration spans the activity's
		// life.
		registerReceiver(connectivityReceiver, new IntentFilter(
			ConnectivityManager.CONNECTIVITY_ACTION));
	}
	
	private void adjustHomeIconPadding() {
		ImageView homeIcon = (ImageView) this
				.findViewById(android.R.id.home);

		// findViewById returns null when no view has android.R.id.home, so padding is set only if
		// it exists.
		if (homeIcon != null) {
			homeIcon.setPadding(5, 5, 15, 50);
		}
	}
	
	private void setupAds() {
		adView = (AdView) findViewById(R.id.adView);
		// GONE takes no space, so nothing shows until onAdLoaded makes the view visible.
		adView.setVisibility(AdView.GONE);
		
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				try {
					adView.setVisibility(AdView.VISIBLE);
				} catch(Exception e) {
				}
				
				adLoadState = 1;
			}
			
			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
				
				// Load the ad when internet connectivity is restored
				adLoadState = 2;
			}
		});
	}
	
	private void setupBackStackListener() {
		getFragmentManager().addOnBackStackChangedListener(
		  new FragmentManager.OnBackStackChangedListener() {
		     public void onBackStackChanged() {
		    	 // After any push or pop, a missing or unmatched fragment falls back to the home
		    	 // entry and leaves the title unchanged.
		    	 Fragment topFragment = getFragmentManager().findFragmentByTag("top_frag");
		    	 
		    	 int checkPosition = homeIndex;
		    	 
		    	 if (topFragment instanceof BatteryZenFragment) {
		    		 getActionBar().setTitle("Battery Full Alarm");
		    	 } else if (topFragment instanceof SettingsFragment) {
		    		 getActionBar().setTitle("Settings");
		    		 checkPosition = settingsIndex;
		    	 } else if (topFragment instanceof AboutFragment) {
		    		 getActionBar().setTitle("About");
		    		 checkPosition = 4;
		    	 }
		    	 
		    	 drawerList.setItemChecked(checkPosition, true);
		     }
		});
	}
	
	/**
	 * Not added to the back stack, so this first fragment is the root and back from it leaves the
	 * activity.
	 */
	private void showBatteryFragment() {
		Fragment mainFragment = new BatteryZenFragment();
		
		FragmentTransaction mainFragmentTransaction = getFragmentManager().beginTransaction();
		mainFragmentTransaction.replace(R.id.fl_battery_zen, mainFragment, "top_frag");
		mainFragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		mainFragmentTransaction.commit();
	}
	
	private void setupDrawerToggle() {
		drawerToggle = new ActionBarDrawerToggle(this,
				drawerLayout, R.string.navigation_drawer_open,
				R.string.navigation_drawer_close) {
		};
		
		drawerLayout.setDrawerListener(drawerToggle);
		
		// Enable the home / drawer button
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
	}

	private void setupDrawerItemClicks() {
		drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> currentParent,
					View view, int selectedIndex, long id) {
				
				switch (selectedIndex) {
				case homeIndex:
					Fragment topFragment = getFragmentManager().findFragmentByTag("top_frag");
					
					// Re-selecting home while the battery screen is on top only closes the drawer,
					// so no duplicate is pushed.
					if (!(topFragment instanceof BatteryZenFragment)) {
						showHomeFragment();
						getActionBar().setTitle("Battery Full Alarm");
						
						drawerLayout.closeDrawer(drawerList);
					} else {
						drawerLayout.closeDrawer(drawerList);
					}
					break;
				case powerUsageIndex:
					Intent intent = new Intent("android.intent.action.POWER_USAGE_SUMMARY");
					startActivity(intent);
					
					drawerLayout.closeDrawer(drawerList);
					break;
				case settingsIndex:
					showSettingsFragment();
					getActionBar().setTitle("Settings");
					
					drawerLayout.closeDrawer(drawerList);
					break;
				case 3:
					openMarketPage();
					break;
				case 4:
					showAboutFragment();
					getActionBar().setTitle("About");
					
					drawerLayout.closeDrawer(drawerList);
					break;
				}
			}
		});
	}
	
	private void showAboutFragment() {
		Fragment aboutFragment = new AboutFragment();
		
		FragmentTransaction aboutFragmentTransaction = getFragmentManager().beginTransaction();
		aboutFragmentTransaction.replace(R.id.fl_battery_zen, aboutFragment, "top_frag");
		aboutFragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		aboutFragmentTransaction.addToBackStack(null);
		aboutFragmentTransaction.commit();
	}
	
	private void openMarketPage() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(
				Uri.parse("market://details?id=com.calvirix.batteryfullalarm"));
		
		// Without a handler for the market scheme, startActivity throws ActivityNotFoundException,
		// which is swallowed so the tap does nothing.
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
		}
	}
	
	private void showHomeFragment() {
		Fragment mainFragment = new BatteryZenFragment();
		
		FragmentTransaction mainFragmentTransaction = getFragmentManager().beginTransaction();
		mainFragmentTransaction.replace(R.id.fl_battery_zen, mainFragment, "top_frag");
		mainFragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		// Unlike showBatteryFragment, this is added to the back stack, so back returns to the
		// previous screen.
		mainFragmentTransaction.addToBackStack(null);
		mainFragmentTransaction.commit();
	}
	
	private void showSettingsFragment() {
		Fragment settingsFragment = new SettingsFragment();
		
		FragmentTransaction settingsFragmentTransaction = getFragmentManager().beginTransaction();
		settingsFragmentTransaction.replace(R.id.fl_battery_zen, settingsFragment, "top_frag");
		settingsFragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		settingsFragmentTransaction.addToBackStack(null);
		settingsFragmentTransaction.commit();
	}
	
	private void setupDrawerList() {
		String[] aPages = getResources().getStringArray(
				R.array.drawer_list_array);
		
		drawerList = (ListView) findViewById(R.id.drawer);
		
		drawerList.setAdapter(new ArrayAdapter<String>(this,
			android.R.layout.simple_list_item_activated_1, aPages));
	}
	
	private void initDefaultPreferences() {
		SharedPreferences sPref = getApplicationContext().getSharedPreferences(
				PrefKeys.PREFS_NAME, Context.MODE_PRIVATE);
		
		boolean isAppInitialized = sPref
				.contains(PrefKeys.KEY_INITIALIZED); // App Preferences

		SharedPreferences.Editor editor = sPref.edit(); 
		
		// The first run writes every default and the KEY_INITIALIZED marker in one commit; later
		// runs add back any single missing key without touching existing values.
		if (!isAppInitialized) {
			editor.putBoolean(PrefKeys.NOTIFY_FULL_CHARGE, true); // Set true for
																// notification

			editor.putBoolean(PrefKeys.KEY_INITIALIZED, true);
			editor.putBoolean(PrefKeys.SOUND_ENABLED, true);

			// Setup default preference
			editor.putInt(PrefKeys.CHECK_INTERVAL, 2);

			// Save the preferences
			editor.commit();

		} else {
			if (!sPref.contains(PrefKeys.SOUND_ENABLED)) {
				editor.putBoolean(PrefKeys.SOUND_ENABLED, true);
				editor.commit();
			}

			if (!sPref.contains(PrefKeys.CHECK_INTERVAL)) {
				editor.putInt(PrefKeys.CHECK_INTERVAL, 2);
				editor.commit();
			}

			if (!sPref.contains(PrefKeys.NOTIFY_FULL_CHARGE)) {
				editor.putBoolean(PrefKeys.NOTIFY_FULL_CHARGE, true);// true for
																	// enabling
																	// notification
																	// by
																	// default
				editor.commit();
			}
		}
	}
	private void setupShareIntent() {
	    Intent shareIntent = new Intent(Intent.ACTION_SEND);
	    shareIntent.setType("text/plain");
	    shareIntent.putExtra(Intent.EXTRA_TEXT,
	        "http://play.google.com/store/apps/details?id=com.calvirix.batteryfullalarm");
	    
	    // shareProvider must already be set, which onCreateOptionsMenu does just before calling
	    // this.
	    shareProvider.setShareIntent(shareIntent);
	}
	
	@Override
	public void onConnectivityLost() {
	}
	
	/*
	 * Loads the ad when connectivity is restored, if previous Ad loading
	 * was attempted and failed
	 */
	@Override
	public void onConnectivityRestored() {
		// setupAds hides the view again and issues a new request, so it shows only once that load
		// succeeds.
		if (adLoadState == 2) {
			setupAds();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		drawerToggle.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_main);
		
		// With readAgain false, the XML defaults apply only if they were never applied, so user
		// choices are kept.
		PreferenceManager.setDefaultValues(MainActivity.this,
				R.xml.preferences, false);
		
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		
		// Starting an already running service delivers another onStartCommand instead of creating
		// a second instance.
		new ServiceStarterTask().execute(this);
		
		initDefaultPreferences();
		
		// A null bundle means a fresh start, so the home fragment is added. Otherwise the fragment
		// manager restores the fragments and only the title is restored here.
		if (savedInstanceState == null) {
			showBatteryFragment();
	    } else {
	    	getActionBar().setTitle(savedInstanceState.getString(
	    			actionBarTitleKey));
	    }
		
		adjustHomeIconPadding();
		
		registerConnectivityReceiver();
		
		setupAds();
		
		// Must precede the click and back stack setup, which both use drawerList.
		setupDrawerList();
		
		setupDrawerItemClicks();
		
		// Needs drawerLayout from above; onPostCreate and onConfigurationChanged later use
		// drawerToggle.
		setupDrawerToggle();
		
		setupBackStackListener();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		
		shareProvider = (ShareActionProvider) menu.findItem(R.id.shareActionItem)
				.getActionProvider();
		setupShareIntent();
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		unregisterReceiver(connectivityReceiver);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (drawerToggle.onOptionsItemSelected(item) ||
        		item.getItemId() == R.id.shareActionItem) {
          // The share item is handled by its ShareActionProvider, so nothing more is done here.
          return true;
        }

        return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		// Runs after state restore so the toggle indicator matches whether the drawer is open.
		drawerToggle.syncState();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Stores the title for whichever tagged fragment matches; with no match, no key is
		// written.
		Fragment topFragment = getFragmentManager().findFragmentByTag("top_frag");
		
		if (topFragment instanceof BatteryZenFragment) {
			outState.putString(actionBarTitleKey, "Battery Full Alarm");
		} else if (topFragment instanceof SettingsFragment) {
			outState.putString(actionBarTitleKey, "Settings");
		} else if (topFragment instanceof AboutFragment) {
			outState.putString(actionBarTitleKey, "About");
		}
	}
}
