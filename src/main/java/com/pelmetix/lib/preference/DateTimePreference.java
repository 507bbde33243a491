/*
 * Stores one point in time as epoch milliseconds and edits it through a dialog that holds a date
 * picker and a time picker; the mode can hide one of them. The value starts at the current time.
 * onSetInitialValue may replace it with a persisted or default long, and the setters or a positive
 * dialog close can change it later; a positive close also persists it when allowed. Each change
 * rebuilds the summary from a template captured once. showDialog must run before onDialogClosed,
 * because it fetches the helper that both of them notify about dialog visibility.
 */
package com.pelmetix.lib.preference;

import android.content.Context;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.pelmetix.lib.controls.DateTimeView;

import java.util.Calendar;
import java.util.Date;

import tiny.lib.misc.ui.LPH;
import tiny.lib.misc.utils.StrUtils;

/**
 * DialogPreference  to choose Date/Time
 * Lets user choose current Date/Time, Date or Time. Value can be retrieved by {@link #getTimeInMillis()} after user change pref (eg. IPreferenceChangeListener)
 */
public class DateTimePreference extends DialogPreference {

	/**
	 * Available modes: choose Date, Time, or both Date and Time
	 */
	public static enum	Mode	{DateTime,Time,Date};

	private TimePicker timePicker;
	private DatePicker datePicker;
    private PrefManagerHelper prefHelper;
    /**
     * Epoch milliseconds of the chosen moment. The pickers are loaded from it, and a dialog result
     * replaces it only after the change listener accepts the new value.
     */
    private long millis;
    private Mode mode;
    /**
     * Summary as first seen by updateSummary, kept as the template for every later refresh; it
     * becomes an empty string when the preference had no summary.
     */
    private CharSequence originalSummary;

    public DateTimePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	public DateTimePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}
	
    private void init(Context context, AttributeSet attrs, int defStyle) {
        // Default value until onSetInitialValue or a setter replaces it.
        millis = System.currentTimeMillis();
    }

    @Override
    protected void onAttachedToHierarchy(PreferenceManager preferenceManager) {
    	super.onAttachedToHierarchy(preferenceManager);
    	// Fills the summary once the preference is attached, so a template or empty summary shows
    	// the current value from the start.
    	updateSummary();
    }
	
    @Override
	protected View onCreateDialogView() {
		Context context = getContext();
		DateTimeView dialogRoot = new DateTimeView(context);
		dialogRoot.setLayoutParams(LPH.linear(LPH.FP,LPH.WC).get());
		dialogRoot.setPadding(10, 5, 10, 5);
		timePicker = dialogRoot.timePicker;
		datePicker = dialogRoot.datePicker;
		
		timePicker.setIs24HourView(DateFormat.is24HourFormat(getContext()));
		// A null or DateTime mode hides neither picker.
		if (mode==Mode.Date)
			timePicker.setVisibility(View.GONE);
		else if (mode==Mode.Time)
			datePicker.setVisibility(View.GONE);
		
		return dialogRoot;
	}
	
	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(millis);
		
		// Both pickers are loaded even when one is hidden, so a positive close keeps the hidden
		// part of the old value; only seconds and milliseconds are lost.
		datePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
		timePicker.setIs24HourView(DateFormat.is24HourFormat(getContext()));
	}
	
	/**
	 * Set mode for user to pick
	 * @see Mode
	 */
	public void setMode(Mode value) {
		mode = value;
		updateSummary();
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        if (restoreValue) {
        	// With restoreValue the stored long wins. The fallback is a Long default value if one
        	// is given, otherwise the current time.
        	millis = getPersistedLong(defaultValue!=null && defaultValue instanceof Long ? (Long)defaultValue : Long.valueOf(System.currentTimeMillis()));
        }
        else if (defaultValue!=null && defaultValue instanceof Long)
        	millis = (Long)defaultValue;
        else
        	super.onSetInitialValue(restoreValue, defaultValue);
	}
	
	public long setTimeInMillis(long millis) {
		long ret = this.millis;
		this.millis = millis;
		updateSummary();
		return ret;
	}

	/**
	 * Replaces only the hour and minute of the current value and zeroes seconds and milliseconds;
	 * returns the previous value through setTimeInMillis.
	 */
	public long setTime(int hours,int minutes) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(millis);
		cal.set(Calendar.HOUR_OF_DAY, hours);
		cal.set(Calendar.MINUTE, minutes);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return setTimeInMillis(cal.getTimeInMillis());
	}
	
	public long setDate(int year,int month,int day) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(millis);
		cal.set(Calendar.YEAR, year);
		// The month argument is 1-based while Calendar is 0-based, so passing 3 stores
		// Calendar.MONTH 2, which is March.
		cal.set(Calendar.MONTH, month-1);
		cal.set(Calendar.DATE, day);
		return setTimeInMillis(cal.getTimeInMillis());
	}
	
	/**
	 * Get currently selected value (in milliseconds)
	 */
	public long getTimeInMillis() { return millis; }

	@Override
	protected void showDialog(Bundle state) {
        // The helper is fetched here and used again in onDialogClosed, so the dialog has to be
        // opened through this method first.
        prefHelper = PrefManagerHelper.get(getPreferenceManager());
        prefHelper.onDialogVisibilityChanged(this, true);
		super.showDialog(state);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			Calendar cal = Calendar.getInstance();
			// The Calendar starts at now, but every field down to milliseconds is overwritten, so
			// only the picker values count; DatePicker months are 0-based like Calendar's.
			cal.set(Calendar.YEAR, datePicker.getYear());
			cal.set(Calendar.MONTH, datePicker.getMonth());
			cal.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
			cal.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
			cal.set(Calendar.MINUTE, timePicker.getCurrentMinute());
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			long newMillis = cal.getTimeInMillis();
			// If the change listener returns false, the picked value is discarded and storage and
			// summary stay unchanged.
			if (callChangeListener(newMillis)) {
				millis = newMillis;
		        if (shouldPersist()) {
		        	persistLong(millis);
		        }
				updateSummary();
			}
		}
		else
			super.onDialogClosed(positiveResult);
		
        prefHelper.onDialogVisibilityChanged(this,false);
	}
	
	/**
	 * Date mode uses the long date format and Time mode the time format; any other mode, including
	 * none, shows both date and time.
	 */
	private String getTicksHumanReadable() {
		java.text.DateFormat df;
		if (mode==Mode.Date)
			df = DateFormat.getLongDateFormat(getContext());
		else if (mode==Mode.Time)
			df = DateFormat.getTimeFormat(getContext());
		else
			return DateUtils.formatDateTime(getContext(), millis, DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_SHOW_TIME);
		
		return df.format(new Date(millis));
	}
	
	private void updateSummary() {
		if (originalSummary==null) {
			originalSummary = getSummary();
			if (originalSummary==null)
				originalSummary="";
		}
		
		String summary = originalSummary.toString();
		
		// A template containing %s gets the formatted value inserted, and an empty template is
		// replaced by that value. Any other fixed summary is left untouched.
		if (summary.contains("%s"))
			summary = String.format(summary,getTicksHumanReadable());
		else if (StrUtils.isNullOrEmpty(summary))
			summary = getTicksHumanReadable();
		else 
			return;
		 
		setSummary(summary);
	}
}
