/*
 * Checkbox preference whose row gains a separate action button beside the checkable area.
 * onCreateView wraps the standard preference view in a layout that holds the button, and
 * onBindView finds the button and applies the icon. updateActionButtonEnabled restyles the button
 * whenever the action flag, the listener, the checked state or the preference's enabled state
 * changes. An action click goes to an explicit listener first; otherwise it opens the
 * DialogPreferenceGroup whose key comes from the dependantCategory attribute. Clicks on the
 * preference area toggle the checked value through the change listener.
 */
package com.pelmetix.widgets.preference;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelmetix.lib.preference.DialogPreferenceGroup;
import com.pelmetix.lib.utils.Attrs;
import com.pelmetix.lib.utils.ColorMatrixUtils;
import com.pelmetix.lib.utils.StyledUtils;
import com.pelmetix.widgets.R;

import tiny.lib.misc.app.ExViewHolder;

public class CheckBoxActionPreference extends CheckBoxPreference {

	public static final String ATTR_ACTION_ICON = "actionIcon";

	public static final String ATTR_DEPENDANT_CATEGORY = "dependantCategory";

	private static class Holder extends ExViewHolder {

		ImageView actionButton;

		public Holder(View root) {
			super(root);
			actionButton = (ImageView) findViewById(R.id.checkbox_action_button);
		}
	}

	/**
	 * Shared by every instance and built once from a brightness setting of 0.8; it is put on the
	 * action icon while the action is unavailable.
	 */
	private static ColorFilter disabledColorFilter;

	static {
		ColorMatrix m = new ColorMatrix();
		ColorMatrixUtils.setBrightness(m, 0.8f);
		disabledColorFilter = new ColorMatrixColorFilter(m);
	}

	/**
	 * Last wrapper view built; onCreateView hands it back while it has no parent, so the row is
	 * reused instead of inflated again.
	 */
	private View cachedView;

	/**
	 * Null until the first onBindView, and it stays null when layout customization is disabled, so
	 * updateActionButtonEnabled does nothing until then.
	 */
	private ImageView mActionButton;
	
	private Preference.OnPreferenceClickListener mActionButtonClickListener;
	
	private boolean mActionButtonEnabled;

	private int mActionButtonIconRes;

	private String mDependantCategory;
	
	/**
	 * Read in both onCreateView and onBindView, so disableLayoutCustomization must be called
	 * before the view is created to have any effect.
	 */
	private boolean mDisableLayoutCustomization;

	private int selectorRes;

	public CheckBoxActionPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public CheckBoxActionPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	protected void disableLayoutCustomization() {
		mDisableLayoutCustomization = true;
	}

	private void init(Context context, AttributeSet attrsSet, int defStyle) {
		if (attrsSet != null) {
			Attrs.IAttrs attrs = Attrs.getExi(context, attrsSet);
			// Defaults to 0 when the attribute is absent; that value is still passed to
			// setImageResource in onBindView.
			mActionButtonIconRes = attrs.getResource(ATTR_ACTION_ICON, 0);
			mDependantCategory = attrs.getString(ATTR_DEPENDANT_CATEGORY);
		}
		// Pre-Honeycomb platforms have no selectableItemBackground theme attribute, so the fixed
		// list selector drawable is used there.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			selectorRes = android.R.drawable.list_selector_background;
		} else {
			selectorRes = StyledUtils.getReferenceResId(context,
					android.R.attr.selectableItemBackground);
		}

		// Sets the flag only; the button stays disabled unless a dependant category or a listener
		// also exists, as isActionButtonEnabled requires.
		setActionEnabled(true);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		if (cachedView != null && cachedView.getParent() == null)
			return cachedView;

		ViewGroup group = (ViewGroup) super.onCreateView(parent);
		if (mDisableLayoutCustomization)
			return group;

		Context context = parent.getContext();
		// Removing the widget frame drops the standard checkbox slot from the inner view, and the
		// action button in the wrapping layout takes its place.
		View widget = group.findViewById(android.R.id.widget_frame);
		if (widget != null) {
			((ViewGroup) (widget.getParent())).removeViewInLayout(widget);
		}

		// wrap the default preference view into a layout with an action button
		LayoutInflater li = LayoutInflater.from(context);
		View root = li.inflate(R.layout.preference_checkbox_action,
				parent, false);
		ViewGroup vg = (ViewGroup) root
				.findViewById(R.id.checkbox_action_container);
		vg.addView(group);

		// setBackgroundResource can replace a view's padding with the drawable's own padding, so
		// the padding is read first and restored afterwards.
		View v = root.findViewById(R.id.checkbox_action_button);
		int l = v.getPaddingLeft();
		int t = v.getPaddingTop();
		int r = v.getPaddingRight();
		int b = v.getPaddingBottom();
		v.setBackgroundResource(selectorRes);
		v.setPadding(l, t, r, b);

		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onActionClicked();
			}
		});

		// The area around the wrapped preference handles its own clicks and toggles the value
		// through onCheckBoxClicked.
		v = root.findViewById(R.id.checkbox_action_pref);
		v.setBackgroundResource(selectorRes);
		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onCheckBoxClicked();
			}
		});

		cachedView = root;
		// A Holder is built over the new root and its root is returned; onBindView casts
		// Holder.obtain(view) back to Holder to reach the action button.
		return new Holder(cachedView).root;
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		if (mDisableLayoutCustomization)
			return;
		Holder h = (Holder) Holder.obtain(view);
		mActionButton = h.actionButton;
		mActionButton.setImageResource(mActionButtonIconRes);
		updateActionButtonEnabled();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		updateActionButtonEnabled();
	}

	protected void onCheckBoxClicked() {
		// The toggle goes through callChangeListener, and if the listener returns false the
		// checked state is left as it is.
		boolean newValue = !isChecked();
		
		if (callChangeListener(newValue)) {
			setChecked(newValue);
		}
	}
	
	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		updateActionButtonEnabled();
	}

	protected void onActionClicked() {
		// A set listener takes precedence, and the dependant category is tried only when no
		// listener is set. If the key finds no preference, or one that is not a
		// DialogPreferenceGroup, the click does nothing.
		if (mActionButtonClickListener != null) {
			mActionButtonClickListener.onPreferenceClick(this);
		} else if (mDependantCategory != null) {
			Preference pref = getPreferenceManager().findPreference(
					mDependantCategory);
			if (pref instanceof DialogPreferenceGroup) {
				DialogPreferenceGroup dlg = (DialogPreferenceGroup) pref;
				// The group dialog takes this preference's title before it is shown.
				dlg.setTitle(getTitle());
				dlg.showDialog();
			}
		}
	}

	public void setActionIcon(int resId) {
		mActionButtonIconRes = resId;
		if (mActionButton != null) {
			mActionButton.setImageResource(resId);
		}
	}

	public void setActionEnabled(boolean enabled) {
		mActionButtonEnabled = enabled;
		updateActionButtonEnabled();
	}
	
	protected boolean isActionButtonEnabled() {
		// All three conditions must hold. For example, with the flag true and the preference
		// enabled but no dependant category and no listener, the result is false and the button is
		// dimmed.
		return mActionButtonEnabled && isEnabled()
				&& (mDependantCategory != null || mActionButtonClickListener != null);
	}
	
	public void setActionClickListener(Preference.OnPreferenceClickListener listener) {
		mActionButtonClickListener = listener;
		// Passing a listener turns the action on and passing null turns it off, which overwrites
		// any earlier setActionEnabled value.
		mActionButtonEnabled = (listener != null);
		updateActionButtonEnabled();
	}
	
	public Preference.OnPreferenceClickListener getActionClickListener() {
		return mActionButtonClickListener;
	}
	
	protected void updateActionButtonEnabled() {
		boolean enabled = isActionButtonEnabled();
		if (mActionButton != null) {
			mActionButton.setEnabled(enabled);
			// Enabled, clickable and focusable are switched together, so a disabled button takes
			// neither clicks nor focus; the color filter gives the visual cue.
			mActionButton.setClickable(enabled);
			mActionButton.setFocusable(enabled);
			if (!enabled) {
				mActionButton.setColorFilter(disabledColorFilter);
			} else {
				mActionButton.setColorFilter(null);
			}
		}
	}

}
