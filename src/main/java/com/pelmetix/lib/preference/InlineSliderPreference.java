/*
 * A preference that puts a StepsSeekBar and a value label into the standard preference row, plus a
 * "reset" link when an XML default value exists. init reads the range and display attributes, and
 * onCreateView builds and caches the row. onBindView makes this object the seek bar's listener,
 * then sets its ranges and current value. Drags update the label continuously but commit only when
 * touch tracking ends, or right away for non-touch changes, through syncProgress and
 * callChangeListener. A rejected value is snapped back. Progress is persisted as an int, kept in
 * SavedState when the preference is not persistent, and reloaded by reloadFromPrefs.
 */
package com.pelmetix.lib.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelmetix.lib.controls.StepsSeekBar;
import com.pelmetix.lib.utils.Attrs;
import com.pelmetix.lib.utils.StyledUtils;

import tiny.lib.misc.ui.LPH;
import tiny.lib.misc.utils.ResourceUtils;
import tiny.lib.misc.utils.StrUtils;

public class InlineSliderPreference extends Preference implements SeekBar.OnSeekBarChangeListener, IReloadSupport {
	/**
	 * mProgress is the committed value. mMin and mMax bound it through correctValue and are
	 * overwritten from the seek bar in onBindView.
	 */
	private int mProgress, mMin, mMax;
	private boolean mTrackingTouch;
	private int mStep = 1;
	/**
	 * Null when no usable XML default exists. A null value means no reset link and changes how the
	 * label is aligned.
	 */
	private Integer mDefaultValue;

	private float mDisplayMultiplier = 1.0F;
	private String mWidgetPrefix;
	private String mWidgetSuffix;
	private String mDisplayFormat;
	private boolean mForcePlus;
	private boolean mUseDisplayMultiplier;

	public InlineSliderPreference(Context context) {
		super(context);
		init(context, null, 0);
	}

	public InlineSliderPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public InlineSliderPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	/**
	 * Attributes missing from XML keep the current field values. The prefix and suffix are made
	 * non-null so that getFormattedValue can concatenate them directly.
	 */
	private void init(Context context, AttributeSet attrsSet, int defStyle) {
		if (attrsSet != null) {
			Attrs.IAttrs attrs = Attrs.getExi(context, attrsSet);

			mMin = attrs.getInt("minValue", mMin);
			mMax = attrs.getInt("maxValue", mMax);
			mStep = attrs.getInt("step", mStep);
			mWidgetPrefix = attrs.getString("prefix");
			mWidgetSuffix = attrs.getString("suffix");
			mForcePlus = attrs.getBoolean("forcePlus", false);
			final float multiplier = attrs.getFloat("displayMultiplier", 1F);
			final int dPoints = attrs.getInt("decimalPoints", 0);
			setDisplayMultiplier(multiplier, dPoints);
		}

		mWidgetPrefix = StrUtils.avoidNulls(mWidgetPrefix);
		mWidgetSuffix = StrUtils.avoidNulls(mWidgetSuffix);
	}

	public void setDisplayMultiplier(float multiplier, int displayDecimalPoints) {
		mDisplayMultiplier = multiplier;
		// A multiplier within 0.00001 of 1 counts as 1 and leaves integer display. For example,
		// multiplier 0.1 with 1 decimal point gives "%.1f", and value 25 displays as "2.5".
		mUseDisplayMultiplier = Math.abs(multiplier - 1) > 0.00001;
		if (mUseDisplayMultiplier) {
			mDisplayFormat = "%." + displayDecimalPoints + "f";
		}

		notifyChanged();
	}

	private View cachedView;

	/**
	 * The span only styles the text; its onClick does nothing, and clicks go to the TextView's
	 * resetListener. updateDrawState keeps the RGB of the link colour and forces alpha to 0xC0.
	 */
	private static class LinkTextSpan extends ClickableSpan {
		@Override
		public void onClick(View widget) {
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			super.updateDrawState(ds);
			final int color = ds.getColor();
			ds.setColor((color & 0x00FFFFFF) | 0xC0000000);
		}
	}

	/**
	 * Swaps only the first direct child identical to which, keeping its index and layout params.
	 * It changes nothing if which is not a direct child.
	 */
	private void replaceView(ViewGroup root, View which, View with) {
		final int len = root.getChildCount();

		for (int i = 0; i < len; i++) {
			if (root.getChildAt(i) == which) {
				final android.view.ViewGroup.LayoutParams lp = which.getLayoutParams();
				root.removeViewAt(i);
				root.addView(with, i, lp);
				break;
			}
		}
	}

	@Override
	protected View onCreateView(final ViewGroup parent) {
		final View view;

		if ((cachedView == null) || (cachedView.getParent() != null)) {
			final View root = super.onCreateView(parent);
			final TextView title = (TextView) root.findViewById(android.R.id.title);
			final View summary = root.findViewById(android.R.id.summary);
			// When the summary's parent is a RelativeLayout, the widgets join it, positioned
			// relative to the title. Otherwise a new RelativeLayout is filled and later takes the
			// summary's place (fallback).
			final ViewGroup container = (ViewGroup) summary.getParent();

			boolean fallback = false;
			LPH.LPHRelative lp;
			final Context context = parent.getContext();
			final RelativeLayout rl;

			if (container instanceof RelativeLayout) {
				rl = (RelativeLayout) container;
			} else {
				rl = new RelativeLayout(context);
				fallback = true;
			}

			// The label is fixed at 64 sp wide; the seek bar sits LEFT_OF it. The placeholder text
			// is replaced in onBindView.
			final int width = StyledUtils.fromSp(64);
			final TextView text2 = new TextView(context);
			text2.setId(android.R.id.text2);
			StyledUtils.copyTextAppearance(title, text2);
			text2.setDuplicateParentStateEnabled(true);
			text2.setText("100%"); // dummy text
			text2.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			text2.setMinWidth(width);
			text2.setMaxWidth(width);
			text2.setMaxLines(1);
			lp = LPH.relative(width, LPH.WC);

			// The label aligns with the bottom of the seek bar (text1). With no reset link, it is
			// also aligned to the seek bar's top, or centred in the fallback, since nothing sits
			// above it.
			if (fallback) {
				if (mDefaultValue != null) {
					lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				} else {
					lp.addRule(RelativeLayout.CENTER_VERTICAL);
				}
			} else {
				lp.addRule(RelativeLayout.ALIGN_BOTTOM, android.R.id.text1);

				if (mDefaultValue == null) {
					lp.addRule(RelativeLayout.ALIGN_TOP, android.R.id.text1);
				}
			}

			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			rl.addView(text2, lp.get());

			// The reset link is stacked above the label. In the fallback, the label is instead
			// moved BELOW the link and the link is wrap-height.
			if (mDefaultValue != null) {
				final TextView btn = new TextView(context);
				btn.setId(android.R.id.toggle);
				btn.setDuplicateParentStateEnabled(true);
				final String resetText = ResourceUtils.getCachedResString("reset").toLowerCase();
				SpannableString reset = new SpannableString(resetText);
				reset.setSpan(new LinkTextSpan(), 0, reset.length(), 0);
				btn.setText(reset);
				btn.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
				btn.setTextSize(12);
				btn.setOnClickListener(resetListener);
				btn.setSingleLine();
				btn.setMinHeight(StyledUtils.fromDp(24));
				lp = LPH.relative(width, LPH.MP);

				if (fallback) {
					final RelativeLayout.LayoutParams rlp = (android.widget.RelativeLayout.LayoutParams) text2
							.getLayoutParams();
					rlp.addRule(RelativeLayout.BELOW, android.R.id.toggle);
					text2.setLayoutParams(rlp);
					lp.setHeight(LPH.WC);
				} else {
					lp.addRule(RelativeLayout.ABOVE, android.R.id.text2);
				}

				lp.addRule(RelativeLayout.ALIGN_LEFT, android.R.id.text2);
				lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				rl.addView(btn, lp.get());
			}

			// The id text1 is how onBindView finds this seek bar again.
			final StepsSeekBar seekBar = new StepsSeekBar(context);
			seekBar.setId(android.R.id.text1);
			lp = LPH.relative(LPH.WC, LPH.WC);

			if (fallback) {
				lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			} else {
				lp.addRule(RelativeLayout.BELOW, android.R.id.title);
				lp.addRule(RelativeLayout.ALIGN_LEFT, android.R.id.title);
			}

			lp.addRule(RelativeLayout.LEFT_OF, android.R.id.text2);
			lp.setMargins(0, 4, 4, 4);
			rl.addView(seekBar, lp.get());

			// Only the fallback layout needs inserting. Otherwise rl is the existing container and
			// already holds the new views.
			if (fallback) {
				replaceView(container, summary, rl);
			}

			cachedView = root;
			view = root;
		} else {
			// already created and not attached to any parent
			view = cachedView;
		}

		return view;
	}

	/**
	 * The default ranges are two points: from mMin, moving in steps of mStep, up to mMax, which
	 * has step 0. Subclasses can override this to supply other ranges.
	 */
	protected void onInitSliderRanges(StepsSeekBar slider) {
		slider.initRanges(new StepsSeekBar.SeekPoint[] { new StepsSeekBar.SeekPoint(mMin, mStep),
				new StepsSeekBar.SeekPoint(mMax, 0) });
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		// Ranges are set before the value, then mMin and mMax are read back from the seek bar, so
		// correctValue clamps against the ranges actually in effect. The tag carries the label for
		// onProgressChanged.
		final StepsSeekBar seekBar = (StepsSeekBar) view.findViewById(android.R.id.text1);
		seekBar.setOnSeekBarChangeListener(this);
		onInitSliderRanges(seekBar);
		seekBar.setValue(mProgress);
		mMin = seekBar.getMinValue();
		mMax = seekBar.getMaxValue();
		seekBar.setEnabled(isEnabled());
		TextView tv = (TextView) view.findViewById(android.R.id.text2);
		seekBar.setTag(tv);
		tv.setText(getFormattedValue(mProgress));
	}

	/**
	 * Clamps into [mMin, mMax]. With 0..100, 130 becomes 100 and -5 becomes 0; if mMin > mMax, the
	 * result is mMax.
	 */
	private int correctValue(int val) {
		if (val < mMin) val = mMin;
		return (val > mMax) ? mMax : val;
	}

	protected String getFormattedValue(int value) {
		final String ret;

		if (mUseDisplayMultiplier) {
			ret = mWidgetPrefix + String.format(mDisplayFormat, value * mDisplayMultiplier);
		} else {
			ret = mWidgetPrefix + Integer.toString(value);
		}

		// The plus sign goes before the prefix. With prefix "x", suffix "%" and forcePlus set, 5
		// becomes "+x5%", and 0 also gets the plus.
		return ((mForcePlus && (value >= 0)) ? "+" : "") + ret + mWidgetSuffix;
	}

	@Override
	public CharSequence getSummary() {
		// The summary slot is used for the slider, so no summary text is supplied.
		return null;
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// On restore, the persisted int is read with the current mProgress as fallback. Otherwise
		// the value from onGetDefaultValue is used, which is 0 when none is defined. Neither path
		// clamps or calls notifyChanged.
		setProgressWithoutCheck(restoreValue ? getPersistedInt(mProgress) : (Integer) defaultValue, false);
	}

	private View.OnClickListener resetListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The listener can veto the reset. An accepted default is clamped and redisplayed.
			if ((mDefaultValue != null) && callChangeListener(mDefaultValue)) {
				setProgress(mDefaultValue, true);
			}
		}
	};

	/**
	 * A string default is converted by DurationHelper.timeToInt and an integer-typed one is used
	 * as is. Any other type leaves mDefaultValue null, and 0 is returned.
	 */
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		TypedValue tv = new TypedValue();
		mDefaultValue = null;

		if (a.getValue(index, tv)) {
			if (tv.type != TypedValue.TYPE_NULL) {
				if ((tv.type == TypedValue.TYPE_STRING) && (tv.string != null)) {
					mDefaultValue = DurationHelper.timeToInt(tv.string.toString());
				} else if ((tv.type >= TypedValue.TYPE_FIRST_INT) && (tv.type <= TypedValue.TYPE_LAST_INT)) {
					mDefaultValue = tv.data;
				}
			}
		}
		return mDefaultValue == null ? 0 : mDefaultValue;
	}

	/**
	 * Changing a bound does not re-clamp the current progress, and onBindView later replaces both
	 * bounds with the seek bar's.
	 */
	public void setMax(int max) {
		if (max != mMax) {
			mMax = max;
			notifyChanged();
		}
	}

	public void setMin(int min) {
		if (min != mMin) {
			mMin = min;
			notifyChanged();
		}
	}

	public void setProgress(int progress) {
		setProgress(progress, true);
	}

	public void setValue(int val) {
		setProgress(val);
	}

	public int getValue() {
		return getProgress();
	}

	/**
	 * Unchanged values are ignored, so nothing is persisted or redrawn. Persisting depends on
	 * shouldPersist, and callers choose whether to redraw.
	 */
	private void setProgressWithoutCheck(int progress, boolean notifyChanged) {
		if (progress != mProgress) {
			mProgress = progress;

			if (shouldPersist()) {
				persistInt(progress);
			}

			if (notifyChanged) {
				notifyChanged();
			}
		}
	}

	private void setProgress(int progress, boolean notifyChanged) {
		progress = correctValue(progress); // keep progress within bounds
		setProgressWithoutCheck(progress, notifyChanged);
	}

	public int getProgress() {
		return mProgress;
	}

	/**
	 * Commits the seek bar's value if the change listener accepts it. It uses notifyChanged=false
	 * because the seek bar already shows it; if the listener refuses, the bar is reset to
	 * mProgress.
	 */
	void syncProgress(StepsSeekBar seekBar) {
		int progress = seekBar.getValue();

		if (progress != mProgress) {
			if (callChangeListener(progress)) {
				setProgress(progress, false);
			} else {
				seekBar.setValue(mProgress);
			}
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		final TextView tv = (TextView) seekBar.getTag();
		if (tv != null) {
			tv.setText(getFormattedValue(progress));
		}

		// While a finger is down, only the label changes; the value is committed in
		// onStopTrackingTouch. Non-touch user changes commit at once.
		if (fromUser && !mTrackingTouch) {
			syncProgress((StepsSeekBar) seekBar);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		mTrackingTouch = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		mTrackingTouch = false;

		if (((StepsSeekBar) seekBar).getValue() != mProgress) {
			syncProgress((StepsSeekBar) seekBar);
		}
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();
		// A persistent preference reloads its value from storage, so only the superclass state is
		// saved.
		if (isPersistent()) {
			return superState;
		}

		final SavedState myState = new SavedState(superState);
		myState.progress = mProgress;
		myState.max = mMax;
		myState.min = mMin;
		return myState;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// An exact class check ensures the superclass's own state objects are passed through
		// unchanged.
		if (!state.getClass().equals(SavedState.class)) {
			super.onRestoreInstanceState(state);
			return;
		}

		SavedState myState = (SavedState) state;
		super.onRestoreInstanceState(myState.getSuperState());
		mProgress = myState.progress;
		mMax = myState.max;
		mMin = myState.min;
		notifyChanged();
	}

	private static class SavedState extends Preference.BaseSavedState {
		int progress;
		int max;
		int min;

		public SavedState(Parcel source) {
			super(source);
			// Fields are read in the same order writeToParcel writes them: progress, max, min.
			progress = source.readInt();
			max = source.readInt();
			min = source.readInt();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeInt(progress);
			dest.writeInt(max);
			dest.writeInt(min);
		}

		public SavedState(Parcelable superState) {
			super(superState);
		}

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}

	@Override
	public void reloadFromPrefs(SharedPreferences prefs) {
		// A missing key yields 0, which is then clamped to the bounds and redrawn.
		setProgress(prefs.getInt(getKey(), 0), true);
	}
}
