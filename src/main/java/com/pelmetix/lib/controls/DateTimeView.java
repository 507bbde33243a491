/*
 * Stacks a TimePicker above a DatePicker in a vertical, horizontally centered layout; DateTimeEdit
 * uses it as its dialog body and reads and writes the two public picker fields directly.
 */
package com.pelmetix.lib.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

public class DateTimeView extends LinearLayout {

	public final TimePicker timePicker;
	public final DatePicker datePicker;

	public DateTimeView(Context context) {
		super(context);
		timePicker = new TimePicker(context);
		datePicker = new DatePicker(context);
		init(context, null);
	}

	public DateTimeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		timePicker = new TimePicker(context);
		datePicker = new DatePicker(context);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// This bottom margin, in pixels, separates the time picker from the date picker below it.
		lp.setMargins(0, 0, 0, 10);
		
		addView(timePicker, lp);
		addView(datePicker, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}
}
