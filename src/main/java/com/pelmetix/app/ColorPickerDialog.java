/*
 * Shows a color picker dialog in which an alpha slider, a hue slider, a saturation/value area and
 * a hex text field all edit one working color. Each control reports changes through a listener
 * method that rebuilds the color in HSV and passes it to setNewColor. setNewColor pushes the color
 * back to every control except the one that changed, and to a preview swatch. The committed color
 * takes the working value only when the tap-to-select view is clicked, which also dismisses the
 * dialog.
 */
package com.pelmetix.app;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelmetix.widgets.R;
import com.pelmetix.widgets.preference.ColorPickerPreference;
import com.pelmetix.widgets.preference.widgets.HsvAlphaSelectorView;
import com.pelmetix.widgets.preference.widgets.HsvColorValueView;
import com.pelmetix.widgets.preference.widgets.HsvHueSelectorView;

import tiny.lib.misc.app.ExDialogs;

public class ColorPickerDialog extends ExDialogs.ExAlertDialog implements
		HsvAlphaSelectorView.OnAlphaChangedListener, HsvHueSelectorView.OnHueChangedListener,
		HsvColorValueView.OnSaturationOrValueChanged, TextWatcher, View.OnClickListener {
	private boolean mAlphaSliderEnabled = true;
	private boolean mSwatchesEnabled = false;
	private int[] mSwatches;

	private HsvAlphaSelectorView mAlphaSelector;
	private HsvHueSelectorView mHueSelector;
	private HsvColorValueView mColorArea;
	private TextView mColorPreview;

	private EditText mColorHex;

	/**
	 * Set while setNewColor writes the hex field, so afterTextChanged ignores that text instead of
	 * parsing it back and looping.
	 */
	private boolean mIgnoreHexChanges = false;

	private ForegroundColorSpan mInvalidColorSpan;

	/**
	 * Committed color returned by getColor; it changes only through setColor or the select click.
	 */
	private int mColor = Color.BLACK;
	/**
	 * Working color that the controls edit; getCurrentColor returns it even before the user
	 * commits.
	 */
	private int mNewColor = Color.BLACK;

	public ColorPickerDialog(final Context context, final boolean enableAlpha,
			final int color) {
		super(context);

		mAlphaSliderEnabled = enableAlpha;
		mInvalidColorSpan = new ForegroundColorSpan(Color.RED);
		setColor(color);
	}

	public void setAlphaSliderEnabled(final boolean enabled) {
		mAlphaSliderEnabled = enabled;
	}

	/**
	 * When alpha editing is off, forces full opacity while keeping RGB, e.g. 0x80FF0000 becomes
	 * 0xFFFF0000.
	 */
	private int fixAlpha(int color) {
		if (!mAlphaSliderEnabled) {
			color = color & 0x00FFFFFF | 0xFF000000;
		}
		return color;
	}

	public void setColor(final int color) {
		mColor = fixAlpha(color);
		// Called from the constructor, the views do not exist yet, so setNewColor skips them and
		// only sets mNewColor.
		setNewColor(color, false, false, false, false);
	}

	public int getColor() {
		return mColor;
	}

	public int getCurrentColor() {
		return mNewColor;
	}

	@Override
	protected View onCreateDialogView(Context context) {
		return getLayoutInflater().inflate(R.layout.preference_color_picker_dialog,
				null);
	}

	@Override
	protected void onInitDialog() {
		mAlphaSelector = (HsvAlphaSelectorView)findViewByIdEx(R.id.color_hsv_alpha);
		mHueSelector = (HsvHueSelectorView)findViewByIdEx(R.id.color_hsv_hue);
		mColorArea = (HsvColorValueView)findViewByIdEx(R.id.color_hsv_value);
		mColorPreview = (TextView)findViewByIdEx(R.id.color_value);
		mColorHex = (EditText)findViewByIdEx(R.id.color_hex);

		findViewByIdEx(R.id.tap_to_select).setOnClickListener(this);
		mAlphaSelector.setOnAlphaChangedListener(this);
		mHueSelector.setOnHueChangedListener(this);
		mColorArea.setOnSaturationOrValueChanged(this);

		if (!mAlphaSliderEnabled) {
			mAlphaSelector.setVisibility(View.GONE);
		}

		// Fills the freshly found views with the stored color before the text watcher is attached,
		// so the initial hex text is not parsed back.
		setNewColor(mColor, false, false, false, false);

		mColorHex.addTextChangedListener(this);

		hideSoftInput(mColorHex);
	}

	/**
	 * Each notUpd flag skips that control, so the control being dragged is not reset under the
	 * user; the preview is always updated.
	 */
	private void setNewColor(int color, final boolean notUpdAlpha,
			final boolean notUpdArea, final boolean notUpdHue,
			final boolean notUpdHex) {
		color = fixAlpha(color);
		mNewColor = color;
		final float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);

		mIgnoreHexChanges = true;

		if (mAlphaSelector != null && !notUpdAlpha) {
			mAlphaSelector.setColor(mNewColor);
			mAlphaSelector.setAlphaValue(Color.alpha(mNewColor));
		}
		if (mColorArea != null && !notUpdArea) {
			mColorArea.setHSV(hsv);
		}
		if (mHueSelector != null && !notUpdHue) {
			mHueSelector.setHue(hsv[0]);
		}
		if (mColorHex != null && !notUpdHex) {
			mColorHex.setText(ColorPickerPreference.convertToARGB(
					mAlphaSliderEnabled, mNewColor));
		}
		if (mColorPreview != null) {
			mColorPreview.setBackgroundColor(mNewColor);
			// Value above 0.45 gets black text, otherwise white, e.g. pure yellow (value 1.0)
			// shows black and 0x333333 (value 0.2) shows white.
			mColorPreview.setTextColor(hsv[2] > 0.45f ? 0xff000000 : 0xffffffff);
		}

		mIgnoreHexChanges = false;
	}

	@Override
	public void alphaChanged(final HsvAlphaSelectorView sender, int alpha) {
		final float[] hsv = new float[3];
		Color.colorToHSV(mNewColor, hsv);
		// Keeps hue, saturation and value and swaps in the new alpha; the area and hue slider are
		// left alone since their values did not change.
		setNewColor(Color.HSVToColor(alpha, hsv), false, true, true, false);
	}

	@Override
	public void hueChanged(final HsvHueSelectorView sender, final float hue) {
		// get current color
		final float[] hsv = new float[3];
		Color.colorToHSV(mNewColor, hsv);
		// set new hue
		hsv[0] = hue;
		// set new color
		final int color = Color.HSVToColor(Color.alpha(mNewColor), hsv);
		setNewColor(color, false, true, true, false);
		// setNewColor was told not to update the area, so the area gets only the new hue here and
		// keeps its saturation/value cursor.
		mColorArea.setHue(hue);
	}

	@Override
	public void saturationOrValueChanged(final HsvColorValueView sender,
			final float saturation, final float value, final boolean saturationChanged) {
		// get current color (with Alpha)
		final float[] hsv = new float[3];
		Color.colorToHSV(mNewColor, hsv);

		// Hue comes from the slider because a gray or black color converts back with hue 0 and
		// would lose the chosen hue.
		hsv[0] = mHueSelector.getHue();
		hsv[1] = saturation;
		hsv[2] = value;

		setNewColor(Color.HSVToColor(Color.alpha(mNewColor), hsv), false, true,
				true, false);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * android.text.TextWatcher#afterTextChanged(android.text.Editable)
	 */
	@Override
	public void afterTextChanged(final Editable s) {
		if (!mIgnoreHexChanges) {
			final String htmlcode = s.toString();
			try {
				final int color = ColorPickerPreference
						.convertToColorInt(htmlcode);
				// Updates every control except the hex field, so the user's typing is not
				// replaced.
				setNewColor(color, false, false, false, true);
				s.removeSpan(mInvalidColorSpan);
			} catch (final NumberFormatException e) {
				// Unparseable text turns red over its full length; the inclusive flags let the
				// span cover characters typed at either end.
				s.setSpan(mInvalidColorSpan, 0, htmlcode.length(),
						Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence,
	 * int, int, int)
	 */
	@Override
	public void beforeTextChanged(final CharSequence s, final int start,
			final int count, final int after) {
	}

	/*
	 * (non-Javadoc)
	 * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int,
	 * int, int)
	 */
	@Override
	public void onTextChanged(final CharSequence s, final int start,
			final int before, final int count) {
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(final View v) {
		// Commits the working color before closing; clicks on other views are ignored.
		if (v.getId() == R.id.tap_to_select) {// okay
			mColor = mNewColor;
			dismiss();
		}
	}

}
