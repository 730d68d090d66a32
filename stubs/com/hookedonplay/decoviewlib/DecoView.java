/*
 * Stand-in for the DecoView chart library's view, which no registry reachable here serves: a small
 * working arc chart written from the app's calls, with only the members they use.
 */
package com.hookedonplay.decoviewlib;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.hookedonplay.decoviewlib.charts.SeriesItem;
import com.hookedonplay.decoviewlib.events.DecoEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws each shown series as an arc from its minimum to where it stands, and animates it on
 * events.
 */
public class DecoView extends View {
	
	private final List<SeriesItem> series = new ArrayList<SeriesItem>();
	private final List<Float> positions = new ArrayList<Float>();
	private final List<Boolean> shown = new ArrayList<Boolean>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	public DecoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
	}
	
	/**
	 * Adds a series at its initial position and returns its index.
	 */
	public int addSeries(SeriesItem item) {
		series.add(item);
		positions.add(item.getInitialPosition());
		shown.add(item.getInitialVisibility());
		invalidate();
		return series.size() - 1;
	}
	
	/**
	 * Moves the event's series from where it stands to the event's position, showing it.
	 */
	public void addEvent(DecoEvent event) {
		final int index = event.getIndex();
		final SeriesItem item = series.get(index);
		// Every event is treated as a move that also shows its series. The library's DecoEvent
		// types, such as show or hide, are not told apart here.
		ValueAnimator animator = ValueAnimator.ofFloat(positions.get(index), event.getEndPosition());
		animator.setStartDelay(event.getDelay());
		animator.setDuration(event.getDuration());
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float position = (Float) animation.getAnimatedValue();
				positions.set(index, position);
				shown.set(index, true);
				for (SeriesItem.SeriesItemListener listener : item.getListeners()) {
					listener.onSeriesItemAnimationProgress(animation.getAnimatedFraction(), position);
				}
				invalidate();
			}
		});
		animator.start();
	}
	
	/**
	 * Puts every series back at its initial position.
	 */
	public void executeReset() {
		for (int i = 0; i < series.size(); i++) {
			positions.set(i, series.get(i).getInitialPosition());
		}
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The stroke is a twelfth of the shorter side, so a 240 px square gives 20 px. The library
		// instead uses each series' own line width.
		float stroke = Math.min(getWidth(), getHeight()) / 12f;
		float side = Math.min(getWidth(), getHeight()) - stroke;
		RectF bounds = new RectF((getWidth() - side) / 2, (getHeight() - side) / 2,
				(getWidth() + side) / 2, (getHeight() + side) / 2);
		paint.setStrokeWidth(stroke);
		for (int i = 0; i < series.size(); i++) {
			SeriesItem item = series.get(i);
			if (!shown.get(i)) {
				continue;
			}
			float share = (positions.get(i) - item.getMinValue())
					/ (item.getMaxValue() - item.getMinValue());
			paint.setColor(item.getColor());
			canvas.drawArc(bounds, -90f, 360f * share, false, paint);
		}
	}
}
