/*
 * Enum preference with an action button in its widget slot, which can be swapped for a progress
 * indicator. onCreateView wires up the button once for each view it builds. onBindView finds the
 * button, icon, container and progress bar again on every bind, and updateActionButtonEnabled
 * applies the enabled state and progress mode to them. Action clicks go to an explicit listener
 * first; otherwise they open the DialogPreferenceGroup whose key is the dependantCategory
 * attribute.
 */
package com.pelmetix.widgets.preference;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.pelmetix.lib.preference.DialogPreferenceGroup;
import com.pelmetix.lib.preference.EnumPreference;
import com.pelmetix.lib.utils.Attrs;
import com.pelmetix.lib.utils.ColorMatrixUtils;
import com.pelmetix.lib.utils.StyledUtils;
import com.pelmetix.widgets.R;

public class EnumActionPreference extends EnumPreference {

	
	public static final String ATTR_DEPENDANT_CATEGORY = "dependantCategory";

	/**
	 * Shared by all instances and made once from a brightness setting of 0.8; it is applied to the
	 * icon when the action is unavailable.
	 */
	private static ColorFilter disabledColorFilter;

	static {
		ColorMatrix m = new ColorMatrix();
		ColorMatrixUtils.setBrightness(m, 0.8f);
		disabledColorFilter = new ColorMatrixColorFilter(m);
	}

	/**
	 * onCreateView reuses this view while it has no parent.
	 */
	private View cachedView;

	/**
	 * Null until the first onBindView, and updateActionButtonEnabled skips every view update until
	 * then.
	 */
	private View mActionButton;

	private View mActionContainer;

	private ImageView mActionButtonImageView;
	
	private ProgressBar mActionProgress;

	private boolean mActionButtonEnabled;
	
	private OnPreferenceClickListener mActionButtonClickListener;

	private int mActionButtonIconRes;

	private String mDependantCategory;

	private int selectorRes;

	/**
	 * When true, the action container is hidden and the progress bar shown; the enabled state is
	 * still applied to the button.
	 */
	private boolean mShowProgress;

	
	public EnumActionPreference(Context context, AttributeSet attrsSet) {
		super(context, attrsSet);
		init(context, attrsSet);
	}

	private void init(Context context, AttributeSet attrsSet) {
		if (attrsSet != null) {
			Attrs.IAttrs attrs = Attrs.getExi(context, attrsSet);
			mActionButtonIconRes = attrs.getResource("actionIcon", 0);
			mDependantCategory = attrs.getString(ATTR_DEPENDANT_CATEGORY);
		}
		
		// This selector becomes the action button's background.
		selectorRes = StyledUtils.getBackgroundSelectorResId(context);

		setActionEnabled(true);
		// Must be set before the view is created so that the widget frame holds the action layout.
		setWidgetLayoutResource(R.layout.preference_action_widget);
	}
	
	@Override
	protected View onCreateView(ViewGroup parent) {
		if (cachedView != null && cachedView.getParent() == null)
			return cachedView;

		View v = super.onCreateView(parent);
		// The right padding is set to zero so the action widget sits flush with the edge of the
		// row.
		v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), 0, v.getPaddingBottom());
		
		View action = v.findViewById(R.id.action_button);
		action.setBackgroundResource(selectorRes);
		action.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onActionClicked();
			}
		});

		
		cachedView = v;
		return cachedView;
	}

	@Override
	protected void onBindView(View v) {
		super.onBindView(v);
		
		mActionContainer = v.findViewById(R.id.action_widget);
		// The views are looked up again on every bind because the bound view may be a fresh one
		// rather than cachedView.
		mActionButton = v.findViewById(R.id.action_button);
		mActionButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onActionClicked();
			}
		});
		mActionButtonImageView = (ImageView) mActionButton.findViewById(R.id.action_button_iv);
		// Defaults to 0 when no actionIcon attribute is given.
		mActionButtonImageView.setImageResource(mActionButtonIconRes);
		mActionProgress = (ProgressBar) v.findViewById(R.id.progress);
		
		updateActionButtonEnabled();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		updateActionButtonEnabled();
	}

	public void setActionIcon(int resId) {
		mActionButtonIconRes = resId;
		if (mActionButtonImageView != null) {
			mActionButtonImageView.setImageResource(resId);
		}
	}
	
	public void setActionEnabled(boolean enabled) {
		mActionButtonEnabled = enabled;
		updateActionButtonEnabled();
	}
	
	public void setOnActionClickListener(OnPreferenceClickListener listener) {
		mActionButtonClickListener = listener;
		// Unlike the checkbox variant's setter, this leaves the enabled flag alone; the listener
		// only counts toward isActionButtonEnabled.
		updateActionButtonEnabled();
	}
	
	protected boolean isActionButtonEnabled() {
		// For example, with the flag true and the preference enabled but no category and no
		// listener, the result is false and the icon is dimmed.
		return mActionButtonEnabled && isEnabled()
				&& (mDependantCategory != null || mActionButtonClickListener != null);
	}
	
	private void updateActionButtonEnabled() {
		boolean enabled = isActionButtonEnabled(), showAction = !mShowProgress;
		
		if (mActionButton != null) {
			mActionButton.setEnabled(enabled);
			if (mActionButtonImageView != null)
				mActionButtonImageView.setColorFilter(enabled ? null : disabledColorFilter);
			if (mActionContainer != null)
				mActionContainer.setVisibility(showAction ? View.VISIBLE : View.GONE);
			if (mActionProgress != null)
				mActionProgress.setVisibility(!showAction ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	protected void onClick() {
		super.onClick();
	}
	
	protected void onActionClicked() {
		// A listener takes precedence. Otherwise, a key that finds no DialogPreferenceGroup makes
		// the click do nothing.
		if (mActionButtonClickListener != null) {
			mActionButtonClickListener.onPreferenceClick(this);
		} else if (mDependantCategory != null) {
			Preference pref = getPreferenceManager().findPreference(
					mDependantCategory);
			if (pref instanceof DialogPreferenceGroup) {
				DialogPreferenceGroup dlg = (DialogPreferenceGroup) pref;
				dlg.setTitle(getTitle());
				dlg.showDialog();
			}
		}
	}

	public void setProgress(boolean show) {
		// Visibility switches at once if a view is bound; otherwise it takes effect on the next
		// bind.
		mShowProgress = show;
		updateActionButtonEnabled();
	}

}
