/*
 * Slider preference whose integer value is a duration in seconds, shown and typed through a
 * DurationHelper. An optional 'points' attribute is parsed into step points, which set the value
 * range and replace the slider's default ranges.
 */
package com.pelmetix.lib.preference;

import android.content.Context;
import android.util.AttributeSet;

import com.pelmetix.lib.controls.StepsSeekBar;
import com.pelmetix.lib.utils.Attrs;

public class DurationPreference extends SliderPreference {

	public static final String ATTR_POINTS = "points";
	private DurationHelper durationHelper;
	private StepsSeekBar.Points points;
	
	public DurationPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}
	
	private void init(Context context,AttributeSet attrsSet) {
		
		durationHelper = new DurationHelper();
		
		if (attrsSet!=null) {
			final String sPts = Attrs.getExi(context, attrsSet).getString(ATTR_POINTS);
			if (sPts!=null) {
				// The range runs from the lowest to the highest point with step 1.
				points = StepsSeekBar.Points.parse(sPts);
				setValueRange(points.getMin(), points.getMax(), 1);
			}
		}
	}

	@Override
	protected void onInitSliderRanges(StepsSeekBar slider) {
		// Without points, the base class ranges apply.
		if (points==null)
			super.onInitSliderRanges(slider);
		else
			slider.initRanges(points);
	}


	@Override
	protected String getFormattedValue(int value,boolean forEdit) { 
		return durationHelper.getFormattedValue(value, forEdit);
	}
	
	@Override
	protected void parseValueText(String text, ParseResult ret) {
		durationHelper.parseValueText(text, ret);
	}
}
