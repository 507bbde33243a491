/*
 * A SeekBar whose positions map onto a range of real values advanced in piecewise steps.
 * initRanges turns an increasing list of (from, step) points into Ranges, each running from one
 * point to the next in equal steps, and sets the bar's max to the total step count. internal2real
 * and real2internal convert between bar position and real value. The internal listener keeps both
 * current values in step and forwards real values to the listener set by the caller.
 */
package com.pelmetix.lib.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.pelmetix.lib.preference.DurationHelper;

import tiny.lib.misc.utils.StrUtils;

public class StepsSeekBar extends SeekBar {

	private Range[] ranges;

	private int mCurrentInternalValue;
	private int mCurrentRealValue;

	private SeekBar.OnSeekBarChangeListener mOnChangeListener;
	private SeekBar.OnSeekBarChangeListener myChangeListener = new SeekBar.OnSeekBarChangeListener() {

		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {

			mCurrentInternalValue = progress;
			mCurrentRealValue = internal2real(mCurrentInternalValue);
			if(mOnChangeListener != null) {
				mOnChangeListener.onProgressChanged(seekBar, mCurrentRealValue, fromUser);
			}
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
			if(mOnChangeListener != null) {
				mOnChangeListener.onStartTrackingTouch(seekBar);
			}
		}

		public void onStopTrackingTouch(SeekBar seekBar) {
			if(mOnChangeListener != null) {
				mOnChangeListener.onStopTrackingTouch(seekBar);
			}
		}

	};

	public StepsSeekBar(Context context) {
		super(context);
		init(context, null);
	}

	public StepsSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		// Without explicit points this makes one range from 0 to the bar's current max in steps of
		// 1, so positions equal values.
		super.setOnSeekBarChangeListener(myChangeListener);

		initRanges(new SeekPoint[] {
				new SeekPoint(0, 1),
				new SeekPoint(super.getMax(), 0),
		});
	}

	public void initRanges(Points points) {
		if(points == null) {
			throw new NullPointerException("points is null");
		}
		initRanges(points.points);
	}

	public void initRanges(SeekPoint[] points) {
		if(points == null) {
			throw new NullPointerException("points is null");
		}
		if(points.length < 2) {
			throw new RuntimeException("Wrong points");
		}
		Range prevRange = null;
		Range[] ranges = new Range[points.length-1];
		int totalSteps = 0;
		for (int i = 0; i < points.length; i++) {
			SeekPoint p = points[i];
			if(prevRange != null) {
				if(prevRange.from >= p.from) {
					throw new RuntimeException("Points must be monotonic increasing");
				}
				prevRange.to = p.from;
				// Integer division: a range 0..10 with step 3 gets 3 steps.
				prevRange.steps = (prevRange.to - prevRange.from) / prevRange.step;
				totalSteps += prevRange.steps;
			}
			// n points make n-1 ranges, so the last point only closes the previous range and its
			// step is never used.
			if(i < ranges.length) {
				prevRange = new Range(p);
				ranges[i] = prevRange;
			}
		}

		this.ranges = ranges;

		this.mCurrentInternalValue = 0;
		// Every call resets the bar to position 0, which is the first range's start.
		this.mCurrentRealValue = internal2real(mCurrentInternalValue);
		super.setMax(totalSteps);
		super.setProgress(0);
	}

	public void initRanges(String seekPoints) {
		initRanges(Points.parse(seekPoints));
	}

	/**
	 * Sums the full ranges below the value plus whole steps into the range containing it: with
	 * points 0,1;10,5;60,0, value 20 gives 10 + (20-10)/5 = 12. Values below the first point give
	 * 0, and values above the last give the total.
	 */
	private int real2internal(int realValue) {
		int steps = 0;
		for (Range r : ranges) {
			if(r.to < realValue) {
				steps += r.steps;
			} else {  // r.to >= realValue
				if(r.from <= realValue) {
					steps += (realValue - r.from) / r.step;
				}
				break;
			}
		}
		return steps;
	}

	/**
	 * Walks the ranges, subtracting their step counts; position 12 in the same example passes the
	 * first range's 10 steps and lands at 10 + 5*2 = 20. Positions past the total return the last
	 * range's end, and 0 or less return the first range's start.
	 */
	private int internal2real(int internalValue) {
		int steps = internalValue;
		if(steps > 0) {
			for (Range r : ranges) {
				if(r.steps >= steps) {
					return r.from + r.step * steps;
				}
				steps -= r.steps;
			}		
			return ranges[ranges.length-1].to;
		} else {
			return ranges[0].from;
		}
	}

	private static class Range {
		public final int from;
		public final int step;
		public int to;
		public int steps;

		public Range(SeekPoint p) {
			this.from = p.from;
			this.step = p.step;
			this.to = p.from;
		}
	}

	public static class SeekPoint {
		public final int from;
		public final int step;

		public SeekPoint(int from, int step) {
			this.from = from;
			this.step = step;
		}
	}

	public static class Points {
		private SeekPoint[] points;

		private Points(SeekPoint[] points) {
			this.points = points;
		}

		public static Points parse(String seekPoints) {
			// The format is "from,step" pairs separated by ';', each number read by
			// DurationHelper.timeToInt; a part without a comma throws
			// ArrayIndexOutOfBoundsException.
			String[] parts = StrUtils.explode(";", seekPoints.trim());
			SeekPoint[] points = new SeekPoint[parts.length];
			for (int i = 0; i < points.length; i++) {
				String[] sub = parts[i].trim().split(",");
				points[i] = new SeekPoint(parseVal(sub[0]), parseVal(sub[1]));
			}

			return new Points(points);
		}

		private static int parseVal(String s) {
			return DurationHelper.timeToInt(s);
		}

		public int getMin() {
			return points[0].from;
		}

		public int getMax() {
			return points[points.length-1].from;
		}

	}

	public void setValue(int value) {
		mCurrentInternalValue = real2internal(value);
		super.setProgress(mCurrentInternalValue);
		// Assigned after setProgress because the change callback that setProgress may trigger
		// stores the snapped value; this keeps the exact value given.
		mCurrentRealValue = value;
	}

	public int getValue() {
		return mCurrentRealValue;
	}

	public int getMinValue() {
		return ranges[0].from;
	}

	public int getMaxValue() {
		return ranges[ranges.length-1].to;
	}

	@Override
	public void setOnSeekBarChangeListener(
			OnSeekBarChangeListener l) {
		this.mOnChangeListener = l;
	}

	/**
	 * These work on the raw step position, not on real values.
	 */
	@Deprecated
	public synchronized int getMax() {
		return super.getMax();
	}

	@Deprecated
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
	}

	@Deprecated
	public synchronized int getProgress() {
		return super.getProgress();
	}

	@Deprecated
	public synchronized void setMax(int max) {
		super.setMax(max);
	}
}
