/*
 * A SeekBar that exposes a value in a min/max range with a step, instead of the raw 0..getMax
 * progress. updateInternals and updateProgress derive the base bar's max and progress from min,
 * max, step and interpolation, and every setter calls them in that order. onProgressChanged maps
 * user drags back to a value. The class registers itself as the base listener and forwards to the
 * listener set through setOnSeekBarChangeListener, passing the mapped value instead of the
 * position.
 */
package com.pelmetix.lib.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * works via min/max instead getMax */
@Deprecated
public class SmartSeekBar extends SeekBar implements SeekBar.OnSeekBarChangeListener {
	public static enum Interpolation {
		Linear,
		Logariphm,
	}

	/**
	 * The value in min/max units; setValue stores it without clamping to the range.
	 */
	private int mValue;
	private int mMinValue;
	private int mMaxValue;
	private int mStep;
	private Interpolation mInterpolation = Interpolation.Linear;

	private OnSeekBarChangeListener onSeekBarChangeListener;

	public SmartSeekBar(Context context) {
		super(context);
		init(context, null, 0);
	}

	public SmartSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public SmartSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	private void init(Context context, AttributeSet attrs, int defStyle) {
		mValue = 0;
		mMinValue = 0;
		mMaxValue = 99;
		mStep = 1;

		updateInternals();
		updateProgress();

		super.setOnSeekBarChangeListener(this);
	}

	public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
		this.onSeekBarChangeListener = l;
	}

	@Deprecated
	public void setMax(int max) {
		super.setMax(max);
	}

	@Deprecated
	public void setProgress(int progress) {
		super.setProgress(progress);
	}

	@Deprecated
	public int getMax() {
		return super.getMax();
	}

	@Deprecated
	public int getProgress() {
		return super.getProgress();
	}

	public int getMinValue() {
		return mMinValue;
	}
	public void setMinValue(int minValue) {
		if (mMinValue != minValue) {
			mMinValue = minValue;
			correctValue();
			// Clamping comes first so that updateProgress maps a value inside the new range; max
			// is set before progress because the bar limits progress to its current max.
			updateInternals();
			updateProgress();
		}
	}
	public int getMaxValue() {
		return mMaxValue;
	}
	public void setMaxValue(int maxValue) {
		if (mMaxValue != maxValue) {
			mMaxValue = maxValue;
			correctValue();
			updateInternals();
			updateProgress();
		}
	}
	public int getStep() {
		return mStep;
	}
	public void setStep(int step) {
		if (mStep != step) {
			mStep = step;
			updateInternals();
			updateProgress();
		}
	}
	public Interpolation getInterpolation() {
		return mInterpolation;
	}
	public void setInterpolation(Interpolation interpolation) {
		if (mInterpolation != interpolation) {
			mInterpolation = interpolation;
			updateInternals();
			updateProgress();
		}
	}

	public int getValue() {
		return mValue;
	}

	public void setValue(int progress) {
		if (mValue != progress) {
			mValue = progress;
			updateProgress();
		}
	}

	private void correctValue() {
		if (mValue < mMinValue) {
			mValue = mMinValue;
		}
		if (mValue > mMaxValue) {
			mValue = mMaxValue;
		}
	}

	private double log2(double d) { return Math.log(d) / Math.log(2.0); }
	private double pow2(double d) { return Math.pow(2, d); }

	/**
	 * Linear: max = ceil((max-min)/step), e.g. 0..99 with step 1 gives 99. Logariphm:
	 * ceil(log2(2+steps))-1, so 99 steps give ceil(6.66)-1 = 6 positions.
	 */
	private void updateInternals() {
		final int progressDiff = mMaxValue - mMinValue;
		final float progressDiffSteps = (float) progressDiff/mStep;
		final int progressDiffStepsInterpolated;
		if(mInterpolation == Interpolation.Logariphm) {
			progressDiffStepsInterpolated = (int) (Math.ceil(log2(2+progressDiffSteps))-1);
		} else {
			progressDiffStepsInterpolated = (int)Math.ceil(progressDiffSteps);
		}
		super.setMax(progressDiffStepsInterpolated);
	}
	private void updateProgress() {
		float progressValueFloat = mValue-mMinValue;
		progressValueFloat /= mStep;
		final int progressValue;
		if(mInterpolation == Interpolation.Logariphm) {
			// Inverse of the mapping in onProgressChanged: a value 14 steps above min gives
			// log2(16)-1 = 3.
			progressValue = (int) Math.round(log2(2+progressValueFloat)-1);
		} else {
			progressValue = Math.round(progressValueFloat);
		}
		if(super.getProgress() != progressValue) {
			super.setProgress(progressValue);
		}
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		float realProgress = progress;
		if(mInterpolation == Interpolation.Logariphm) {
			// Position p stands for 2^(p+1)-2 steps, giving 0, 2, 6, 14 and so on; at p = 6 in the
			// 0..99 example this is 126, which correctValue clamps to 99.
			realProgress = (float) (pow2(progress+1)-2);
		}
		realProgress *= mStep;
		int i = mMinValue + Math.round(realProgress);

		// Only user drags change the value; programmatic progress changes keep the exact value set
		// by setValue or the range setters rather than its rounded position.
		if(fromUser) {
			SmartSeekBar.this.mValue = i;
		}
		correctValue();
		progress = SmartSeekBar.this.mValue;

		if(onSeekBarChangeListener != null) {
			onSeekBarChangeListener.onProgressChanged(seekBar, progress, fromUser);
		}
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
		if(onSeekBarChangeListener != null) {
			onSeekBarChangeListener.onStartTrackingTouch(seekBar);
		}
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
		if(onSeekBarChangeListener != null) {
			onSeekBarChangeListener.onStopTrackingTouch(seekBar);
		}
	}
}
