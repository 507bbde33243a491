/*
 * A slider preference that formats its value with DurationHelper. When a "points" attribute is
 * present, the slider ranges come from that attribute, parsed into StepsSeekBar.Points, instead of
 * the inherited min, step and max.
 */
package com.pelmetix.lib.preference;

import android.content.Context;
import android.util.AttributeSet;

import com.pelmetix.lib.controls.StepsSeekBar;
import com.pelmetix.lib.utils.Attrs;

public class InlineDurationPreference extends InlineSliderPreference {
	private DurationHelper durationHelper;
	private StepsSeekBar.Points points;

	public InlineDurationPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrsSet) {
		durationHelper = new DurationHelper();

		if (attrsSet != null) {
			final Attrs.IAttrs attrs = Attrs.getExi(context, attrsSet);
			final String pointsString = attrs.getString("points");

			if (pointsString != null) {
				points = StepsSeekBar.Points.parse(pointsString);
			}
		}
	}

	/**
	 * Without a "points" attribute, the base class builds the ranges from minValue, step and
	 * maxValue.
	 */
	@Override
	protected void onInitSliderRanges(StepsSeekBar slider) {
		if (points == null) {
			super.onInitSliderRanges(slider);
		} else {
			slider.initRanges(points);
		}
	}

	@Override
	protected String getFormattedValue(int value) {
		return durationHelper.getFormattedValue(value, false);
	}
}
