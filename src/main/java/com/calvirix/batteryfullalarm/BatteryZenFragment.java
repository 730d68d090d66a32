/*
 * Shows the live battery level as an animated arc with a percentage label, along with status,
 * health and temperature text and a switch for the full-charge alert. onCreateView adds a grey
 * background series and a green level series to the DecoView and animates the background to full.
 * It also ties the switch to the NOTIFY_FULL_CHARGE preference that the monitor service reads. The
 * inner BatteryReceiver lives from onStart to onStop, and each broadcast moves the level arc and
 * rewrites the three text views.
 */
package com.calvirix.batteryfullalarm;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.calvirix.batteryfullalarm.prefs.PrefKeys;
import com.hookedonplay.decoviewlib.DecoView;
import com.hookedonplay.decoviewlib.charts.SeriesItem;
import com.hookedonplay.decoviewlib.events.DecoEvent;

public class BatteryZenFragment extends Fragment {
	
	/**
	 * Indexes returned by DecoView.addSeries; each event names the series it animates by one of
	 * these.
	 */
	private int backgroundSeriesIndex;
	private int levelSeriesIndex;
	
	/**
	 * Both series span 0 to 100, so an event value is a percentage.
	 */
	private final float fullLevel = 100f;
	
	private DecoView decoView;
	
	private TextView statusText;
	private TextView healthText;
	private TextView temperatureText;
	
	private BroadcastReceiver batteryReceiver;
	
	/**
	 * Animates the background series to full over one second after a 100 ms delay. It needs
	 * backgroundSeriesIndex, so addBackgroundSeries must run first.
	 */
	private void setupBatteryArc() {
		decoView.executeReset();
		decoView
				.addEvent(new DecoEvent.Builder(fullLevel)
						.setIndex(backgroundSeriesIndex).setDuration(1000L).setDelay(100L).build());
	}
	
	private void restoreNotifySwitch(View rootView) {
		Switch notifySwitch = (Switch) rootView.findViewById(R.id.s_notify_full_charge);
		
		SharedPreferences pref = getActivity().getSharedPreferences(
				PrefKeys.PREFS_NAME, Context.MODE_PRIVATE);
		
		// Defaults to true when the key is absent, the same default the service uses.
		boolean notifyFullCharge = pref.getBoolean(PrefKeys.NOTIFY_FULL_CHARGE, true);
		
		notifySwitch.setChecked(notifyFullCharge);
	}
	
	private void bindNotifySwitch(View rootView) {
		Switch notifySwitch = (Switch) rootView.findViewById(R.id.s_notify_full_charge);
		
		notifySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				SharedPreferences pref = getActivity().
						getApplicationContext().getSharedPreferences(
								PrefKeys.PREFS_NAME, Context.MODE_PRIVATE);
				
				SharedPreferences.Editor editor = pref.edit();
				editor.putBoolean(PrefKeys.NOTIFY_FULL_CHARGE, isChecked);
				// commit writes synchronously, so the new value is stored before the listener
				// returns.
				editor.commit();
			}
		});
	}
	
	private void addBackgroundSeries() {
		SeriesItem backgroundSeries = new SeriesItem.Builder(Color.parseColor("#FFE2E2E2")).
				setRange(0, fullLevel, 0).setInitialVisibility(true).build();
		this.backgroundSeriesIndex = decoView.addSeries(backgroundSeries);
	}
	
	private void setupPercentageSeries(View rootView) {
		final SeriesItem percentageSeries = new SeriesItem.Builder(Color.parseColor("#FF40C400")).
				setRange(0, fullLevel, 0).setInitialVisibility(false).build();
		final TextView percentageText = (TextView) rootView.findViewById(R.id.textPercentage);
		
		percentageSeries.addArcSeriesItemListener(new SeriesItem.SeriesItemListener() {
			@Override
			public void onSeriesItemDisplayProgress(float currentPosition) {
			}
			
			@Override
			public void onSeriesItemAnimationProgress(float currentFilledPercentage,
					float currentPosition) {
				// Turns the animated position into a fraction of the range. With range 0 to 100
				// and position 42, the label reads "42%", and "%.0f" rounds to a whole number.
				float newPosition = currentPosition - percentageSeries.getMinValue();
				float range = percentageSeries.getMaxValue()
						- percentageSeries.getMinValue();
				float percentFilled = newPosition / range;
				percentageText.setText(String.format("%.0f%%",
						percentFilled * 100f));
			}
		});

		this.levelSeriesIndex = decoView.addSeries(percentageSeries);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Created once per fragment so onStart and onStop register and unregister the same object.
		batteryReceiver = new BatteryReceiver();
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(
				R.layout.fragment_battery_zen, container, false);
		
		// decoView must be set before the series helpers add to it.
		decoView = (DecoView) rootView.findViewById(R.id.dynamicArcView);
		addBackgroundSeries();
		setupPercentageSeries(rootView);
		
		// Kept in fields because the receiver rewrites them; onStart runs after this method, so
		// they are set before any broadcast.
		statusText = (TextView) rootView.findViewById(R.id.tv_status);
		healthText = (TextView) rootView.findViewById(R.id.tv_health);
		temperatureText = (TextView) rootView.findViewById(R.id.tv_temperature);
		
		setupBatteryArc();
		
		restoreNotifySwitch(rootView);
		// Binding after the restore keeps setChecked from firing this listener and rewriting the
		// preference.
		bindNotifySwitch(rootView);
		
		return rootView;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Resetting to the -1 sentinel makes the first broadcast after a restart draw the arc even
		// if the level is unchanged. ACTION_BATTERY_CHANGED is sticky, so registering delivers the
		// current state at once.
		if (batteryReceiver != null) {
			((BatteryReceiver) batteryReceiver).resetLastLevel(-1.0f);
		}
		
		this.getActivity().registerReceiver(batteryReceiver,
				new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		getActivity().unregisterReceiver(batteryReceiver);
	}
	
	private class BatteryReceiver extends  BroadcastReceiver {
		
		private float level;
		/**
		 * -1 means nothing drawn yet; real levels lie between 0 and 100.
		 */
		private float lastLevel = -1;
		
		public void resetLastLevel(float lastLevel) {
			this.lastLevel = lastLevel;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			int levelValue = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scaleValue = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			
			// Level 57 with scale 100 gives 57.0.
			level = ((float) levelValue / scaleValue) * 100;
			
			// A new arc event is added only on the first broadcast or when the percentage changes,
			// so repeated broadcasts at one level do not restart the animation.
			if (lastLevel == -1) {
				lastLevel = level;
				
				decoView.addEvent(new DecoEvent.Builder(level)
					.setIndex(levelSeriesIndex)
					.setDuration(100L).build());
						
			} else if (lastLevel != level) {
				lastLevel = level;
				
				decoView.addEvent(new DecoEvent.Builder(level)
					.setIndex(levelSeriesIndex)
					.setDuration(100L).build());
			}
			
			int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
			
			String statusStr;			
			
			// Every status other than FULL or CHARGING is shown as discharging.
			if(status == BatteryManager.BATTERY_STATUS_FULL)
				statusStr = "Status            : " + "Battery Full";
			
			else if(status == BatteryManager.BATTERY_STATUS_CHARGING) {
				statusStr = "Status            : "  + "Charging";
				
				int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
				
				 if ( plugged == BatteryManager.BATTERY_PLUGGED_AC ) {
				 }
				
			} else {
				statusStr = "Status            : " + "Discharging";
			}
			
			statusText.setText(statusStr);
			
			int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
			
			// A health value that matches no branch leaves the previous text in place.
			if(health == BatteryManager.BATTERY_HEALTH_GOOD) {
				String healthStr = "Health            : " + "Good";
				healthText.setText(healthStr);
			}
			else 
				if(health == BatteryManager.BATTERY_HEALTH_OVERHEAT) {
				String healthStr = "Health            : " + "Battery Overheating!!";
				healthText.setText(healthStr);
			}
			else 
				if(health == BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE) {
				String healthStr = "Health            : " + "Battery Over Voltage!!";
				healthText.setText(healthStr);
			}
			else 
				if(health == BatteryManager.BATTERY_HEALTH_OVERHEAT) {
				String healthStr = "Health            : " + "Battery Overheating!!";
				healthText.setText(healthStr);
			}
			else 
				if(health == BatteryManager.BATTERY_HEALTH_COLD) {
				String healthStr = "Health            : " + "Battery Cold";
				healthText.setText(healthStr);
				}
			
			IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			Intent batteryStatus = getActivity().registerReceiver(null, ifilter);
			
			int temp = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
			
			if(temp != -1)
			{
				// EXTRA_TEMPERATURE is in tenths of a degree, and integer division drops the
				// fraction, so 315 shows as 31.
				String tempStr = "Temperature  : " + Integer.toString(temp/10) + " Degree Celsius";
				temperatureText.setText(tempStr);
			}
		}
		
	}
}
