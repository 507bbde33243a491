/*
 * Colour preference whose dialog edits a working colour, mNewColor, while the stored colour,
 * mColor, changes only through setColor. setColor lets the change listener veto before it persists
 * and notifies. Each control's callback rebuilds the colour from HSV parts and pushes it to all
 * controls through setNewColor, while hex field edits go the other way. OK or the tap-to-select
 * view commits the working colour.
 */
package com.pelmetix.widgets.preference;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelmetix.widgets.R;
import com.pelmetix.widgets.preference.widgets.HsvAlphaSelectorView;
import com.pelmetix.widgets.preference.widgets.HsvColorValueView;
import com.pelmetix.widgets.preference.widgets.HsvHueSelectorView;

/**
 * A colour setting, picked in a dialog like ColorPickerDialog's: alpha, hue and
 * saturation/value controls and a hex field; "tap to select" or OK keeps the colour.
 */
public class ColorPickerPreference extends DialogPreference implements HsvAlphaSelectorView.OnAlphaChangedListener,
		HsvHueSelectorView.OnHueChangedListener, HsvColorValueView.OnSaturationOrValueChanged, TextWatcher,
		View.OnClickListener {
	private int mColor = Color.BLACK;
	private int mNewColor = Color.BLACK;
	private HsvAlphaSelectorView mAlphaSelector;
	private HsvHueSelectorView mHueSelector;
	private HsvColorValueView mColorArea;
	private TextView mColorPreview;
	private EditText mColorHex;
	private boolean mIgnoreHexChanges;

	public ColorPickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDialogLayoutResource(R.layout.preference_color_picker_dialog);
	}

	/** "#AARRGGBB" with alpha, else "#RRGGBB". */
	public static String convertToARGB(boolean alphaEnabled, int color) {
		// Without alpha the top byte is masked off: 0x80FF0000 gives "#80FF0000" with alpha and
		// "#FF0000" without.
		return alphaEnabled ? String.format("#%08X", color) : String.format("#%06X", color & 0x00FFFFFF);
	}

	/** Reads "#RRGGBB" (opaque) or "#AARRGGBB", the # optional. */
	public static int convertToColorInt(String argb) throws NumberFormatException {
		String hex = argb.startsWith("#") ? argb.substring(1) : argb;
		if (hex.length() != 6 && hex.length() != 8) throw new NumberFormatException("Not a colour: " + argb);
		// Parsed as a long because eight digits such as FF000000 exceed the int range; the cast
		// keeps the low 32 bits. Six digits get alpha 0xFF ORed in, so "00FF00" becomes
		// 0xFF00FF00.
		int color = (int) Long.parseLong(hex, 16);
		return hex.length() == 6 ? color | 0xFF000000 : color;
	}

	public int getColor() {
		return mColor;
	}

	public void setColor(int color) {
		// If the listener returns false, mColor and the stored value stay as they were.
		if (callChangeListener(color)) {
			mColor = color;
			persistInt(color);
			notifyChanged();
		}
	}

	public void dismiss() {
		Dialog dialog = getDialog();
		if (dialog != null) dialog.dismiss();
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, Color.BLACK);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// With restore, the persisted int is read with the current mColor as fallback; otherwise
		// the int from onGetDefaultValue is used.
		mColor = restorePersistedValue ? getPersistedInt(mColor) : (Integer) defaultValue;
	}

	/** The layout that getDialogLayoutResource names, which a subclass may change. */
	@Override
	protected View onCreateDialogView() {
		return LayoutInflater.from(getContext()).inflate(getDialogLayoutResource(), null);
	}

	/** Finds the picker's controls in the given view, which holds them. */
	@Override
	protected void onBindDialogView(View v) {
		super.onBindDialogView(v);
		mAlphaSelector = (HsvAlphaSelectorView) v.findViewById(R.id.color_hsv_alpha);
		mHueSelector = (HsvHueSelectorView) v.findViewById(R.id.color_hsv_hue);
		mColorArea = (HsvColorValueView) v.findViewById(R.id.color_hsv_value);
		mColorPreview = (TextView) v.findViewById(R.id.color_value);
		mColorHex = (EditText) v.findViewById(R.id.color_hex);
		v.findViewById(R.id.tap_to_select).setOnClickListener(this);
		mAlphaSelector.setOnAlphaChangedListener(this);
		mHueSelector.setOnHueChangedListener(this);
		mColorArea.setOnSaturationOrValueChanged(this);
		// The controls start from the stored colour, and the hex watcher is attached only
		// afterwards.
		setNewColor(mColor, true);
		mColorHex.addTextChangedListener(this);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) setColor(mNewColor);
	}

	private void setNewColor(int color, boolean updateHex) {
		mNewColor = color;
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		// Raised while controls update so afterTextChanged ignores the setText below; without it
		// each hex update would re-enter setNewColor.
		mIgnoreHexChanges = true;
		mAlphaSelector.setColor(color);
		mAlphaSelector.setAlphaValue(Color.alpha(color));
		mColorArea.setHSV(hsv);
		mHueSelector.setHue(hsv[0]);
		// Skipped when the change came from the hex field itself, so the user's typing is not
		// replaced by reformatted text.
		if (updateHex) mColorHex.setText(convertToARGB(true, color));
		mColorPreview.setBackgroundColor(color);
		// The preview text is black on colours with an HSV value above 0.45 and white on darker
		// ones.
		mColorPreview.setTextColor(hsv[2] > 0.45f ? 0xff000000 : 0xffffffff);
		mIgnoreHexChanges = false;
	}

	private void setNewHsv(int alpha, float hue, float saturation, float value) {
		setNewColor(Color.HSVToColor(alpha, new float[] { hue, saturation, value }), true);
	}

	@Override
	public void alphaChanged(HsvAlphaSelectorView sender, int alpha) {
		// Rebuilds the colour from the new alpha and the hue, saturation and value the other
		// controls currently hold.
		setNewHsv(alpha, mHueSelector.getHue(), mColorArea.getSaturation(), mColorArea.getValue());
	}

	@Override
	public void hueChanged(HsvHueSelectorView sender, float hue) {
		// Keeps the working colour's alpha, since HSVToColor takes alpha separately.
		setNewHsv(Color.alpha(mNewColor), hue, mColorArea.getSaturation(), mColorArea.getValue());
	}

	@Override
	public void saturationOrValueChanged(HsvColorValueView sender, float saturation, float value,
			boolean saturationChanged) {
		setNewHsv(Color.alpha(mNewColor), mHueSelector.getHue(), saturation, value);
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (!mIgnoreHexChanges) {
			try {
				// Passes false so the typed text stays as typed while every other control follows
				// it.
				setNewColor(convertToColorInt(s.toString()), false);
			} catch (NumberFormatException e) {
				// kept until the text reads as a colour
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void onClick(View v) {
		// Commits through the same listener check as OK, then closes the dialog.
		setColor(mNewColor);
		dismiss();
	}
}
