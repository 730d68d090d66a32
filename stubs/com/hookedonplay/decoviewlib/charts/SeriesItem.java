/*
 * Stand-in for the DecoView chart library's SeriesItem, which no registry reachable here serves:
 * written from the app's calls, with only the members they use and those DecoView reads.
 */
package com.hookedonplay.decoviewlib.charts;

import java.util.ArrayList;
import java.util.List;

/**
 * One arc of a DecoView: its colour, its range and where it starts.
 */
public class SeriesItem {
	
	/**
	 * Told as the series moves.
	 */
	public interface SeriesItemListener {
		void onSeriesItemAnimationProgress(float percentComplete, float currentPosition);
		
		void onSeriesItemDisplayProgress(float percentComplete);
	}
	
	public static class Builder {
		private final int color;
		private float min = 0f;
		private float max = 100f;
		private float initial = 0f;
		private boolean visible = true;
		
		public Builder(int color) {
			this.color = color;
		}
		
		public Builder setRange(float min, float max, float initial) {
			this.min = min;
			this.max = max;
			this.initial = initial;
			return this;
		}
		
		/**
		 * Sets whether the series is shown before its first event.
		 */
		public Builder setInitialVisibility(boolean visible) {
			this.visible = visible;
			return this;
		}
		
		public SeriesItem build() {
			return new SeriesItem(this);
		}
	}
	
	private final Builder spec;
	private final List<SeriesItemListener> listeners = new ArrayList<SeriesItemListener>();
	
	private SeriesItem(Builder spec) {
		this.spec = spec;
	}
	
	public void addArcSeriesItemListener(SeriesItemListener listener) {
		listeners.add(listener);
	}
	
	public List<SeriesItemListener> getListeners() {
		return listeners;
	}
	
	public int getColor() {
		return spec.color;
	}
	
	public float getInitialPosition() {
		return spec.initial;
	}
	
	public boolean getInitialVisibility() {
		return spec.visible;
	}
	
	/**
	 * The range's minimum.
	 */
	public float getMinValue() {
		return spec.min;
	}
	
	/**
	 * The range's maximum.
	 */
	public float getMaxValue() {
		return spec.max;
	}
}
