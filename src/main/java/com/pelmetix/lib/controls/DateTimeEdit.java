/*
 * Shows a point in time, held as milliseconds, as read-only text in the form dd.MM.yy HH:mm, and
 * lets the user change it through a dialog. Focusing or clicking the field calls showDialog, which
 * builds an AlertDialog around a DateTimeView once, loads its pickers from millis and shows it.
 * The positive button reads the pickers back into millis. updateText always rewrites the text from
 * millis, so typed text or outside setText calls never change the stored value.
 */
package com.pelmetix.lib.controls;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import tiny.lib.misc.utils.ResourceUtils;

public class DateTimeEdit extends EditText implements View.OnClickListener, DialogInterface.OnClickListener {

	/**
	 * Set only while updateText calls setText, so the onTextChanged that setText triggers does not
	 * re-enter updateText.
	 */
	private boolean mIgnoreChanges;
	private AlertDialog dateTimeDialog;
	private DatePicker datePicker;
	private TimePicker timePicker;
	/**
	 * Starts at 0, so until setMillis or the dialog sets it, the pickers open at the epoch in the
	 * default time zone.
	 */
	private long millis;

	private static DateFormat dateFormat = new SimpleDateFormat("dd.MM.yy HH:mm");

	public DateTimeEdit(Context context) {
		super(context);
		init();
	}

	public DateTimeEdit(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public DateTimeEdit(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// Goes to the superclass because this class's own setOnClickListener throws; the view is
		// its own click listener so that a tap opens the dialog.
		super.setOnClickListener(this);
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if (focused) {
			showDialog();
		}
	}

	@Override
	public boolean onCheckIsTextEditor() {
		return false;
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		return null;
	}

	@Override
	protected void onTextChanged(CharSequence text, int start,
			int before, int after) {
		// Any change not made by updateText is replaced by the formatted millis.
		if (!mIgnoreChanges) {
			updateText();
		}
	}

	public void setOnClickListener(View.OnClickListener l) {
		throw new RuntimeException("OnClickListener not supported");
	}

	public void setMillis(long millis) {
		this.millis = millis;
		updateText();
	}

	public long getMillis() {
		return millis;
	}

	private void updateText() {
		try {
			mIgnoreChanges = true;
			setText(formatMillis(millis));
		} finally {
			mIgnoreChanges = false;
		}
	}

	private void showDialog() {
		if (dateTimeDialog == null) {
			Context context = getContext();
			DateTimeView dialogView = new DateTimeView(context);
			datePicker = dialogView.datePicker;
			timePicker = dialogView.timePicker;
			AlertDialog.Builder b = new AlertDialog.Builder(context);
			final String ok = ResourceUtils.getCachedResourceString(context, "ok", "OK");
			final String cancel = ResourceUtils.getCachedResourceString(context, "cancel", "Cancel");
			b
			.setPositiveButton(ok, this)
			.setNegativeButton(cancel, this)
			.setView(dialogView);
			dateTimeDialog = b.create();
		}
		// Focus and click can both reach here for the same tap; skipping when the dialog is
		// already showing keeps the pickers as the user has set them.
		if (!dateTimeDialog.isShowing()) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(millis);
			// Calendar.MONTH and DatePicker months are both zero-based, so the value passes
			// through unchanged.
			datePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
			timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
			timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
			timePicker.setIs24HourView(android.text.format.DateFormat.is24HourFormat(getContext()));
			dateTimeDialog.show();
		}
	}

	public void onClick(View v) {
		showDialog();
	}

	public void onClick(DialogInterface dialog, int which) {
		// Only the positive button changes millis; the negative button just lets the dialog close.
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			// The set call does not overwrite seconds and milliseconds, so they keep the current
			// time's values.
			Calendar cal = Calendar.getInstance();
			cal.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
					timePicker.getCurrentHour(), timePicker.getCurrentMinute());
			millis = cal.getTimeInMillis();
			updateText();
			break;
		}
	}

	private static String formatMillis(long millis) {
		return dateFormat.format(new Date(millis));
	}
}
