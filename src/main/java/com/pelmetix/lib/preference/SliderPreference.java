/*
 * Stores an integer preference that is edited in a dialog and shown in the preference row as
 * prefix, formatted value and suffix. The dialog works on a pending value, mNewValue, which the
 * slider listener and the text listener keep in step with each other. Only a positive close
 * commits that value through setValue, which persists it. Display text is the stored int times a
 * float multiplier, and typed text is divided back, so the stored value is always an int.
 * showDialog must run before onDialogClosed, because it sets prefHelper, which onDialogClosed
 * uses.
 */
package com.pelmetix.lib.preference;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.DialogPreference;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelmetix.lib.controls.StepsSeekBar;
import com.pelmetix.lib.controls.StepsSeekBar.SeekPoint;
import com.pelmetix.lib.utils.Attrs;
import com.pelmetix.lib.utils.StyledUtils;

import java.util.Locale;

import tiny.lib.log.L;
import tiny.lib.misc.ExFactory;
import tiny.lib.misc.ui.LPH;
import tiny.lib.misc.ui.LPH.LPHLinear;
import tiny.lib.misc.utils.ResourceUtils;

public class SliderPreference extends DialogPreference
		implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, TextWatcher, IReloadSupport {

	public static final String STR_RESET = "reset";

	static {
		// Runs once at class load, so the STR_RESET entry exists before any dialog looks up its
		// reset button label.
		ResourceUtils.putDefaultStringValue(STR_RESET, "Reset");
	}

	public static final String ATTR_DECIMAL_POINTS = "decimalPoints";
	public static final String ATTR_MULTIPLIER = "displayMultiplier";
	public static final String ATTR_FORCE_PLUS = "forcePlus";

	private int mMinValue = 0;
	private int mMaxValue = 20;
	private int mStep = 1;
	private boolean mForcePlus;
	private boolean mHideReset;

	/**
	 * When attrsSet is null, setDisplayMultiplier is never called from init, so this stays 0 and
	 * mUseDisplayMultiplier stays false, and values show as plain integers.
	 */
	private float mDisplayMultiplier;
	private String mDisplayFormat;
	private boolean mUseDisplayMultiplier;

	private String mWidgetPrefix;
	private String mWidgetSuffix;

	/**
	 * Stays null when the XML default is missing or is neither a string nor an int; then the reset
	 * button is hidden and onClick does nothing.
	 */
	private Integer mDefaultValue;
	private int mValue;

	private TextView tvWidgetPrefix;
	private TextView tvWidgetValue;
	private TextView tvWidgetSuffix;

	private StepsSeekBar dialogSlider;
	private EditText dialogWidgetValue;
	private TextView dialogWidgetPrefix;
	private TextView dialogWidgetSuffix;
	/**
	 * Pending dialog value; it differs from mValue only while the dialog is open, until a positive
	 * close commits it.
	 */
	private int mNewValue;
	/**
	 * Set while the slider writes into the EditText, so onTextChanged does not parse that text
	 * back.
	 */
	private boolean mIgnoreTextChange;
	private boolean mTextError;
	/**
	 * The EditText colors saved on the first error, restored once the text parses again or the
	 * slider moves.
	 */
	private ColorStateList dialogTextColor;

	private View cachedView;

	public SliderPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public SliderPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		TypedValue tv = new TypedValue();
		mDefaultValue = null;
		if (a.getValue(index, tv) && tv.type != TypedValue.TYPE_NULL) {
			if (tv.type == TypedValue.TYPE_STRING && tv.string != null) {
				mDefaultValue = DurationHelper.timeToInt(tv.string.toString());
			} else if (tv.type >= TypedValue.TYPE_FIRST_INT && tv.type <= TypedValue.TYPE_LAST_INT) {
				mDefaultValue = tv.data;
			}
		}
		return mDefaultValue == null ? 0 : mDefaultValue;
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		if (defaultValue == null)
			defaultValue = 0;

		// Both branches cast to Integer, so the default must be an int; onGetDefaultValue always
		// supplies one.
		if (restorePersistedValue) {
			mValue = getPersistedInt((Integer) defaultValue);
		} else {
			mValue = (Integer) defaultValue;
		}
	}

	private void init(Context context, AttributeSet attrsSet, int defStyle) {
		Attrs.IAttrs attrs;
		if (attrsSet != null) {
			attrs = Attrs.getExi(context, attrsSet);
			mMinValue = attrs.getInt("minValue", mMinValue);
			mMaxValue = attrs.getInt("maxValue", mMaxValue);
			mStep = attrs.getInt("step", mStep);
			mWidgetPrefix = attrs.getString("prefix");
			mWidgetSuffix = attrs.getString("suffix");

			mHideReset = attrs.getBoolean("hideReset", false);
			mForcePlus = attrs.getBoolean(ATTR_FORCE_PLUS, false);

			float multiplier = attrs.getFloat(ATTR_MULTIPLIER, 1f);
			int dPoints = attrs.getInt(ATTR_DECIMAL_POINTS, 0);
			setDisplayMultiplier(multiplier, dPoints);
		}
	}

	public void setDisplayMultiplier(float multiplier, int displayDecimalPoints) {
		mDisplayMultiplier = multiplier;
		// A multiplier within 0.00001 of 1 counts as none; e.g. multiplier 0.5 with 1 decimal
		// point gives format "%.1f", so the stored value 3 shows as "1.5".
		mUseDisplayMultiplier = Math.abs(multiplier - 1) > 0.00001;
		if (mUseDisplayMultiplier)
			mDisplayFormat = "%." + displayDecimalPoints + "f";
		updateWidget();
	}

	public int getValue() {
		return mValue;
	}

	public void setValue(int value) {
		// mNewValue is reset too, so a later dialog starts from the committed value; notifyChanged
		// then lets the row rebind and redraw.
		mValue = value;
		mNewValue = value;
		if (shouldPersist())
			persistInt(value);

		notifyChanged();
	}

	public int getMinValue() {
		return mMinValue;
	}

	public void setMinValue(int minValue) {
		mMinValue = minValue;
		// Clamps the current value into the new range but neither persists nor redraws it.
		mValue = correctValue(mValue);
	}

	public int getMaxValue() {
		return mMaxValue;
	}

	public void setMaxValue(int minValue) {
		mMaxValue = minValue;
		mValue = correctValue(mValue);
	}

	public int getStep() {
		return mStep;
	}

	public void setStep(int step) {
		mStep = step;
	}

	public void setValueRange(int min, int max, int step) {
		mMinValue = min;
		mMaxValue = max;
		mStep = step;
		// Only clamps to min and max; the value is not snapped to a multiple of the step.
		mValue = correctValue(mValue);
	}

	public void setWidgetPrefix(String s) {
		mWidgetPrefix = s;
		updateWidget();
	}

	public void setWidgetPrefix(int resId) {
		setWidgetPrefix(resId == 0 ? null : getContext().getString(resId));
	}

	public void setWidgetSuffix(String s) {
		mWidgetSuffix = s;
		updateWidget();
	}

	public void setWidgetSuffix(int resId) {
		setWidgetSuffix(resId == 0 ? null : getContext().getString(resId));
	}

	/**
	 * Builds the three row text views; updateWidget uses tvWidgetPrefix being non-null as the sign
	 * that all three exist.
	 */
	protected View onCreateWidgetLayout(ViewGroup parent) {
		Context context = getContext();

		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.setGravity(Gravity.CENTER);
		ll.setLayoutParams(LPH.linearFP().get());
		ll.setPadding(5, 5, 5, 5);
		ll.setMinimumWidth(64);

		LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		tvWidgetPrefix = new TextView(context);
		tvWidgetPrefix.setTextAppearance(context, android.R.style.TextAppearance_Medium);
		tvWidgetValue = new TextView(context);
		tvWidgetValue.setTextAppearance(context, android.R.style.TextAppearance_Medium);
		tvWidgetSuffix = new TextView(context);
		tvWidgetSuffix.setTextAppearance(context, android.R.style.TextAppearance_Medium);

		ll.addView(tvWidgetPrefix, lp);
		ll.addView(tvWidgetValue, lp);
		ll.addView(tvWidgetSuffix, lp);

		return ll;
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		View v;
		// Reuse the cached view only while it is detached from any parent
		if (cachedView == null || cachedView.getParent() != null) {
			// A fresh row replaces whatever the widget frame held with the prefix/value/suffix
			// layout and fills it at once.
			v = super.onCreateView(parent);

			ViewGroup widgetFrame = (ViewGroup) v.findViewById(android.R.id.widget_frame);

			View widgetLayout = onCreateWidgetLayout(widgetFrame);
			if (widgetLayout != null) {
				widgetFrame.removeAllViews();
				widgetFrame.addView(widgetLayout);
				updateWidget();
				widgetFrame.setVisibility(View.VISIBLE);
			}
			cachedView = v;
		} else {
			v = cachedView;
		}

		return v;
	}

	@Override
	protected View onCreateDialogView() {
		Context context = getContext();

		LinearLayout dialogRoot = new LinearLayout(context);
		dialogRoot.setOrientation(LinearLayout.VERTICAL);
		dialogRoot.setLayoutParams(LPH.linear(LPH.FP, LPH.WC).get());
		dialogRoot.setPadding(10, 5, 10, 5);

		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.setGravity(Gravity.CENTER_VERTICAL);
		ll.setPadding(0, 0, 0, 5);

		Button btnReset = new Button(context);
		btnReset.setText(ResourceUtils.getCachedResString(STR_RESET));
		btnReset.setOnClickListener(this);
		if (mHideReset || mDefaultValue == null) {
			btnReset.setVisibility(View.GONE);
		}

		dialogWidgetPrefix = new TextView(context);
		dialogWidgetPrefix.setTextAppearance(context, android.R.style.TextAppearance_Medium);

		dialogWidgetValue = new EditText(context);
		StyledUtils.setTextAppearanceWithoutColors(context, dialogWidgetValue, android.R.style.TextAppearance_Medium);
		dialogWidgetValue.addTextChangedListener(this);
		dialogWidgetValue.setMinimumWidth(64);
		int inputType = InputType.TYPE_CLASS_NUMBER;
		// The keyboard allows a sign only when negatives are in range, and a decimal point only
		// when a multiplier turns ints into fractions.
		if (mMinValue < 0) {
			inputType |= InputType.TYPE_NUMBER_FLAG_SIGNED;
		}
		if (mUseDisplayMultiplier) {
			inputType |= InputType.TYPE_NUMBER_FLAG_DECIMAL;
		}
		dialogWidgetValue.setRawInputType(inputType);

		dialogWidgetSuffix = new TextView(context);
		dialogWidgetSuffix.setTextAppearance(context, android.R.style.TextAppearance_Medium);

		ll.addView(btnReset, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		ll.addView(new ImageView(context), new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
		ll.addView(dialogWidgetPrefix, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		ll.addView(dialogWidgetValue, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		ll.addView(dialogWidgetSuffix, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		LPHLinear lpl = LPH.linear(LPH.FP, LPH.WC);
		dialogRoot.addView(ll, lpl.get());

		dialogSlider = new StepsSeekBar(context);
		dialogSlider.setOnSeekBarChangeListener(this);
		lpl.setMargins(0, 10, 0, 10);
		dialogRoot.addView(dialogSlider, lpl.get());

		return dialogRoot;
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		updateWidget();
	}

	protected void onInitSliderRanges(StepsSeekBar slider) {
		// The slider spans min to max in steps of mStep; subclasses may override this to set other
		// ranges.
		slider.initRanges(new SeekPoint[] { new SeekPoint(mMinValue, mStep), new SeekPoint(mMaxValue, 0) });
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		// Ranges must be set before updateDialogView gives the slider its value.
		onInitSliderRanges(dialogSlider);
		updateDialogView();
	}

	/**
	 * Clamps into [mMinValue, mMaxValue]; e.g. with 0..20, 25 becomes 20 and -3 becomes 0.
	 */
	private int correctValue(int val) {
		if (val < mMinValue)
			val = mMinValue;
		if (val > mMaxValue)
			val = mMaxValue;
		return val;
	}

	private String getFormattedValue(boolean forEdit) {
		return getFormattedValue(mValue, forEdit);
	}

	protected String getFormattedValue(int value, boolean forEdit) {
		String ret;
		if (mUseDisplayMultiplier) {
			// A null Locale means no localization, so the decimal separator is always '.'; e.g. 7
			// * 0.5 with "%.1f" gives "3.5".
			ret = String.format((Locale) null, mDisplayFormat, value * mDisplayMultiplier);
		} else {
			ret = Integer.toString(value);
		}

		// Zero counts as non-negative, so forcePlus shows 0 as "+0".
		if (mForcePlus && value >= 0) {
			ret = "+" + ret;
		}
		return ret;
	}

	private void updateWidget() {
		// No-op until onCreateWidgetLayout has made the row views.
		if (tvWidgetPrefix != null) {
			tvWidgetPrefix.setText(mWidgetPrefix);
			tvWidgetSuffix.setText(mWidgetSuffix);
			tvWidgetValue.setText(getFormattedValue(false));
		}
	}

	private void updateDialogView() {
		if (dialogWidgetPrefix != null) {
			dialogWidgetPrefix.setText(mWidgetPrefix);
			dialogWidgetSuffix.setText(mWidgetSuffix);
			// mIgnoreTextChange is false here, so this setText goes through onTextChanged, which
			// parses the text and sets mNewValue and the slider; the slider is then set to mValue
			// directly.
			dialogWidgetValue.setText(getFormattedValue(true));
			dialogSlider.setValue(mValue);
		}
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
		// Hiding the keyboard is deferred into a runnable that looks up the dialog and the
		// EditText's window token only when it runs; either may be missing then, hence the null
		// checks.
		ExFactory.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Dialog dlg = getDialog();
				if (dlg != null) {
					dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				}

				InputMethodManager imm = (InputMethodManager) ExFactory.getSystemService(Context.INPUT_METHOD_SERVICE);
				IBinder tok = dialogWidgetValue.getWindowToken();
				if (tok != null) {
					imm.hideSoftInputFromWindow(tok, 0);
					L.e("imm.hideSoftInput()");
				}
			}

		});
	}

	private PrefManagerHelper prefHelper;

	@Override
	protected void showDialog(Bundle state) {
		prefHelper = PrefManagerHelper.get(getPreferenceManager());
		prefHelper.onDialogVisibilityChanged(this, true);
		// Drops any pending value from an earlier, cancelled dialog.
		mNewValue = mValue;
		super.showDialog(state);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			// The change listener may veto the new value; then nothing is stored.
			if (callChangeListener(mNewValue)) {
				setValue(mNewValue);
			}
		} else {
			super.onDialogClosed(positiveResult);
		}
		prefHelper.onDialogVisibilityChanged(this, false);
	}

	@Override
	public void onClick(View v) {
		// Only moves the slider and text; the text change updates mNewValue, and nothing is
		// committed until the dialog closes with OK.
		if (mDefaultValue != null) {
			dialogSlider.setValue(mDefaultValue);
			dialogWidgetValue.setText(getFormattedValue(mDefaultValue, true));
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Programmatic slider moves (from typed text or updateDialogView) are skipped, so text and
		// slider don't keep updating each other.
		if (fromUser) {
			mNewValue = progress;
			mIgnoreTextChange = true;
			dialogWidgetValue.setText(getFormattedValue(progress, true));
			mIgnoreTextChange = false;
			if (mTextError) {
				dialogWidgetValue.setTextColor(dialogTextColor);
				mTextError = false;
			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	/**
	 * Retries with commas turned into dots, so "1,5" parses as 1.5 whatever the locale; text that
	 * still fails ends in a NumberFormatException.
	 */
	protected static float parseFloatUni(String s) {
		float parseFloat;
		try {
			parseFloat = Float.parseFloat(s);
		} catch (NumberFormatException e) {
			try {
				s = s.replace(',', '.');
				parseFloat = Float.parseFloat(s);
			} catch (Exception e1) {
				throw new NumberFormatException(s + " cannot be converted to float");
			}
		}
		return parseFloat;
	}

	protected void parseValueText(String text, ParseResult ret) {
		boolean isErr = false;
		int iVal;
		try {
			// Error is assumed until parsing finishes, so any exception leaves isError true and
			// value unchanged.
			isErr = true;
			String val = text.trim();
			// Strips the "+" that forcePlus adds, so displayed text parses back.
			if (val.startsWith("+")) {
				val = val.substring(1);
			}

			if (mUseDisplayMultiplier) {
				// Inverse of the display format; e.g. multiplier 0.5 and text "12" give
				// round(24.0) = 24, which with max 20 is clamped to 20 and flagged as an error.
				iVal = Math.round(parseFloatUni(val) / mDisplayMultiplier);
			} else {
				iVal = Integer.parseInt(val);
			}

			int cVal = correctValue(iVal);
			ret.value = cVal;
			isErr = cVal != iVal;
		} catch (Exception e) {
		}
		ret.isError = isErr;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (!mIgnoreTextChange && s != null) {
			// The shared result is reset before each parse; value stays null when the text is not
			// a number.
			textParseResult.isError = true;
			textParseResult.value = null;
			parseValueText(s.toString(), textParseResult);
			if (textParseResult.value != null) {
				// The slider follows the clamped value even when the text is out of range, but
				// mNewValue changes only on valid text.
				dialogSlider.setValue(textParseResult.value);
			}

			if (textParseResult.isError) {
				// Colors are saved only when entering the error state, so the red they are
				// replaced with is never saved.
				if (!mTextError) {
					dialogTextColor = dialogWidgetValue.getTextColors();
				}
				dialogWidgetValue.setTextColor(Color.RED);
				mTextError = true;
			} else {
				mNewValue = textParseResult.value == null ? 0 : textParseResult.value;
				if (mTextError) {
					dialogWidgetValue.setTextColor(dialogTextColor);
					mTextError = false;
				}
			}
		}
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	/**
	 * Holds one parse result: value is the clamped number, or null if parsing failed; isError
	 * marks failure or clamping.
	 */
	protected static class ParseResult {
		public Integer value;
		public boolean isError;
	}

	/**
	 * One instance is reused for every keystroke instead of allocating a new one.
	 */
	private ParseResult textParseResult = new ParseResult();

	@Override
	public void reloadFromPrefs(SharedPreferences prefs) {
		// Reads the stored int (0 when the key is absent) and goes through setValue, which also
		// persists it and notifies the row.
		setValue(prefs.getInt(this.getKey(), 0));
	}
}
