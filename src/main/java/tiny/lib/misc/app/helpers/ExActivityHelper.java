/*
 * Binds annotated fields and layouts of activities, dialogs and preference screens to resources
 * that are looked up by name at run time instead of by generated id. Every path goes through
 * resolveResources, which loads a native library, serves names from a static process-wide cache
 * and asks LicenseHelper to resolve the rest into ids. The apply methods walk a class hierarchy by
 * reflection, collect annotations, resolve their names in one batch and then set fields, call
 * setContentView or addPreferencesFromResource, and attach listeners. A content layout must
 * already be set before views are bound, since binding reads the first child of the content frame.
 * When native loading fails, activity callers finish the activity and then rethrow.
 */
package tiny.lib.misc.app.helpers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import dalvik.system.DexFile;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import tiny.lib.log.L;
import tiny.lib.misc.ExFactory;
import tiny.lib.misc.annotation.BindMisc;
import tiny.lib.misc.annotation.BindPreference;
import tiny.lib.misc.annotation.BindView;
import tiny.lib.misc.annotation.ContentLayout;
import tiny.lib.misc.annotation.PreferencesXml;
import tiny.lib.misc.app.IViewGroup;
import tiny.lib.misc.licensing.LicenseHelper;
import tiny.lib.misc.ui.IExActionBar;
import tiny.lib.misc.utils.NativeLoader;
import tiny.lib.misc.utils.StrUtils;
import tiny.lib.misc.utils.TinyMiscNativeStreamsDescr;

public class ExActivityHelper {

    public static final String EXTRA_INSTANCE_ID = "__exInstId__";
	
	/**
	 * Process-wide cache from resource name to id. Only nonzero ids are stored, and nothing here
	 * removes entries, so each name is resolved at most once per process unless a caller skips the
	 * cache check.
	 */
	@NotNull
	private static HashMap<String, Integer> resIdCache = new HashMap<String, Integer>();
	
	/**
	 * Static counter behind genInstanceId; the first id handed out is 1.
	 */
	private static int instanceIdGenerator = 1;
	
	/**
	 * Links a reflected member with the annotation found on it, so the binding loops can read both
	 * the target field and the annotation's settings together.
	 */
	static class Pair<T, A extends Annotation> {
		public Pair(T f, A a) {
			field = f;
			ann = a;
		}
		
		public final T field;
		public final A ann;
		public Pair<T, A> next;
	}
	
    /**
     * Caches, for one class in a hierarchy, its ContentLayout annotation and the
     * setContentView(int) method to call when the annotation is present; both are null when it is
     * absent.
     */
    static class ContentLayoutDesc {
        @NotNull
        final Class<?> clazz;
        final ContentLayout ann;
        @Nullable
        final Method setContentViewMethod; // setContentView(layoutId) of the annotated class

        ContentLayoutDesc(@NotNull Class<?> clazz) {
            this.clazz = clazz;
            ann = clazz.getAnnotation(ContentLayout.class);
            Method method = null;
            if (ann != null) {
                try {
                    // getMethod finds only public methods, inherited ones included, so the public
                    // setContentView(int) of Activity or Dialog satisfies this lookup. An
                    // annotated class without it fails here, when the descriptor is built.
                    method = clazz.getMethod("setContentView", int.class);
                } catch (NoSuchMethodException e) {
                    throw new RuntimeException("Can't find setContentView from " + clazz.getName());
                }
                method.setAccessible(true);
            }
            setContentViewMethod = method;
        }
    }

	/**
	 * Same pattern as ContentLayoutDesc, for the PreferencesXml annotation and
	 * addPreferencesFromResource(int).
	 */
	static class PreferencesXmlDesc {
        PreferencesXmlDesc(@NotNull Class<?> clazz) {
            this.clazz = clazz;
            ann = clazz.getAnnotation(PreferencesXml.class);
            Method method = null;
            if (ann != null) {
                try {
                    // addPreferencesFromResource from PreferenceActivity
                    method = clazz.getMethod("addPreferencesFromResource", int.class);
                } catch (NoSuchMethodException e) {
                    throw new RuntimeException("Can't find addPreferencesFromResource form " + clazz.getName());
                }
                method.setAccessible(true);
            }
            addPreferencesFromResourceMethod = method;
        }

        @NotNull
        final Class<?> clazz;
        final PreferencesXml ann;
        @Nullable
		final Method addPreferencesFromResourceMethod;
	}

	/**
	 * Convenience overload that looks in the cache first and writes the resolved ids back into the
	 * given map.
	 */
	static void resolveResources(@NotNull final Map<String, Integer> resNames) {
		resolveResources(resNames, true);
	}

    /**
     * Marks a failure to load the native library, so catch blocks can tell it apart from other
     * errors and finish the activity.
     */
    public static class LoadNativeFailed extends RuntimeException {
        public LoadNativeFailed() {
            super();
        }

        public LoadNativeFailed(String detailMessage) {
            super(detailMessage);
        }

        public LoadNativeFailed(Throwable throwable) {
            super(throwable);
        }
    }

    /**
     * Runs before every resolution; any RuntimeException from NativeLoader is rethrown wrapped in
     * LoadNativeFailed.
     */
    static void loadNative() {
        try {
            NativeLoader.loadLibrary(TinyMiscNativeStreamsDescr.class);
        } catch (RuntimeException e) {
            throw new LoadNativeFailed(e);
        }
    }

	/**
	 * Fills the values of resNames in place with ids. Cached names are copied straight in; the
	 * rest go to LicenseHelper in one batch. A null or empty key throws only when checkCache is
	 * true.
	 */
	static void resolveResources(@NotNull final Map<String, Integer> resNames, boolean checkCache) {
        loadNative();

		final ArrayList<String> namesForResolving = new ArrayList<>();
		
		if (checkCache) {
			for (String key : resNames.keySet()) {
				if (!StrUtils.isNullOrEmpty(key)) {
					final Integer resId = resIdCache.get(key);
					if (resId != null) {
						// Replacing the value of a key that already exists is not a structural
						// change to the map, so writing while iterating keySet is allowed here.
						resNames.put(key, resId);
					} else {
						namesForResolving.add(key);
					}
				} else {
					throw new RuntimeException("Can't resolve resource " + key);
				}
			}
		} else {
			// Without the cache check every key is resolved again and empty keys are not rejected
			// before the native call.
			namesForResolving.addAll(resNames.keySet());
		}
		
		if (namesForResolving.size() > 0) {
			final String[] resNameArray = namesForResolving.toArray(new String[namesForResolving.size()]);
			final int[] ids = new int[resNameArray.length];
			
			// ids is filled in parallel with resNameArray. A false return fails the whole batch,
			// while a zero at a single index fails just that name.
			if (LicenseHelper.resolveResources(ExFactory.getContext(), resNameArray, ids)) {
				final int size = resNameArray.length;
				for (int i = 0; i < size; i++) {
					if (ids[i] != 0) {
						resIdCache.put(resNameArray[i], ids[i]);
						resNames.put(resNameArray[i], ids[i]);
					} else {
						// A name the lookup reports as 0 stops the loop with NotFoundException, so
						// names after it in the batch are neither cached nor written back.
						throw new Resources.NotFoundException(resNameArray[i]);
					}
				};
			} else {
				throw new RuntimeException("General error in resources!");
			}
		}
	}

    /**
     * Collection-based variant that returns a new OwnBiMap instead of editing its input, so
     * callers can look up both name to id and id to name.
     */
    @NotNull
	static OwnBiMap<String, Integer> resolveResources(@NotNull final Collection<String> resNames) {
		return resolveResources(resNames, true);
	}
	
	@NotNull
	static OwnBiMap<String, Integer> resolveResources(@NotNull final Collection<String> resNames, boolean checkCache) {
        loadNative();

		// Duplicate names in resNames simply overwrite the same entry, so the table holds each
		// name once.
		final OwnBiMap<String, Integer> result = new OwnBiMap<>();		
		final ArrayList<String> namesForResolving = new ArrayList<>();
		
		if (checkCache) {
			for (final String key : resNames) {
				if (!StrUtils.isNullOrEmpty(key)) {
					final Integer resId = resIdCache.get(key);
					if (resId != null) {
						result.put(key, resId);
					} else {
						namesForResolving.add(key);
					}
				} else {
					throw new RuntimeException("Can't resolve resource " + key);
				}
			}
		} else {
			namesForResolving.addAll(resNames);
		}
		
		if (namesForResolving.size() > 0) {
			final String[] resNameArray = namesForResolving.toArray(new String[namesForResolving.size()]);
			final int[] ids = new int[resNameArray.length];
			
			if (LicenseHelper.resolveResources(ExFactory.getContext(), resNameArray, ids)) {
				final int size = resNameArray.length;
				for (int i = 0; i < size; i++) {
					if (ids[i] != 0) {
						resIdCache.put(resNameArray[i], ids[i]);
						result.put(resNameArray[i], ids[i]);
					} else {
						throw new Resources.NotFoundException(resNameArray[i]);
					}
				}
			} else {
				throw new RuntimeException("General error in resources!");
			}
		}
		
		return result;
	}
	
	/**
	 * Returns the id for one name. On a cache miss it builds a one-entry map and calls
	 * resolveResources with checkCache false, because the cache was just checked here.
	 */
	static int getResIdByName(final String resName) {
		int resId;
		if (!StrUtils.isNullOrEmpty(resName)) {
			final Integer cacheId = resIdCache.get(resName);
			if (cacheId != null) {
				resId = cacheId;
			} else {
				final HashMap<String, Integer> names = new HashMap<>();
				// The null value is a placeholder that resolveResources replaces with the id, or
				// it throws first if the name cannot be resolved.
				names.put(resName, null);
				resolveResources(names, false);
				resId = names.get(resName);
			}
		} else {
			throw new RuntimeException("Can't resolve resource " + resName);
		}
		
		return resId;
	}
	
	/**
	 * Binds the whole hierarchy of the activity up to, but not including, Activity itself, and
	 * searches views from the activity.
	 */
	public static void applyBindViewAnn(@NotNull final Activity activity) {
		applyBindViewAnn(activity, null, Activity.class);
	}

	/**
	 * Scans fields from the runtime class upward. BindMisc fields are set at once; BindView names
	 * are batch-resolved and then looked up under root, or under the activity when root is null.
	 * Must run after the content view is set.
	 */
	public static void applyBindViewAnn(@NotNull final Activity activity, @Nullable final View root, @Nullable final Class<?> stopClazz) {
		Class<?> clazz = activity.getClass();
		// A given stopClazz is itself scanned, because the walk stops at its superclass; with null
		// the walk stops at Activity.
		Class<?> stop = stopClazz == null ? Activity.class : stopClazz.getSuperclass();
		
		// Fetched once and shared by every ContentView field and by the action bar search.
		final View activityRootView = findActivityRootView(activity);
		
		IExActionBar actionBar = null;
		
		try {
			boolean actionBarSearchDone = false;
			final ArrayList<String> resNames = new ArrayList<>();
			final HashMap<String, Pair<Field, BindView>> fields = new HashMap<>();
			
			while (clazz != null && !clazz.equals(stop)) {
				for (final Field f : clazz.getDeclaredFields()) {
					final BindView bindView = f.getAnnotation(BindView.class);
					if (bindView != null) {
						f.setAccessible(true);
						final String resName = bindView.value();
						// Fields are keyed by resource name. When a subclass and a superclass both
						// bind one name, the superclass field is scanned later and replaces the
						// subclass field, so only that one gets set.
						fields.put(resName, new Pair<Field, BindView>(f, bindView));
						resNames.add(resName);
					} else {
						final BindMisc bindMisc = f.getAnnotation(BindMisc.class);
						if (bindMisc != null) {
							f.setAccessible(true);
							switch (bindMisc.value()) {
								case ContentView:
									f.set(activity, activityRootView);
									break;
								case ExActionBar:
									// The view tree is searched only on the first ExActionBar
									// field; later fields reuse the result, which may be null.
									if (!actionBarSearchDone) {
										actionBar = findExActionBar(activityRootView);
										actionBarSearchDone = true;
									}
									f.set(activity, actionBar);
									break;
								default:
									break;
							}
						}
					}
				}
				clazz = clazz.getSuperclass();
			}
			
			// With no BindView fields the native resolution is skipped entirely.
			if (resNames.size() > 0) {
				final OwnBiMap<String, Integer> resTable = resolveResources(resNames);
				
				for (final Pair<Field, BindView> p : fields.values()) {
					final Integer resId = resTable.get(p.ann.value());
					if (resId != null) {
						View view;
						if (root == null) {
							view = activity.findViewById(resId);
						} else {
							view = root.findViewById(resId);
						}
						if (view != null) {
							final Class<?> vClass = view.getClass();
							// A listener is attached when bindOnClick is set, when the class is
							// exactly Button or ImageButton, or when it derives from Button. The
							// activity must then implement View.OnClickListener, or the cast
							// throws ClassCastException.
							if (p.ann.bindOnClick() || Button.class == vClass || ImageButton.class == vClass ||
									Button.class.isAssignableFrom(vClass)) {
								view.setOnClickListener((View.OnClickListener) activity);
							}

							// When findViewById returns null the field keeps its previous value
							// and no error is raised.
							p.field.set(activity, view);

							if (view instanceof IViewGroup) {
								// Children of a custom group are matched by id against the same
								// table, so fields for views inside it are set from that group as
								// well.
								fillViewsFromGroup((IViewGroup) view, activity, fields, resTable);
							}
						}
					} else {
						// Reached when a collected name is absent from the resolved table.
						throw new NullPointerException("Can't resolve resource " + p.ann.value());
					}
				}
			}
		} catch (final Exception e) {
			// Native failure leaves the activity unusable, so it is finished before the exception
			// is rethrown. A failure inside finish is ignored so that the original error still
			// propagates.
			if (e instanceof LoadNativeFailed) {
                try {
                    activity.finish();
                } catch (Exception ignore) {

                }
            }

            if (e instanceof RuntimeException) {
				throw (RuntimeException)e;
			} else {
				throw new RuntimeException(e);
			}
		}
		
		// Runs only when a field requested the action bar and one was found; it shows the activity
		// title and hides the back button and icon.
		if (actionBar != null) {
			actionBar.setTitle(activity.getTitle());
			actionBar.setBackButtonVisible(false);
			actionBar.setIconVisible(false);
		}
	}
	
	/**
	 * Recursively walks the children of a custom view group. Each child's id is mapped back to a
	 * resource name through the reverse side of resTable, and the child is assigned to the field
	 * bound to that name. Children with unknown ids, or ids that no field asked for, are skipped
	 * along with their own children.
	 */
	static void fillViewsFromGroup(@NotNull final IViewGroup viewGroup, final Object target, 
			@NotNull final Map<String, Pair<Field, BindView>> fields, @NotNull final OwnBiMap<String, Integer> resTable) throws IllegalAccessException {
		for (final View child : viewGroup.getChildren()) {
			final int id = child.getId();
			// A child whose id is not in the table yields null here.
			final String resName = resTable.getKey(id);

			if (resName != null) {
				final Pair<Field, BindView> pair = fields.get(resName);
				if (pair != null) {
					pair.field.set(target, child);
					
					if (child instanceof IViewGroup) {
						fillViewsFromGroup((IViewGroup)child, target, fields, resTable);
					}
				}
			}
		}
	}
	
	/**
	 * Returns the first child of the dialog's content frame, which is the view given to
	 * setContentView, or null when nothing has been set yet.
	 */
	@Nullable
	private static View findActivityRootView(@NotNull final Dialog dialog) {
		View result = null;
		
		View content = dialog.findViewById(android.R.id.content);
		if (content != null && content instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) content;
			
			if (vg.getChildCount() > 0)
				result = vg.getChildAt(0);
		}
		
		return result;
	}
	

    /**
     * Dialog counterpart of the activity binder. It handles only the ContentView kind of BindMisc,
     * never finishes anything on failure, and requires the dialog to implement
     * View.OnClickListener under the same click rule.
     */
    public static void applyBindViewAnn(@NotNull final Dialog dialog, @Nullable final View root, @Nullable final Class<?> stopClazz) {
        Class<?> clazz = dialog.getClass();
        Class<?> stop = stopClazz == null ? Activity.class : stopClazz.getSuperclass();

        final View activityRootView = findActivityRootView(dialog);

        try {
            final ArrayList<String> resNames = new ArrayList<>();
            final HashMap<String, Pair<Field, BindView>> fields = new HashMap<>();

            while (clazz != null && !clazz.equals(stop)) {
                for (final Field f : clazz.getDeclaredFields()) {
                    final BindView bindView = f.getAnnotation(BindView.class);
                    if (bindView != null) {
                        f.setAccessible(true);
                        final String resName = bindView.value();
                        fields.put(resName, new Pair<Field, BindView>(f, bindView));
                        resNames.add(resName);
                    } else {
                        final BindMisc bindMisc = f.getAnnotation(BindMisc.class);
                        if (bindMisc != null) {
                            f.setAccessible(true);
                            switch (bindMisc.value()) {
                                case ContentView:
                                    f.set(dialog, activityRootView);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
                clazz = clazz.getSuperclass();
            }

            if (resNames.size() > 0) {
                final OwnBiMap<String, Integer> resTable = resolveResources(resNames);

                for (final Pair<Field, BindView> p : fields.values()) {
                    final Integer resId = resTable.get(p.ann.value());
                    if (resId != null) {
                        View view;
                        if (root == null) {
                            view = dialog.findViewById(resId);
                        } else {
                            view = root.findViewById(resId);
                        }
                        if (view != null) {
                            final Class<?> vClass = view.getClass();
                            if (p.ann.bindOnClick() || Button.class == vClass || ImageButton.class == vClass ||
                                    Button.class.isAssignableFrom(vClass)) {
                                view.setOnClickListener((View.OnClickListener) dialog);
                            }

                            p.field.set(dialog, view);

                            if (view instanceof IViewGroup) {
                                fillViewsFromGroup((IViewGroup) view, dialog, fields, resTable);
                            }
                        }
                    } else {
                        throw new NullPointerException("Can't resolve resource " + p.ann.value());
                    }
                }
            }
        } catch (final Exception e) {
            if (e instanceof RuntimeException) {
                throw (RuntimeException)e;
            } else {
                throw new RuntimeException(e);
            }
        }
    }


	/**
	 * Same lookup as the dialog overload: the first child of android.R.id.content, or null before
	 * a layout is set.
	 */
	@Nullable
	private static View findActivityRootView(@NotNull final Activity activity) {
		View result = null;
		
		View content = activity.findViewById(android.R.id.content);
		if (content != null && content instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) content;
			
			if (vg.getChildCount() > 0)
				result = vg.getChildAt(0);
		}
		
		return result;
	}
	
	/**
	 * Depth-first, pre-order search for the first view that implements IExActionBar, the root
	 * itself included.
	 */
	@Nullable
	private static IExActionBar findExActionBar(@Nullable final View root) {
        IExActionBar result;
        if (root == null) {
            result = null;
        } else if (root instanceof IExActionBar) {
            result = (IExActionBar)root;
        } else if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup)root;

            int childCount = group.getChildCount();
            int i = 0;
            result = null;
            // Sibling scanning stops at the first match, so an earlier child's subtree wins over
            // later children.
            while (result == null && i < childCount) {
                result = findExActionBar(group.getChildAt(i));
                i++;
            }
        } else {
            result = null;
        }
		
		return result;
	}

    /**
     * Calls setContentView for every annotated class in the hierarchy, with each layout name
     * resolved by getResIdByName.
     */
    public static void applyContentLayoutAnn(@NotNull final Activity activity) {
        Class<?> clazz = activity.getClass();

        // The stack reverses the walk so superclasses are applied first. For A extends B extends
        // Activity with both annotated, B's layout is set and then A's, and the subclass layout is
        // what remains.
        final Stack<ContentLayoutDesc> supers = new Stack<>();
        while (clazz != null && !clazz.equals(Activity.class)) {
            supers.push( new ContentLayoutDesc(clazz) );
            clazz = clazz.getSuperclass();
        }

        try {
            while (!supers.empty()) {
                ContentLayoutDesc cl = supers.pop();
                if (cl.ann != null) {
                    // The id is resolved one name at a time through the cache, so a hierarchy with
                    // n annotated classes makes at most n native lookups.
                    cl.setContentViewMethod.invoke(activity, getResIdByName(cl.ann.value()));
                }
            }
        } catch (Exception e) {
            // Checked reflection errors, such as an exception thrown inside setContentView, reach
            // the wrap below as InvocationTargetException.
            if (e instanceof LoadNativeFailed) {
                try {
                    activity.finish();
                } catch (Exception ignore) {

                }
            }

            if (e instanceof RuntimeException) {
				throw (RuntimeException)e;
			} else {
				throw new RuntimeException("Applying ContentLayout failed", e);
			}
		}
	}

    /**
     * Dialog counterpart of applyContentLayoutAnn; it does not finish anything when native loading
     * fails.
     */
    public static void applyContentLayoutAnn(@NotNull final Dialog dialog) {
        Class<?> clazz = dialog.getClass();

        final Stack<ContentLayoutDesc> supers = new Stack<>();
        while (clazz != null && !clazz.equals(Activity.class)) {
            supers.push( new ContentLayoutDesc(clazz) );
            clazz = clazz.getSuperclass();
        }

        try {
            while (!supers.empty()) {
                ContentLayoutDesc cl = supers.pop();
                if (cl.ann != null) {
                    cl.setContentViewMethod.invoke(dialog, getResIdByName(cl.ann.value()));
                }
            }
        } catch (Exception e) {
            if (e instanceof RuntimeException) {
                throw (RuntimeException)e;
            } else {
                throw new RuntimeException("Applying ContentLayout failed", e);
            }
        }
    }

	/**
	 * Binds BindPreference fields to preferences by key. Each annotation names a string resource
	 * whose text is the preference key passed to findPreference.
	 */
	public static void applyBindPreferenceAnn(@NotNull final PreferenceActivity activity, @Nullable final Class<?> stopClazz) {
		Class<?> clazz = activity.getClass();
		// Unlike applyBindViewAnn, the stop class itself is not scanned here: the walk ends on
		// reaching it.
		final Class<?> stop = stopClazz == null ? PreferenceActivity.class : stopClazz;
		
		Pair<Field, BindPreference> p = null;
		
		try {
			final HashMap<String, Integer> resNames = new HashMap<>();
			final ArrayList<Pair<Field, BindPreference>> fields = new ArrayList<>();
			
			while (clazz != null && !clazz.equals(stop)) {
				for (final Field f : clazz.getDeclaredFields()) {
					if (f.getAnnotation(BindPreference.class) != null) {
						final BindPreference bindPreference = f.getAnnotation(BindPreference.class);
						if (bindPreference != null) {
							f.setAccessible(true);
							// Names go in with null values so that resolveResources can fill the
							// ids in place.
							resNames.put(bindPreference.value(), null);
							fields.add(new Pair<>(f, bindPreference));
						}
					}
				}
				clazz = clazz.getSuperclass();
			}
			
			if (resNames.size() > 0) {
				resolveResources(resNames);
				
				final int size = fields.size();
				for (int j = 0; j < size; j++) {
					p = fields.get(j);
					final BindPreference bindPreference = p.ann;
					final Integer resId = resNames.get(p.ann.value());
					
					if (resId != null) {
						// The resolved id points to a string resource, and its text is the key
						// used to find the preference.
						final String keyName = activity.getString(resId);
						final Preference pref = activity.findPreference(keyName);
						
						// A required preference that is missing fails before the field is set. An
						// optional one sets the field to null.
						if (bindPreference.required() && pref == null) {
							throw new NullPointerException("Preference " + p.field.getName() + " requried");
						}
							
						p.field.set(activity, pref);
						
						if (pref != null) {
							if (bindPreference.bindOnClick()) {
								pref.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) activity);
							}
							if (bindPreference.bindOnChanged()) {
								pref.setOnPreferenceChangeListener((Preference.OnPreferenceChangeListener) activity);
							}
						}
					} else {
						throw new NullPointerException("Can't resolve resource " + p.ann.value());
					}
				}				
			}
		} catch (Exception e) {
			if (e instanceof LoadNativeFailed) {
                try {
                    activity.finish();
                } catch (Exception ignore) {

                }
            }

            // p holds the pair being processed, so the message names the failing preference, or
            // "null" when the failure came before the loop. Every exception is wrapped,
            // RuntimeExceptions included.
            String failedPref = "null";
			if (p != null && p.ann != null) {
				failedPref = p.ann.value();
			}
			throw new RuntimeException("Assigning pref " + failedPref + " failed", e);
		}
	}

    /**
     * Loads preferences from the single PreferencesXml annotation found below PreferenceActivity,
     * first choosing the shared preferences file when a name is given.
     */
    public static void applyPreferencesXml(@NotNull final PreferenceActivity activity) {
        Class<?> clazz = activity.getClass();

        final Stack<PreferencesXmlDesc> supers = new Stack<>();
        int annCount = 0;
        while (clazz != null && !clazz.equals(PreferenceActivity.class)) {
			final PreferencesXmlDesc pXmlDesc = new PreferencesXmlDesc(clazz);
			if (pXmlDesc.ann != null) {
				annCount++;
			}
            supers.push(pXmlDesc);
            clazz = clazz.getSuperclass();
        }

		// No annotation means nothing is done; two or more anywhere in the hierarchy is an error.
		if (annCount >= 1) {
			try {
				if (annCount > 1) {
					throw new RuntimeException("PreferenceXml ann defined for more that one class in hierarchy of " + activity.getClass().getName());
				}
				while (!supers.empty()) {
					PreferencesXmlDesc prefXml = supers.pop();
					if (prefXml.ann != null) {
						// get pref name
						String prefName = null;
						// Name sources in priority order: a literal prefName, then a prefNameResId
						// string, then a string resource looked up by prefNameResIdName. With
						// none, the manager's default file is kept.
						if (!StrUtils.isNullOrEmpty(prefXml.ann.prefName())) {
							prefName = prefXml.ann.prefName();
						} else if (prefXml.ann.prefNameResId() != 0) {
							prefName = activity.getString(prefXml.ann.prefNameResId());
						} else if (!StrUtils.isNullOrEmpty(prefXml.ann.prefNameResIdName())) {
							prefName = activity.getString(getResIdByName(prefXml.ann.prefNameResIdName()));
						}
						if (!StrUtils.isNullOrEmpty(prefName)) {
							final PreferenceManager manager = activity.getPreferenceManager();
							if (manager != null) {
								// Set before the XML is added so the inflated preferences read and
								// write the chosen file.
								manager.setSharedPreferencesName(prefName);
							}
						}
						// add preferences from xml
						final int resId = getResIdByName(prefXml.ann.value());
						// The XML resource is resolved by name like layouts are, and then added
						// through the method found when the descriptor was built.
						prefXml.addPreferencesFromResourceMethod.invoke(activity, resId);
					}
				}
			} catch (Exception e) {
				if (e instanceof LoadNativeFailed) {
					try {
						activity.finish();
					} catch (Exception ignore) {
					}
				}

                if (e instanceof RuntimeException) {
                    throw (RuntimeException) e;
                } else {
                    throw new RuntimeException("Applying PreferencesXml failed", e);
                }
            }
        }
    }

    /**
     * Probes /data/app for the package's apk by name. For package a.B it checks a.b.apk, then
     * a.b-1.apk up to a.b-4.apk, and returns null if none exist.
     */
    @Nullable
    private static String findPackageApk(final String packageName) {
        String packageNameLower = packageName.toLowerCase();

        File dir = new File("/data/app");

        File apkFile = new File(dir, packageNameLower + ".apk");
        int counter = 0;
        // The suffix tops out at 4, so at most five paths are checked.
        while (!apkFile.exists() && counter < 4) {
            counter++;
            apkFile = new File(dir, packageNameLower + "-" + counter + ".apk");
        }

        return apkFile.exists() ? apkFile.getAbsolutePath() : null;
    }

    /**
     * Resolves every annotated resource name of one class and appends a located message for each
     * failure to errors. Returns false when any check fails.
     */
    private static boolean isAllResourcesResolvable(@NotNull final Class<?> clazz, @NotNull final List<String> errors) {
        String msg = null;

        try {
            boolean ret = true;

            // check ContentLayout
            final ContentLayout contentLayout = clazz.getAnnotation(ContentLayout.class);
            // msg is updated before each lookup so a failure message names the annotation, and the
            // field, that caused it.
            msg = clazz.getName() + "@ContentLayout";
            if (contentLayout != null) getResIdByName(contentLayout.value());

            msg = clazz.getName() + "@PreferencesXml";
            final PreferencesXml prefXml = clazz.getAnnotation(PreferencesXml.class);
            if (prefXml != null) {
                getResIdByName(prefXml.value());
                msg = clazz.getName() + "@PreferencesXml.prefNameResIdName";
                if (!StrUtils.isNullOrEmpty(prefXml.prefNameResIdName())) getResIdByName(prefXml.prefNameResIdName());
            }

            for (Field f : clazz.getDeclaredFields()) {
                // Per-field try, so one bad field is reported without stopping checks of the
                // remaining fields.
                try {
                    msg = clazz.getName() + "." + f.getName() + "@BindView";
                    BindView bv = f.getAnnotation(BindView.class);
                    if (bv != null) getResIdByName(bv.value());

                    msg = clazz.getName() + "." + f.getName() + "@RefMethod";
                    BindPreference bp = f.getAnnotation(BindPreference.class);
                    if (bp != null) getResIdByName(bp.value());
                } catch (Exception ex) {
                    errors.add(msg + "; " + ex.getMessage());
                    ret = false;
                }
            }

            return ret;
        } catch (Exception ex) {
            errors.add(msg + "; " + ex.getMessage());
            return false;
        }
    }

    /**
     * Checks every class in the app's apk for unresolvable annotated names and logs each failure.
     * Returns the list of errors, which is empty when all resolve, or null if the scan itself
     * failed.
     */
    @Nullable
    public static List<String> checkResourceResolvable() {
        List<String> errors;
        try {
            errors = new ArrayList<>();

            Context context = ExFactory.getContext();
            String apkFileName = findPackageApk(context.getPackageName());

            DexFile dexFile = new DexFile(apkFileName);
            try {
                Enumeration<String> entries = dexFile.entries();

                while (entries.hasMoreElements()) {
                    String clazzName = entries.nextElement();

                    // Classes with these prefixes and suffix are not loaded or checked.
                    if (clazzName.startsWith("android.support.") || clazzName.startsWith("jetbrains.")
                            || clazzName.endsWith("ExPreferenceFragment")) continue;

                    // Class.forName loads and initializes each class; any exception here ends the
                    // whole scan with a null result.
                    Class<?> clazz = Class.forName(clazzName);
                    isAllResourcesResolvable(clazz, errors);
                }
            } finally {
                dexFile.close();
            }

            if (errors.size() > 0) {
                for (String err : errors) {
                    L.e("Resource not found for: %s", err);
                }
            }
        } catch (Exception e) {
            L.e("zzz", e);
            errors = null;
        }
        return errors;
    }

    /**
     * Returns 1, 2, 3 and so on in call order from the static counter, shared by every caller in
     * the process.
     */
    public static int genInstanceId() {
        return instanceIdGenerator++;
    }
	
	/**
	 * Two hash maps kept side by side so lookups work by key and by value. getKey returns the key
	 * most recently put with that value.
	 */
	protected static class OwnBiMap<K, V> {
		private final HashMap<K, V> kv =  new HashMap<>();
		private final HashMap<V, K> vk =  new HashMap<>();

		public V get(K key) {
			return kv.get(key);
		}

		public K getKey(V value) {
			return vk.get(value);
		}

		/**
		 * Writes both directions. The return value is the key's previous value, taken from the
		 * forward map.
		 */
		public V put(K key, V value) {
			vk.put(value, key);
			return kv.put(key, value);
		}
	}
}
