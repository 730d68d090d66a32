/*
 * Stand-in for the DecoView chart library's DecoEvent, which no registry reachable here serves:
 * written from the app's calls, with only the members they use and those DecoView reads.
 */
package com.hookedonplay.decoviewlib.events;

/**
 * Moves one series of a DecoView to a position, after a delay and over a duration.
 */
public class DecoEvent {
	
	public static class Builder {
		private final float position;
		private int index;
		private long duration;
		private long delay;
		
		public Builder(float position) {
			this.position = position;
		}
		
		/**
		 * Sets the index of the series to move.
		 */
		public Builder setIndex(int index) {
			this.index = index;
			return this;
		}
		
		/**
		 * Sets the duration in milliseconds.
		 */
		public Builder setDuration(long duration) {
			this.duration = duration;
			return this;
		}
		
		/**
		 * Sets the delay in milliseconds.
		 */
		public Builder setDelay(long delay) {
			this.delay = delay;
			return this;
		}
		
		public DecoEvent build() {
			return new DecoEvent(this);
		}
	}
	
	private final Builder spec;
	
	private DecoEvent(Builder spec) {
		this.spec = spec;
	}
	
	public float getEndPosition() {
		return spec.position;
	}
	
	public int getIndex() {
		return spec.index;
	}
	
	public long getDuration() {
		return spec.duration;
	}
	
	public long getDelay() {
		return spec.delay;
	}
}
