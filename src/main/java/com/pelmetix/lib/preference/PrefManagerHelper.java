/*
 * Reaches non-public PreferenceManager methods through reflection so preferences can get their
 * activity, request codes and result or destroy callbacks, and keeps one helper per manager in a
 * weak cache. The Method handles are looked up once in the static block. Each instance wraps one
 * manager, forwards calls through those handles, and turns any reflective failure into a
 * RuntimeException. It also passes dialog visibility changes to the activity when that activity
 * implements OnDialogVisibleChangedListener, and offers a walk over whole preference trees.
 */
package com.pelmetix.lib.preference;

import android.app.Activity;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.WeakHashMap;

public class PrefManagerHelper {

	private static final Method getActivityMethod;
	private static final Method getNextRequestCodeMethod;
	private static final Method registerOnActivityResultListenerMethod;
	private static final Method registerOnActivityDestroyListenerMethod;

	private final PreferenceManager prefManager;	
	private boolean activityChecked;
	private OnDialogVisibleChangedListener onDialogVisibleChangedListener;

	/**
	 * Weak keys and weak values let both the manager and its helper be collected, so a helper is
	 * reused only while something else still holds it.
	 */
	private static final WeakHashMap<PreferenceManager, WeakReference<PrefManagerHelper>> selfCache = new WeakHashMap<PreferenceManager, WeakReference<PrefManagerHelper>>();

	/**
	 * Returns the cached helper if it is still alive; otherwise builds a new one, which the
	 * constructor itself registers in selfCache.
	 */
	public static PrefManagerHelper get(PreferenceManager prefManager) {
		WeakReference<PrefManagerHelper> ref = selfCache.get(prefManager);
		PrefManagerHelper ret = ref == null ? null : ref.get();
		if (ret == null)
			ret = new PrefManagerHelper(prefManager);
		return ret;
	}

	static {
		// If any of the four lookups fails, class initialization fails, so no helper can exist
		// without all handles.
		try {
			Class<?> prefManagerClass = PreferenceManager.class;
			getActivityMethod = prefManagerClass.getDeclaredMethod("getActivity");
			getActivityMethod.setAccessible(true);
			getNextRequestCodeMethod = prefManagerClass.getDeclaredMethod("getNextRequestCode");
			getNextRequestCodeMethod.setAccessible(true);
			registerOnActivityResultListenerMethod = prefManagerClass.getDeclaredMethod("registerOnActivityResultListener", PreferenceManager.OnActivityResultListener.class);
			registerOnActivityResultListenerMethod.setAccessible(true);
			registerOnActivityDestroyListenerMethod = prefManagerClass.getDeclaredMethod("registerOnActivityDestroyListener", PreferenceManager.OnActivityDestroyListener.class);
			registerOnActivityDestroyListenerMethod.setAccessible(true);			
		} catch (Exception ex) {
			throw new RuntimeException("Can't initialize PrefManagerHelper", ex);
		}
	}

	public PrefManagerHelper(PreferenceManager prefManager) {
		if (prefManager == null)
			throw new NullPointerException("prefManager can't be null");
		this.prefManager = prefManager;
		// A later get() for the same manager returns this instance, and it replaces any earlier
		// entry for that manager.
		selfCache.put(prefManager, new WeakReference<PrefManagerHelper>(this));
	}

	public Activity getActivity() {
		try {
			// Both reflection errors and exceptions thrown by the target method come out as a
			// RuntimeException.
			return (Activity) getActivityMethod.invoke(this.prefManager);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	public int getNextRequestCode() {
		try {
			return ((Integer) getNextRequestCodeMethod.invoke(this.prefManager)).intValue();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	public void registerOnActivityResultListener(PreferenceManager.OnActivityResultListener listener) {
		try {
			registerOnActivityResultListenerMethod.invoke(this.prefManager, listener);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	public void registerOnActivityDestroyListener(PreferenceManager.OnActivityDestroyListener listener) {
		try {
			registerOnActivityDestroyListenerMethod.invoke(this.prefManager, listener);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
	
	public void onDialogVisibilityChanged(Preference pref, boolean visible){
		// The activity is inspected only on the first call, and the listener found, or its
		// absence, is kept for every later call.
		if (!this.activityChecked){
			this.activityChecked = true;
			if (getActivity() instanceof OnDialogVisibleChangedListener){
				this.onDialogVisibleChangedListener = (OnDialogVisibleChangedListener) getActivity();
			}
		}
		if (this.onDialogVisibleChangedListener!=null){
			this.onDialogVisibleChangedListener.OnDialogVisibleChanged(pref, visible);
		}		
	}
	
	private static class PreferenceIterable implements Iterable<Preference> {
		private final Preference root;

		public PreferenceIterable(Preference root) {
			this.root = root;
		}

		@Override
		public Iterator<Preference> iterator() {
			return new PreferenceTreeIterator(this.root);
		}
	}

	/**
	 * Yields every descendant of the root but not the root itself. The children of one group are
	 * queued in order, and nested groups are expanded only after the current list is drained, so
	 * for root {A, G{B}, C} the order is A, G, C, B.
	 */
	private static class PreferenceTreeIterator implements Iterator<Preference> {

		private final LinkedList<PreferenceGroup> groups = new LinkedList<PreferenceGroup>();
		private final LinkedList<Preference> currentGroup = new LinkedList<Preference>();

		public PreferenceTreeIterator(Preference root) {
			if (root != null && root instanceof PreferenceGroup)
				fillGroup((PreferenceGroup) root);
		}

		private void fillGroup(PreferenceGroup group) {
			// Groups implementing IHiddenPreferences are walked with getAllPreferenceCount and
			// getAllPreference instead of the standard child accessors.
			if (group instanceof IHiddenPreferences) {
				IHiddenPreferences hp = (IHiddenPreferences) group;
				final int size = hp.getAllPreferenceCount();
				for (int n = 0; n < size; ++n) {
					Preference pref = hp.getAllPreference(n);
					this.currentGroup.add(pref);
					if (pref instanceof PreferenceGroup)
						this.groups.add((PreferenceGroup) pref);
				}
			} else {
				final int size = group.getPreferenceCount();
				for (int n = 0; n < size; ++n) {
					Preference pref = group.getPreference(n);
					this.currentGroup.add(pref);
					if (pref instanceof PreferenceGroup)
						this.groups.add((PreferenceGroup) pref);
				}
			}
		}

		@Override
		public boolean hasNext() {
			// Loops because an expanded group may have no children, in which case the next queued
			// group is tried.
			while (this.currentGroup.isEmpty() && !this.groups.isEmpty())
				fillGroup(this.groups.poll());
			
				return !this.currentGroup.isEmpty();
		}

		@Override
		public Preference next() {
			// Refills through hasNext() when the list is empty; past the end it returns null
			// instead of throwing.
			Preference ret = this.currentGroup.poll();
			if (ret == null) {
				hasNext();
				ret = this.currentGroup.poll();
			}
			return ret;
		}

		@Override
		public void remove() {
			throw new RuntimeException("Not implemented");
		}

	}

	public static Iterable<Preference> watchPrefs(Preference root) {
		return new PreferenceIterable(root);
	}

	public static Iterable<Preference> watchPrefs(PreferenceActivity activity) {
		return watchPrefs(activity.getPreferenceScreen());
	}

	/**
	 * Returns null when pref is null or has no PreferenceManager yet.
	 */
	public static Activity getPrefActivity(Preference pref) {
		Activity activity = null;
		if (pref != null) {
			PreferenceManager pm = pref.getPreferenceManager();
			if (pm != null) {
				PrefManagerHelper h = get(pm);
				activity = h.getActivity();
			}
		}
		return activity;
	}

}
