/*
 * Reaches hidden PreferenceManager methods (getActivity, getNextRequestCode and the two listener
 * registrations) through reflection and keeps one helper per manager. The static block resolves
 * the methods once; if any is missing, loading the class fails with a RuntimeException. Each
 * wrapper turns any reflection failure into a RuntimeException. The class also forwards
 * dialog-visibility changes to the hosting activity when that activity implements
 * OnDialogVisibleChangedListener. It also offers breadth-first iteration over preference trees,
 * including children exposed through IHiddenPreferences.
 */
package com.lanlelin.cardgames.engine.ui.preferences;

import android.app.Activity;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceManager.OnActivityDestroyListener;
import android.preference.PreferenceManager.OnActivityResultListener;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.WeakHashMap;

import com.pelmetix.lib.preference.IHiddenPreferences;
import com.pelmetix.lib.preference.OnDialogVisibleChangedListener;

public class PrefManagerHelper {
	/**
	 * Keys are held weakly, and values hold the helper through WeakReference, because the helper
	 * strongly references its manager: a strong value would keep the key alive and the entry would
	 * never be dropped.
	 */
	private final static WeakHashMap<PreferenceManager, WeakReference<PrefManagerHelper>> selfCache = new WeakHashMap<PreferenceManager, WeakReference<PrefManagerHelper>>();
	
	private final static Method getActivityMethod; 
	private final static Method getNextRequestCodeMethod; 
	private final static Method registerOnActivityResultListenerMethod; 
	private final static Method registerOnActivityDestroyListenerMethod; 
	
	private final PreferenceManager prefManager;

    private OnDialogVisibleChangedListener onDialogVisibleChangedListener;
    private boolean activityChecked;
	
	// Hidden PreferenceManager methods, reached through reflection
	static {
		try {
			Class<?> prefManagerClass = PreferenceManager.class;
			
			getActivityMethod = prefManagerClass.getDeclaredMethod("getActivity");
			getActivityMethod.setAccessible(true);
			
			getNextRequestCodeMethod = prefManagerClass.getDeclaredMethod("getNextRequestCode");
			getNextRequestCodeMethod.setAccessible(true);
			
			registerOnActivityResultListenerMethod = prefManagerClass.getDeclaredMethod("registerOnActivityResultListener", OnActivityResultListener.class);
			registerOnActivityResultListenerMethod.setAccessible(true);

			registerOnActivityDestroyListenerMethod = prefManagerClass.getDeclaredMethod("registerOnActivityDestroyListener", OnActivityDestroyListener.class);
			registerOnActivityDestroyListenerMethod.setAccessible(true);
		} catch (Exception ex) {
			throw new RuntimeException("Can't initialize PrefManagerHelper", ex);
		}
	}
	
	/**
	 * Returns the cached helper for this manager. If none exists or it was collected, a new one is
	 * made, and its constructor puts itself into the cache.
	 */
	public static PrefManagerHelper get(PreferenceManager prefManager) {
		WeakReference<PrefManagerHelper> ref = selfCache.get(prefManager);
		PrefManagerHelper ret = ref == null ? null : ref.get();
		if (ret == null) {
			ret = new PrefManagerHelper(prefManager);
		}
		return ret;
	}
	
	public PrefManagerHelper(PreferenceManager prefManager) {
		if (prefManager == null)
			throw new NullPointerException("prefManager can't be null");
		
		this.prefManager = prefManager;
		// A second helper for the same manager replaces the earlier cache entry.
		selfCache.put(prefManager, new WeakReference<PrefManagerHelper>(this));
	}
	
	public Activity getActivity() {
		try {
			return (Activity) getActivityMethod.invoke(prefManager);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
	
	public int getNextRequestCode() {
		try {
			return ((Integer)getNextRequestCodeMethod.invoke(prefManager)).intValue();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
	
	public void registerOnActivityResultListener(OnActivityResultListener listener) {
		try {
			registerOnActivityResultListenerMethod.invoke(prefManager, listener);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	public void registerOnActivityDestroyListener(OnActivityDestroyListener listener) {
		try {
			registerOnActivityDestroyListenerMethod.invoke(prefManager, listener);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
	
    public void onDialogVisibilityChanged(Preference pref, boolean visible) {
        // The activity is looked up only on the first call; later calls reuse that result, even
        // when it was null.
        if (!activityChecked) {
            activityChecked = true;
            if (getActivity() instanceof OnDialogVisibleChangedListener) {
                onDialogVisibleChangedListener = (OnDialogVisibleChangedListener) getActivity();
            }
        }
        if (onDialogVisibleChangedListener != null) {
            onDialogVisibleChangedListener.OnDialogVisibleChanged(pref, visible);
        }
    }

	public static Iterable<Preference> watchPrefs(Preference root) {
		return new PreferenceIterable(root);
	}
	
	public static Iterable<Preference> watchPrefs(PreferenceActivity activity) {
		return watchPrefs(activity.getPreferenceScreen());
	}
	
	/**
	 * Returns null when pref or its manager is null; otherwise it goes through the cached helper.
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
	
	// Breadth-first walk over a preference tree
	private static class PreferenceIterator implements Iterator<Preference> {
		/**
		 * Groups found but not yet expanded, in the order they were met.
		 */
		private final LinkedList<PreferenceGroup> groups = new LinkedList<PreferenceGroup>();
		
		/**
		 * Preferences ready to return, filled one group at a time.
		 */
		private final LinkedList<Preference> currentGroup = new LinkedList<Preference>();
		
		/**
		 * The root itself is never returned. A root that is not a group, or a null root, yields an
		 * empty iteration.
		 */
		public PreferenceIterator(Preference root) {
			if (root != null && root instanceof PreferenceGroup) {
				fillGroup((PreferenceGroup)root);
			}
		}
		
		private void fillGroup(PreferenceGroup group) {
			int size;
			// Groups implementing IHiddenPreferences are read through their getAllPreference
			// accessors instead of the standard ones.
			if (group instanceof IHiddenPreferences) {
				IHiddenPreferences hp = (IHiddenPreferences) group;
				size = hp.getAllPreferenceCount();
				
				for (int i = 0; i < size; i++) {
					Preference pref = hp.getAllPreference(i);
					currentGroup.add(pref);
					if (pref instanceof PreferenceGroup) {
						PreferenceGroup pg = (PreferenceGroup) pref;
						groups.add(pg);
					}
				}
			} else {
				size = group.getPreferenceCount();
				for (int i = 0; i < size; i++) {
					Preference pref = group.getPreference(i);
					currentGroup.add(pref);
					if (pref instanceof PreferenceGroup) {
						PreferenceGroup pg = (PreferenceGroup) pref;
						groups.add(pg);
					}
				}
			}
		}
		
		@Override
		public boolean hasNext() {
			// Expands queued groups until one has children. For root [A, G1[B], C, G2[D]], the
			// order is A, G1, C, G2, B, D.
			while (currentGroup.isEmpty() && !groups.isEmpty()) {
				fillGroup(groups.poll());
			}
			
			return !currentGroup.isEmpty();
		}
		
		@Override
		public Preference next() {
			// Refills through hasNext when the buffer is empty, and returns null instead of
			// throwing once the tree is exhausted.
			Preference ret = currentGroup.poll();
			if (ret == null) {
				hasNext();
				ret = currentGroup.poll();
			}
			return ret;			
		}
		
		@Override
		public void remove() {
			throw new RuntimeException("Not implemented");		
		}
	}
	
	private static class PreferenceIterable implements Iterable<Preference> {
		private final Preference root;
		
		public PreferenceIterable(Preference root) {
			this.root = root;
		}
		
		@Override
		public Iterator<Preference> iterator() {
			return new PreferenceIterator(root);
		}	
	}
}
