/*
 * Collects child preferences from the inflater into its own list rather than the group's normal
 * children, and shows them in an alert dialog on demand. The group itself is drawn as a hidden
 * placeholder view. getPreferenceCount reports zero, while getAllPreferenceCount and
 * getAllPreference expose the stored list, and findPreference searches that list before the base
 * lookup. showDialog either opens the dialog of a sole DialogPreference child directly, or builds
 * a MyDialog that copies the non-hidden children into a fresh PreferenceScreen. That dialog
 * records the last child change and reports it once, through the group's own change listener, when
 * it is dismissed.
 */
package com.pelmetix.lib.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import tiny.lib.misc.app.ExDialogs;
import tiny.lib.misc.ui.LPH;
import tiny.lib.misc.utils.Reflector;
import tiny.lib.misc.utils.StrUtils;

/**
 * DialogPreferenceGroup is a {@link PreferenceGroup} which shows a dialog with
 * the enclosed child preferences when {@link #showDialog()} is called. The group itself is not shown in the list.
 * 
 * <p>The group {@code title} is used as the dialog title.
 * <p>{@link DialogPreferenceGroup} also may handle {@link #setHidePref(int, boolean)}, so other logic code can hide specified child preferences. 
 */
public class DialogPreferenceGroup extends PreferenceGroup implements IHiddenPreferences {

	public DialogPreferenceGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DialogPreferenceGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		View v = new View(parent.getContext());
		// A bare view with the widget frame id stands in for a normal layout; onBindView then
		// hides it.
		v.setId(android.R.id.widget_frame);
		return v;
	}
	
	@Override
	protected void onBindView(View view) {
		view.setVisibility(View.GONE);
	}

	@Override
	public int getPreferenceCount() {
		// Reports no ordinary children, so the base group logic sees none; the real children live
		// in mPrefs.
		return 0;
	}
	
    private PrefManagerHelper prefHelper;
	/**
	 * Children in inflation order; the dialog lists them in this order.
	 */
	ArrayList<Preference> mPrefs = new ArrayList<Preference>();
	/**
	 * Children skipped when the dialog is built, so changes take effect on the next showDialog.
	 */
	HashSet<Preference> mHidePrefs = new HashSet<Preference>();
	
	public void setHidePref(Preference pref,boolean hide) {
		if (hide)
			mHidePrefs.add(pref);
		else
			mHidePrefs.remove(pref);
	}
	
	/**
	 * Hides or shows a child {@link Preference} of this {@link DialogPreferenceGroup}, found by key.
	 */
	public void setHidePref(String prefKey,boolean hide) {
		// Keys that match no child are ignored.
		Preference pref = findPreference(prefKey);
		if (pref!=null)
			setHidePref(pref, hide);
	}
	
	/**
	 * Hides or shows a child {@link Preference} of this {@link DialogPreferenceGroup}, found by key resource.
	 */
	public void setHidePref(int prefKeyResId,boolean hide) {
		// A resource id of 0 means no key and is ignored.
		if (prefKeyResId!=0)
			setHidePref(getContext().getString(prefKeyResId), hide);
	}
	
	@Override
	public void addItemFromInflater(Preference preference) {
		// Children go into mPrefs instead of the base group, which keeps them out of the
		// surrounding list.
		mPrefs.add(preference);
	}
	
	public void showDialog() {
		
		// The shortcut applies only when there is exactly one child and it is a DialogPreference.
		// Otherwise, or when no showDialog(Bundle) method is found, the group dialog is used.
		if (mPrefs.size()==1 && mPrefs.get(0) instanceof DialogPreference) {
			// single item - group is redundant in this case, so we show dialog from the only preference
			DialogPreference pref = (DialogPreference)mPrefs.get(0);
			
			// A child that never joined a hierarchy has no manager, so it is attached to this
			// group's manager through a reflective call.
			if (pref.getPreferenceManager()==null) {
				// attach the preference to this group's manager before showing its dialog
				Reflector.M attachMethod = Reflector.findMethod(pref.getClass(), "onAttachedToHierarchy", PreferenceManager.class);
				attachMethod.invoke(pref, getPreferenceManager());
			}

			Reflector.M showDialogMethod = Reflector.findMethod(pref.getClass(), "showDialog", Bundle.class);
			if (showDialogMethod!=Reflector.NO_METHOD) {
				showDialogMethod.invoke(pref, (Bundle)null);
				return;
			}
		}
		
        // Created once and shared by every MyDialog for its visibility callbacks.
        if (prefHelper==null)
        	prefHelper = new PrefManagerHelper(getPreferenceManager());
		MyDialog dlg = new MyDialog(getContext());
		dlg.show();
	}

	/**
	 * Forwards every adapter call, including observer registration, unchanged to the wrapped
	 * ListAdapter.
	 */
	private class AdapterWrapper extends BaseAdapter  {
		
		private ListAdapter base;
		
		public AdapterWrapper(ListAdapter base) {
			this.base = base;
		}
		
		@Override
		public int getCount() {
			return base.getCount();
		}

		@Override
		public Object getItem(int position) {
			return base.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return base.getItemId(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return base.getView(position, convertView, parent);
		}
		
		@Override
		public int getViewTypeCount() {
			return base.getViewTypeCount();
		}
		
		@Override
		public int getItemViewType(int position) {
			return base.getItemViewType(position);
		}
		
		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			base.registerDataSetObserver(observer);
		}
		
		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			base.unregisterDataSetObserver(observer);
		}
	}

	private class MyAdapter extends BaseAdapter {

		ArrayList<PreferenceLayout> mPreferenceLayouts;
		PreferenceLayout	mTempPreferenceLayout = new PreferenceLayout();
		
		private PreferenceLayout createPreferenceLayout(Preference preference,
				PreferenceLayout in) {
			PreferenceLayout pl = in != null ? in : new PreferenceLayout();
			pl.name = preference.getClass().getName();
			pl.resId = preference.getLayoutResource();
			pl.widgetResId = preference.getWidgetLayoutResource();
			return pl;
		}

		private void addPreferenceClassName(Preference preference) {
			final PreferenceLayout pl = createPreferenceLayout(preference, null);
			// binarySearch returns minus the insertion point minus one when the entry is absent,
			// so -3 becomes index 2; this keeps the list sorted and free of duplicates.
			int insertPos = Collections.binarySearch(mPreferenceLayouts, pl);

			// Only insert if it doesn't exist (when it is negative).
			if (insertPos < 0) {
				// Convert to insert index
				insertPos = insertPos * -1 - 1;
				mPreferenceLayouts.add(insertPos, pl);
			}
		}


		@Override
		public int getCount() {
			return mPrefs.size();
		}

		@Override
		public Preference getItem(int position) {
			return mPrefs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Preference pref = getItem(position);
			// Each view is tagged with the hash code of the preference that built it. A recycled
			// view from another preference is dropped so it is not rebound to the wrong one.
			if(convertView!=null && !Integer.valueOf(pref.hashCode()).equals(convertView.getTag()))
				convertView=null;
			View ret = pref.getView(convertView, parent);
			ret.setTag(pref.hashCode());
			return ret;
		}
		
		public boolean areAllItemsEnabled() {
		    return false;
		}

		public boolean isEnabled(int position) {
			return getItem(position).isEnabled();
		}
		
        /**
         * Every position is its own view type, and getViewTypeCount equals the child count, so the
         * list never recycles one child's view for another.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }

		@Override
		public int getViewTypeCount() {
			return mPrefs.size();
		}
	}
	
	private static class PreferenceLayout implements Comparable<PreferenceLayout> {
		private String name;
		private int resId;
		private int widgetResId;

		/**
		 * Orders by class name, then layout resource id, then widget layout id; two entries are
		 * equal only when all three match.
		 */
		public int compareTo(PreferenceLayout other) {
			int compareNames = name.compareTo(other.name);
			if (compareNames == 0) {
				return (resId == other.resId) ? 
					((widgetResId == other.widgetResId) ? 0
							: widgetResId - other.widgetResId)
					: resId - other.resId;
			}
			return compareNames;
		}
	}
	
	private class FixedSizeListView extends ListView {

		public FixedSizeListView(Context context) {
			super(context);
		}
		
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            // Pins the layout params to the size just measured, as frame params, so later content
            // changes do not resize the list.
            setLayoutParams(LPH.LPHFrame.frame(w, h).get());
			super.onSizeChanged(w, h, oldw, oldh);
		}
	}
	
    private class MyDialog extends AlertDialog implements 
    		DialogInterface.OnDismissListener,
    		OnPreferenceChangeListener {

    	private PreferenceScreen prefScreen;
    	private FixedSizeListView lv;
        private Preference lastChangedPref;
        private Object lastChangedPrefValue;
    	
		public MyDialog(Context context) {
			super(context, ExDialogs.ExAlertDialog.defaultThemeDark);
		}
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			
			// Title, button and view are all set before super.onCreate, which builds the alert
			// from them.
			setTitle(DialogPreferenceGroup.this.getTitle());
			
			setButton(DialogInterface.BUTTON_POSITIVE,
					getContext().getString(android.R.string.ok), (DialogInterface.OnClickListener) null);
			setOnDismissListener(this);
			
			// A fresh screen per dialog holds only the non-hidden children, and each child reports
			// its changes to this dialog.
			prefScreen = getPreferenceManager().createPreferenceScreen(getContext());
			for(Preference pref : mPrefs) {
				if (mHidePrefs.contains(pref)) continue;
				prefScreen.addItemFromInflater(pref);
				// This replaces any change listener the child already had.
				pref.setOnPreferenceChangeListener(this);
			}
			
			lv = new FixedSizeListView(getContext());
			
			// The screen's root adapter supplies the rows, and the screen itself handles item
			// clicks.
			lv.setAdapter(prefScreen.getRootAdapter());
			lv.setOnItemClickListener(prefScreen);
			
			// Called through reflection on the screen, after all its children have been added.
			Reflector.M attachActivityMethod = Reflector.findMethod(prefScreen.getClass(), "onAttachedToActivity");
			attachActivityMethod.invoke(prefScreen);
			
			setView(lv);
			super.onCreate(savedInstanceState);
		}
		
		@Override
		public void onDismiss(DialogInterface dialog) {
        	// Notifies the helper first, then reports only the last changed value; earlier changes
        	// made in the same session are not reported separately.
        	prefHelper.onDialogVisibilityChanged(DialogPreferenceGroup.this, false);
			// issue callback about change
			if (lastChangedPref!=null)
				callChangeListener(lastChangedPrefValue);
		}

		@Override
		public void show() {
        	prefHelper.onDialogVisibilityChanged(DialogPreferenceGroup.this, true);			
			super.show();
		}
		
		public void detach() {
			// Removes the children from the temporary screen and drops the screen.
			prefScreen.removeAll();
			prefScreen = null;
		}

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			lastChangedPref = preference;
			lastChangedPrefValue = newValue;
			// issue callback once after dialog closed
			return true;
		}
    }
    
	@Override
	public Preference findPreference(CharSequence key) {
		// Own children are searched first by exact key. A null key returns null without any
		// search.
		Preference ret = null;
		
		if (key!=null) {
			String k = key.toString();
			for(Preference pref : mPrefs) {
				if (pref.hasKey() && StrUtils.equals(pref.getKey(), k)) {
					ret = pref;
					break;
				}
			}
			
			if (ret==null) {
				ret = super.findPreference(key);
			}
		}
		return ret;
	}

	@Override
	public int getAllPreferenceCount() {
		// Counts mPrefs, unlike getPreferenceCount, so callers that walk all preferences still see
		// the children.
		return mPrefs.size();
	}

	@Override
	public Preference getAllPreference(int index) {
		return mPrefs.get(index);
	}
}
