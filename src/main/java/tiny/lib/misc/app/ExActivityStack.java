/*
 * Static, newest-first list of IMiscActivity instances, each held in a StackRec with a weak
 * reference, its class, its instance id and a per-record data map. push adds a record or rebinds
 * the one with the same id and class, so the record and its data map outlive recreation of the
 * activity object. remove and contains locate records through indexOf, which matches by identity
 * or by instance id. Activities that are not IMiscActivity are logged and skipped by push and
 * remove.
 */
package tiny.lib.misc.app;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import tiny.lib.log.L;

public class ExActivityStack {
    public static class StackRec {
        public final Class<? extends Activity> clz;
        /**
         * Weak, so the stack alone does not keep an activity alive; not final because push swaps
         * in a recreated instance.
         */
        WeakReference<Activity> activity;
        public final boolean isMisc;
        public final int instId;
        @NotNull public final HashMap<String, Object> data;

        StackRec(@NotNull Activity act) {
            this.clz = act.getClass();
            this.activity = new WeakReference<>(act);
            this.isMisc = act instanceof IMiscActivity;
            // Non-misc activities get 0, but push never stores them.
            this.instId = isMisc ? ((IMiscActivity) act).getActivityInstanceId() : 0;
            this.data = new HashMap<>();
        }

        @Nullable
        public <T extends Activity> T  getActivity() {
            //noinspection unchecked
            return (activity != null) ? (T) activity.get() : null;
        }

        @Nullable
        public IMiscActivity getMisc() {
            // Null both for non-misc records and once the referenced activity has been collected.
            return !isMisc ? null : (IMiscActivity) getActivity();
        }

        /**
         * For an IMiscActivity, either the same object or the same instance id counts as a match;
         * only the id is compared here, not the class.
         */
        public boolean isSame(Activity a) {
            if(a instanceof IMiscActivity) {
                if(a.equals(getActivity()))
                    return true;

                if(this.instId == ((IMiscActivity) a).getActivityInstanceId())
                    return true;
            }

            // A collected reference yields null, which never equals a live activity.
            return a.equals(getActivity());
        }
    }

    private final static boolean DEBUG = false;

    /**
     * Head is the most recent push.
     */
    private final static LinkedList<StackRec> activities = new LinkedList<StackRec>();

    @NotNull
    static ListIterator<StackRec> listIterator() {
        return activities.listIterator();
    }

    /**
     * Returns the iterator just past the first match, so it.remove() deletes exactly that record.
     */
    @Nullable
    static ListIterator<StackRec> indexOf(@Nullable Activity activity) {
        if(activity != null) {
            for (ListIterator<StackRec> it = listIterator(); it.hasNext();) {
                final StackRec item = it.next();
                if(item.isSame(activity))
                    return it;
            }
        }

        return null;
    }

    static void push(@NotNull Activity activity) {
        StackRec record = new StackRec(activity);
        if(record.isMisc) {
            for (ListIterator<StackRec> it = activities.listIterator(); it.hasNext(); ) {
                final StackRec rec = it.next();
                // Example: after a rotation the new object has the old id and class, so it
                // replaces the weak reference in place and keeps both the list position and the
                // data map.
                if ((rec.instId == record.instId) && (rec.clz == record.clz)) {
                    rec.activity = new WeakReference<Activity>(activity);
                    record = null;
                    break;
                }
            }

            if (record != null)
                activities.addFirst(record);
        } else {
            L.w("pushing non misc activity(%s) to stack, ignore", record.clz.getName());
        }
    }

    /**
     * Returns false for non-misc activities and when no record matches.
     */
    static boolean remove(Activity activity) {
        if(!(activity instanceof IMiscActivity)) {
            L.w("remove non misc activity from stack(%s), ignore", activity.getClass().getName());
            return false;
        }

        final ListIterator<StackRec> it = indexOf(activity);

        if(it != null) {
            it.remove();
            return true;
        }

        return false;
    }

    public static boolean contains(Activity activity) {
        return indexOf(activity) != null;
    }

    @NotNull
    public static ArrayList<StackRec> getActivities(@Nullable Activity activityObject) {
        return getActivities(activityObject != null ? activityObject.getClass() : null);
    }

    @NotNull
    public static ArrayList<StackRec> getActivities(@Nullable Class<? extends Activity> onlyClass) {
        // A null class returns every record; the class test is exact, so subclasses are not
        // included.
        final boolean filter = (onlyClass != null);
        // A fresh list, so callers can alter it without touching the stack.
        final ArrayList<StackRec> ret = new ArrayList<StackRec>(activities.size());

        for (ListIterator<StackRec> it = listIterator(); it.hasNext(); ) {
            final StackRec item = it.next();
            if(!filter || item.clz == onlyClass) {
                ret.add(item);
            }
        }

        return ret;
    }

    @NotNull
    public static ArrayList<StackRec> getActivities() {
        return getActivities((Class<? extends Activity>) null);
    }

    @NotNull
    public static Map<String, Object> getData(@NotNull Class<? extends Activity> clz, int instId) {
        for (ListIterator<StackRec> it = activities.listIterator(); it.hasNext(); ) {
            final StackRec rec = it.next();
            // The first record with equal id and class wins.
            if (rec.instId == instId && rec.clz == clz)
                return rec.data;
        }

        L.i("private data not found for %s:%s", clz.getSimpleName(), instId);
        // The fallback map is not stored anywhere, so anything put into it is not seen by later
        // calls.
        return new HashMap<String, Object>();
    }

    @NotNull
    public static Map<String, Object> getData(@NotNull IMiscActivity a) {
        return getData((Class) a.getClass(), a.getActivityInstanceId());
    }

    @Nullable
    public static Activity getLastOpened() {
        // Walks from the newest record and skips those whose activity has been collected.
        for (ListIterator<StackRec> it = listIterator(); it.hasNext(); ) {
            final StackRec item = it.next();
            //noinspection unchecked
            final Activity activity = (Activity) item.getActivity();
            if(activity != null)
                return activity;
        }

        return null;
    }

    public static boolean isLastOpenedActive() {
        final Activity act = getLastOpened();

        // True only for a live, unfinished IMiscActivity that is neither destroyed nor paused.
        return act != null &&
               !act.isFinishing() &&
               (act instanceof IMiscActivity) &&
               !((IMiscActivity) act).isDestroyed() &&
               !((IMiscActivity) act).isPaused();
    }

    @Deprecated
    public static void finishOtherInstances(@NotNull Activity activityObject) {
        // All records of the same class; the record matching the given activity is dropped below,
        // so only the other instances get finished.
        final ArrayList<StackRec> others = getActivities(activityObject);
        if(others.size() < 1)
            return;

        for (ListIterator<StackRec> it = others.listIterator(); it.hasNext(); ) {
            final StackRec sr = it.next();
            if(sr.isSame(activityObject)) {
                it.remove();
                break;
            }
        }

        others.remove(activityObject);

        if(others.size() < 1)
            return;

        finish(others);
    }

    /**
     * Exceptions are swallowed per record, so a collected reference, which gives null, only skips
     * that record.
     */
    public static void finish(@NotNull ArrayList<StackRec> activities) {
        for(StackRec rec : activities) {
            try {
                Activity a = rec.getActivity();
                if (!a.isFinishing())
                    a.finish();
            } catch (Exception e) { }
        }
    }
}
