package tiny.lib.misc.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import tiny.lib.log.L;
import tiny.lib.misc.utils.ROArrayList;
import tiny.lib.misc.utils.ROList;

/**
 * Custom extended Adapter
 * 
 * @param <T>
 *            Type of elements in adapter.
 */
public class ExArrayAdapter<T> extends BaseAdapter implements Filterable, IExAdapter<T>, IAdapterObserver {
    private static final String TAG = "ExArrayAdapter";

    /**
     * Guards changes to both item lists against the filter taking its snapshot on its worker
     * thread.
     */
    private final Object mutex = new Object();
    private Context mContext;
    // Context for Layout inflater
    private Context mInflaterContext;
    private LayoutInflater mInflater;
    private IRenderer<T> mRenderer;
    private int mType;
    private boolean mStable;
    /**
     * Contains the list of objects that represent the data of this ArrayAdapter. The content of this list is referred
     * to as "the array" in the documentation.
     */
    @Nullable
    protected List<T> mObjects;
    @Nullable
    private ToggleCollection<T> mSelectedItems;

    /**
     * Indicates whether or not {@link #notifyDataSetChanged()} must be called whenever {@link #mObjects} is modified.
     */
    private boolean mNotifyOnChange = true;
    @Nullable
    protected List<T> mOriginalValues;
    @Nullable
    private ExArrayFilter mFilter;
    @Nullable
    CharSequence mSearchConstraint = null;
    private List<T> mExpandedItems;
    private List<T> mDisabledItems;

    /**
     * Constructor
     * 
     * @param context
     *            Context
     * @param items
     *            Array of elements
     * @param type
     *            Type of renderer
     * @param renderer
     *            Renderer
     */
    public ExArrayAdapter(@NotNull Context context, List<T> items, int type, IRenderer<T> renderer) {
        init(context, 0, 0, items, renderer, type, false);
    }

    /**
     * Constructor
     * 
     * @param context
     *            Context
     * @param items
     *            Array of elements
     * @param type
     *            Type of renderer
     * @param renderer
     *            Renderer
     * @param bStabilize
     *            Enables views stabilizing
     */
    public ExArrayAdapter(@NotNull Context context, List<T> items, int type, IRenderer<T> renderer, boolean bStabilize) {
        init(context, 0, 0, items, renderer, type, bStabilize);
    }

    /**
     * Constructor with default type of renderer
     * 
     * @param context
     *            Context
     * @param items
     *            Array of elements
     * @param renderer
     *            Renderer
     */
    public ExArrayAdapter(@NotNull Context context, List<T> items, IRenderer<T> renderer) {
        init(context, 0, 0, items, renderer, 1, false);
    }

    /**
     * Constructor with default type of renderer
     * 
     * @param context
     *            Context
     * @param items
     *            Array of elements
     * @param renderer
     *            Renderer
     * @param bStabilize
     *            Enables views stabilizing
     */
    public ExArrayAdapter(@NotNull Context context, List<T> items, IRenderer<T> renderer, boolean bStabilize) {
        init(context, 0, 0, items, renderer, 1, bStabilize);
    }

    private boolean hasStableIdsAndObjectsIdCollection() {
        return hasStableIds() && (mObjects == null || mObjects instanceof IdCollection<?>);
    }

    /**
     * Initialize fields
     * 
     * @param context
     *            Context
     * @param resource
     * @param textViewResourceId
     * @param items
     *            Array of elements
     * @param renderer
     *            Renderer
     * @param type
     *            Type of renderer
     * @param bStabilize
     *            Enables views stabilizing
     */
    private void init(@NotNull Context context, int resource, int textViewResourceId, @Nullable List<T> items,
            IRenderer<T> renderer, int type, boolean bStabilize) {
        mContext = context;
        mStable = bStabilize;
        mInflater = LayoutInflater.from(context);
        // A null list becomes an empty ArrayList, so mObjects is non-null after construction.
        if (items != null) {
            mObjects = items;
        } else {
            mObjects = new ArrayList<T>();
        }
        mRenderer = renderer;
        mType = type;
        // An id-based selection collection is used only when the list is an IdCollection.
        // Otherwise selection works on the objects themselves.
        if (hasStableIdsAndObjectsIdCollection()) {
            mSelectedItems = new FastIdToggleCollection<T>((IdCollection<T>) mObjects);
        } else {
            mSelectedItems = new FastToggleCollection<T>(mObjects);
        }
        mExpandedItems = new ArrayList<T>();
        mDisabledItems = new ArrayList<T>();
    }

    protected void updateSelections() {
        // Switches the selection implementation when the shown list starts or stops being an
        // IdCollection. Otherwise the existing collection is pointed at the new list.
        if (hasStableIdsAndObjectsIdCollection() && !(mSelectedItems instanceof FastIdToggleCollection<?>)) {
            mSelectedItems = new FastIdToggleCollection<T>((IdCollection<T>) mObjects);
        } else if (!hasStableIdsAndObjectsIdCollection() && mSelectedItems instanceof FastIdToggleCollection<?>) {
            mSelectedItems = new FastToggleCollection<T>(mObjects);
        } else {
            mSelectedItems.setObjects(mObjects);
        }
    }

    /**
     * Adds the specified object at the end of the array.
     * 
     * @param object
     *            The object to add at the end of the array.
     */
    public void add(T object) {
        synchronized (mutex) {
            // While a filter is active, changes go to the unfiltered list only. The visible list
            // does not show them until the filter runs again.
            if (mOriginalValues != null) {
                mOriginalValues.add(object);
            } else {
                mObjects.add(object);
            }
        }
        if (mNotifyOnChange) {
            notifyDataSetChanged();
        }
    }

    /**
     * Adds all specified objects at the end of the array.
     * 
     * @param objects
     *            Collection of objects to add at the end of the array.
     */
    public void addAll(@NotNull Collection<? extends T> objects) {
        synchronized (mutex) {
            if (mOriginalValues != null) {
                mOriginalValues.addAll(objects);
            } else {
                mObjects.addAll(objects);
            }
        }
        if (mNotifyOnChange) {
            notifyDataSetChanged();
        }
    }

    /**
     * Removes all the elements from the list.
     */
    public void clear() {
        synchronized (mutex) {
            // The selection is only cleared in the unfiltered case. While filtered, selected items
            // stay selected even though they were removed from the unfiltered list.
            if (mOriginalValues != null) {
                mOriginalValues.clear();
            } else {
                mObjects.clear();
                mSelectedItems.clear();
            }
        }
        if (mNotifyOnChange) {
            notifyDataSetChanged();
        }
    }

    /**
     * Adds the specified object at the specified index in the array.
     * 
     * @param object
     *            The object to add at the specified index in the array.
     * @param index
     *            The index at which the object must be inserted.
     */
    public void insert(T object, int index) {
        synchronized (mutex) {
            if (mOriginalValues != null) {
                mOriginalValues.add(index, object);
            } else {
                mObjects.add(index, object);
                // Notification happens inside the lock and only in the unfiltered branch. An
                // insert into a filtered adapter sends no notification.
                if (mNotifyOnChange) {
                    notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Removes the specified object from the array.
     * 
     * @param object
     *            The object to remove.
     */
    public void remove(T object) {
        synchronized (mutex) {
            if (mOriginalValues != null) {
                mOriginalValues.remove(object);
            } else {
                mObjects.remove(object);
            }
        }
        if (mNotifyOnChange) {
            notifyDataSetChanged();
        }
    }

    /**
     * Sorts the content of this adapter using the specified comparator.
     * 
     * @param comparator
     *            The comparator used to sort the objects contained in this adapter.
     * @param notify
     *            Specify whether to invoke notifyDataSetChanged()
     */
    public void sort(Comparator<? super T> comparator, boolean notify) {
        synchronized (mutex) {
            // Sorts only the list currently shown. While filtered, the unfiltered list keeps its
            // old order and the next filter pass brings that order back.
            Collections.sort(mObjects, comparator);
        }
        if (notify) {
            notifyDataSetChanged();
        }
    }

    /**
     * Toggles the given object.
     * 
     * @param object
     *            Object to toggle
     */
    public void toggleItem(T object) {
        // A toggle is a read followed by a write. Calls from several threads can interleave
        // between the two.
        selectItem(object, !isSelected(object));
    }

    public void setInflaterContext(@NotNull Context context) {
        mInflaterContext = context;
        mInflater = LayoutInflater.from(context);
    }

    public void setList(List<T> aList) {
        // A list that is not read-only is wrapped before use. The conversion happens before the
        // filtered check, so a filtered adapter still throws.
        if (!(aList instanceof ROList<?>)) {
            aList = new ROArrayList<T>(aList);
        }
        if (mOriginalValues != null) {
            throw new RuntimeException("Can't set list for filtered adapter");
        }
        mSelectedItems.clear();
        mExpandedItems.clear();
        mDisabledItems.clear();
        // The list is replaced and the selection collection is fitted to it. Selection, expansion
        // and disabled state are cleared first.
        mObjects = aList;
        updateSelections();
        if (mNotifyOnChange) {
            notifyDataSetChanged();
        }
    }

    public void setNotifyOnChange(boolean notifyOnChange) {
        mNotifyOnChange = notifyOnChange;
    }

    /**
     * Returns view at specified position of the list.
     * 
     * @param position
     *            Position of the item whose data we want within the adapter's data set
     * @param convertView
     *            The old view to reuse, if possible
     * @param parent
     *            The parent that this view will eventually be attached to
     * @param type
     *            Renderer type
     * @return A View corresponding to the data at the specified position. The is null if creation of view is impossible
     *         or an error occurred
     */
    @Nullable
    @SuppressWarnings("unchecked")
    protected View getViewInternal(int position, View convertView, ViewGroup parent, int type) {
        return mStable ? getStableViewInternal(position, convertView, parent, type) : getViewInternalUS(position,
                convertView, parent, type);
    }

    /**
     * Returns view at specified position of the list.
     * 
     * @param position
     *            Position of the item whose data we want within the adapter's data set
     * @param convertView
     *            The old view to reuse, if possible
     * @param parent
     *            The parent that this view will eventually be attached to
     * @param type
     *            Renderer type
     * @return A View corresponding to the data at the specified position. The is null if creation of view is impossible
     *         or an error occurred
     */
    @Nullable
    @SuppressWarnings("unchecked")
    protected View getViewInternalUS(int position, View convertView, ViewGroup parent, int type) {
        View view = convertView;
        T item = getItem(position);
        if (item != null) {
            if (view == null) {
                view = mRenderer.inflateView(this, item, parent, type);
            }
            CharSequence sConstraint = getSearchConstraint();
            // With no active constraint, the matcher is called with an empty string and ANY before
            // filling. A failure there is logged and does not stop the fill.
            if ((sConstraint == null || sConstraint.equals("")) && mRenderer instanceof IMatcher<?>) {
                try {
                    ((IMatcher<T>) mRenderer).matches(item, "", IMatcher.MatchKind.ANY);
                } catch (Exception e) {
                    L.w(TAG, "getViewInternalUS(): match", e);
                }
            }
            mRenderer.fillView(this, item, position, view, getState(item), type);
        } else {
            view = null;
        }
        return view;
    }

    /**
     * Never returns null. A missing item or any exception while inflating or filling yields a
     * DummyView, so the list always gets a view for every position.
     */
    private View getStableViewInternal(int position, View convertView, ViewGroup parent, int type) {
        View view;
        try {
            view = convertView;
            T item = getItem(position);
            if (item != null) {
                // A DummyView is never refilled. It is replaced by a freshly inflated view, so a
                // placeholder row can turn back into a real row.
                if (view == null || view instanceof DummyView) {
                    view = mRenderer.inflateView(this, item, parent, type);
                }
                CharSequence sConstraint = getSearchConstraint();
                if ((sConstraint == null || sConstraint.equals("")) && mRenderer instanceof IMatcher<?>) {
                    try {
                        ((IMatcher<T>) mRenderer).matches(item, "", IMatcher.MatchKind.ANY);
                    } catch (Exception e) {
                        L.w(TAG, "getStableViewInternal()", e);
                    }
                }
                mRenderer.fillView(this, item, position, view, getState(item), type);
            } else {
                view = new DummyView(getContext());
            }
        } catch (Exception e) {
            L.w(TAG, "Exception in getStableViewInternal(): position: %s", e, position);
            view = new DummyView(getContext());
        }
        return view;
    }

    @Override
    public boolean hasStableIds() {
        return mObjects instanceof IdCollection<?>;
    }

    @Override
    public int getCount() {
        return mObjects.size();
    }

    @Nullable
    @Override
    public T getItem(int position) {
        T res;
        try {
            // An out-of-range position is logged and returns null instead of throwing. Callers
            // must handle null items.
            res = mObjects.get(position);
        } catch (Exception e) {
            L.w(TAG, "getItem()", e);
            res = null;
        }
        return res;
    }

    @Override
    public long getItemId(int position) {
        // With stable ids, the id comes from the IdCollection. Otherwise the position itself is
        // used, so ids shift when items move.
        return hasStableIds() ? ((IdCollection<T>) mObjects).getIdOfObject(getItem(position)) : position;
    }

    @Override
    public int getItemViewType(int position) {
        int res;
        // Only the stable mode guards against null items and renderer exceptions by falling back
        // to the reserved type. The other branch passes a possibly null item straight to the
        // renderer.
        if (mStable) {
            T item = getItem(position);
            if (item == null) {
                L.w(TAG, "item = null in getItemViewType(): position: %s", position);
                res = mRenderer.getViewTypeCount(this);
            } else {
                try {
                    res = mRenderer.getItemViewType(this, item, position);
                } catch (Exception e) {
                    L.w(TAG, "Exception in getItemViewType(): position: %s", e, position);
                    res = mRenderer.getViewTypeCount(this);
                }
            }
        } else {
            res = mRenderer.getItemViewType(this, getItem(position), position);
        }
        return res;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Every notification switches auto-notify back on. A setNotifyOnChange(false) therefore
        // only lasts until the next notifyDataSetChanged() from any source.
        mNotifyOnChange = true;
    }

    @Override
    public Context getContext() {
        // A context set through setInflaterContext() takes precedence over the constructor
        // context.
        return mInflaterContext != null ? mInflaterContext : mContext;
    }

    @Override
    public Context getContext(@Nullable View root) {
        // Without a root view this falls back to the constructor context and ignores any inflater
        // context.
        return root == null ? mContext : root.getContext();
    }

    @Override
    public LayoutInflater getLayoutInflater() {
        return mInflater;
    }

    @Override
    public LayoutInflater getLayoutInflater(@Nullable View root) {
        return root == null ? mInflater : LayoutInflater.from(root.getContext());
    }

    /**
     * Builds a bit mask of item state for the renderer: selected is 1, disabled is 2 and expanded
     * is 4. For example, an item that is both selected and expanded gives 5. A renderer that
     * decodes the state depends on these values, so keep them stable.
     */
    @Override
    public int getState(T item) {
        int res = 0;
        // selected
        if (isSelected(item)) {
            res |= 1;
        }
        // expanded
        if (isExpanded(item)) {
            res |= 4;
        }
        // disabled
        if (isDisabled(item)) {
            res |= 2;
        }
        return res;
    }

    @Nullable
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getViewInternal(position, convertView, parent, mType);
    }

    @Override
    public int getViewTypeCount() {
        // In stable mode one extra view type is reserved past the renderer's own range.
        // getItemViewType() returns getViewTypeCount(this) for items that are missing or fail, and
        // that index is only valid because of the +1. For example, a renderer with 3 types reports
        // 4, and failed rows use type 3.
        return mStable ? mRenderer.getViewTypeCount(this) + 1 : mRenderer.getViewTypeCount(this);
    }

    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new ExArrayFilter();
        }
        return mFilter;
    }

    @Nullable
    @Override
    public CharSequence getSearchConstraint() {
        return mSearchConstraint;
    }

    @Override
    public void expandItem(T object, boolean expand) {
        boolean wasExpanded = isExpanded(object);
        // Notifies only on an actual change. Lookups use the list's contains(), so items are
        // compared by equals(), and equal items share state.
        if (expand != wasExpanded) {
            if (expand) {
                mExpandedItems.add(object);
            } else {
                mExpandedItems.remove(object);
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public void expandItem(int position, boolean expand) {
        expandItem(getItem(position), expand);
    }

    @Override
    public void disableItem(T object, boolean disable) {
        boolean wasDisabled = isDisabled(object);
        // Same rule as expandItem(): notifies only when the disabled state really changes.
        if (disable != wasDisabled) {
            if (disable) {
                mDisabledItems.add(object);
            } else {
                mDisabledItems.remove(object);
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public void disableItem(int position, boolean expand) {
        disableItem(getItem(position), expand);
    }

    @Override
    public void selectItem(T object, boolean select) {
        // Unlike expand and disable, selection always notifies, even when the state did not
        // change.
        if (select) {
            mSelectedItems.add(object);
        } else {
            mSelectedItems.remove(object);
        }
        notifyDataSetChanged();
    }

    @Override
    public void selectItem(int position, boolean select) {
        selectItem(getItem(position), select);
    }

    @Override
    public void toggleItem(int position) {
        selectItem(position, !isSelected(position));
    }

    @Override
    public boolean isSelected(int position) {
        return isSelected(getItem(position));
    }

    @Override
    public boolean isSelected(T object) {
        boolean res;
        res = mSelectedItems.contains(object);
        return res;
    }

    @Override
    public boolean isExpanded(int position) {
        return isExpanded(getItem(position));
    }

    @Override
    public boolean isExpanded(T object) {
        return mExpandedItems.contains(object);
    }

    @Override
    public boolean isDisabled(int position) {
        return isDisabled(getItem(position));
    }

    @Override
    public boolean isDisabled(T object) {
        return mDisabledItems.contains(object);
    }

    @NotNull
    @Override
    public Collection<T> getSelected() {
        // The returned collection cannot be modified, but it wraps the live selection, so it
        // changes as items are selected.
        return Collections.unmodifiableCollection(mSelectedItems);
    }

    @Override
    public void selectAll() {
        mSelectedItems.toggleAll(true);
        notifyDataSetChanged();
    }

    public boolean isAllSelected() {
        return mSelectedItems.isAllToggled();
    }

    @Override
    public void clearSelection() {
        mSelectedItems.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getSelectedCount() {
        int res;
        res = mSelectedItems.size();
        return res;
    }

    @NotNull
    @SuppressWarnings("unchecked")
    @Override
    public <S extends IRenderer<T>> S getRenderer() {
        return (S) mRenderer;
    }

    @Override
    public int getType() {
        return mType;
    }

    @Override
    public void setType(int type) {
        mType = type;
    }

    @NotNull
    @Override
    public ROList<T> getItems() {
        return new ROArrayList<T>(mObjects);
    }

    @Nullable
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // drop-down flag added to the renderer type
        return getViewInternal(position, convertView, parent, mType | 2);
    }

    // Custom Filter
    private class ExArrayFilter extends Filter {

        @SuppressWarnings("unchecked")
        @NotNull
        @Override
        protected FilterResults performFiltering(@Nullable CharSequence prefix) {
            FilterResults results = new FilterResults();
            // The constraint is stored before filtering finishes. getSearchConstraint() can
            // therefore report the new value while the old results are still shown.
            mSearchConstraint = prefix;
            // The first filter pass copies the current list under the lock. Every later pass
            // filters from this copy, not from the list currently shown.
            if (mOriginalValues == null) {
                synchronized (mutex) {
                    mOriginalValues = new ArrayList<T>(mObjects);
                }
            }
            // An empty or null prefix yields a copy of all unfiltered items.
            if (prefix == null || prefix.length() == 0) {
                ArrayList<T> list;
                synchronized (mutex) {
                    list = new ArrayList<T>(mOriginalValues);
                    results.values = list;
                    results.count = list.size();
                }
            } else {
                String prefixString = prefix.toString().toLowerCase();

                List<T> values;
                synchronized (mutex) {
                    values = new ArrayList<T>(mOriginalValues);
                }
                int count = values.size();

                ArrayList<T> newValues = new ArrayList<T>(count);

                for (int i = 0; i < count; i++) {
                    T value = values.get(i);
                    // Only a renderer that implements IMatcher can match. With any other renderer,
                    // a non-empty prefix gives an empty result. An item whose match throws is
                    // logged and left out.
                    if (mRenderer instanceof IMatcher<?>) {
                        try {
                            if ((((IMatcher<T>) mRenderer).matches(value, prefixString, IMatcher.MatchKind.ANY))) {
                                newValues.add(value);
                            }
                        } catch (Exception e) {
                            L.w(TAG, "performFiltering()", e);
                        }
                    }
                }

                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, @NotNull FilterResults results) {
            // Replaces the shown list with the filter result, which is a plain ArrayList. From
            // here on hasStableIds() is false, so the selection collection has to be re-fitted.
            mObjects = (List<T>) results.values;
            updateSelections();
            notifyDataSetChanged();
        }
    }

    /**
     * Placeholder row for stable mode. It counts under the extra view type reserved in
     * getViewTypeCount().
     */
    private static class DummyView extends View {
        public DummyView(Context context) {
            super(context);
        }
    }
}
