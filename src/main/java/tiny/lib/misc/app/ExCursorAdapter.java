/*
 * Adapts a cursor to a list or drop-down view by turning rows into objects of type T through a
 * cursor renderer and caching them by position in a sparse array. When unfiltered, the count comes
 * from the cursor, and getItem builds objects lazily as positions are asked for. After a non-empty
 * filter, the cache is swapped for a compact array of matches, and counts come from that array
 * instead. Selected, expanded and disabled items live in three lists compared by equals, and
 * getState folds them into bit flags that the renderer receives with each view it fills.
 */
package tiny.lib.misc.app;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import tiny.lib.misc.utils.ExSparseArray;
import tiny.lib.misc.utils.ROExSparseList;
import tiny.lib.misc.utils.ROList;
import tiny.lib.misc.utils.StrUtils;

@Deprecated
public class ExCursorAdapter<T> extends BaseAdapter implements Filterable, IExAdapter<T>
{
    /**
     * Guards the object cache, which getItem and the filter's worker thread both touch. It is
     * reentrant, so selectAll can hold it while getItem takes it again.
     */
    private final Object mLock = new Object();
    private List<T> mDisabledItems;
    /**
     * Maps positions to objects. When unfiltered, keys match cursor positions and fill lazily.
     * When filtered, it holds only matches under keys 0 to n-1, so the same position means
     * different rows in the two modes.
     */
    private ExSparseArray<T> mObjects;
    private Context mContext;
    private LayoutInflater mInflater;
    private List<T> mSelectedItems;
    private ExCursorFilter mFilter;
    private ICursorRenderer<T> mRenderer;
    /**
     * Copy of the cache taken at the first filtering and not refreshed afterwards in the shown
     * code. Objects cached after that copy are rebuilt from the cursor during later filters.
     */
    private ExSparseArray<T> mOriginalValues;
    private Cursor mCursor;
    @Nullable CharSequence mSearchConstraint = null;
    private List<T> mExpandedItems;
    /**
     * Chooses the source of getCount: the cursor when false, the filtered cache when true.
     */
    private boolean mFiltered = false;
    private int mType;

    private void init(@NotNull Context context, int resource, int textViewResourceId, Cursor cursor, ICursorRenderer<T> renderer, int type)
    {
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mObjects = new ExSparseArray<>();
        mCursor = cursor;
        mRenderer = renderer;
        mType = type;
        mSelectedItems = new ArrayList<>();
        mExpandedItems = new ArrayList<>();
        mDisabledItems = new ArrayList<>();
    }

    public ExCursorAdapter(@NotNull Context context, @NotNull Cursor cursor, int type, @NotNull ICursorRenderer<T> renderer)
    {
        init(context, 0, 0, cursor, renderer, type);
    }

    @Override
    public int getCount()
    {
        // Any exception from the cursor or the cache yields a count of zero instead of
        // propagating.
        int result;
        try
        {
            if(mFiltered)
                result = mObjects != null ? mObjects.size() : 0;
            else
                result = mCursor.getCount();
        }
        catch(Exception e)
        {
            result = 0;
        }
        return result;
    }

    @Override
    public T getItem(int position)
    {
        T result;
        synchronized(mLock)
        {
            // Builds the object from the cursor row only on a cache miss and stores it. A null
            // from the renderer is stored too but still reads as a miss, so it is rebuilt on the
            // next call.
            if(mObjects.get(position) == null)
            {
                result = mRenderer.objectFromCursor(mCursor, position);
                mObjects.put(position, result);
            }
            else
                result = mObjects.get(position);
        }

        return result;
    }


    @Override
    public long getItemId(int position)
    {
        // Ids are plain positions, so they are not stable across filtering: after a filter, id 0
        // is the first match, not the first cursor row.
        return position;
    }

    @Override
    public Context getContext()
    {
        return mContext;
    }

    @Override
    public Context getContext(@Nullable View view)
    {
        return view == null ? mContext : view.getContext();
    }

    @Override
    public LayoutInflater getLayoutInflater()
    {
        return mInflater;
    }

    @Override
    public LayoutInflater getLayoutInflater(@Nullable View view)
    {
        return view == null ? mInflater : LayoutInflater.from(view.getContext());
    }

    public View getViewInternal(int position, View convertView, ViewGroup parent, int type)
    {
        // Reuses convertView when given and otherwise asks the renderer to inflate one. The
        // renderer then fills it with the row, position, state flags and view type.
        View view = convertView;
        T row = getItem(position);
        if(view == null)
            view = mRenderer.inflateView(this, row, parent, type);

        final CharSequence sConstraint = getSearchConstraint();
        // With no search text, a renderer that is also a matcher is called with an empty pattern;
        // its return value is not used.
        if((sConstraint == null || sConstraint.equals("")) && mRenderer instanceof IMatcher)
            ((IMatcher)mRenderer).matches(row, "", IMatcher.MatchKind.ANY);

        getState(row);
        mRenderer.fillView(this, row, position, view, getState(row), type);
        return view;
    }

    @Override
    public int getState(@NotNull T item)
    {
        // Flags are selected 1, disabled 2, expanded 4. For example, an item both selected and
        // expanded gives 1 | 4 = 5.
        return (isSelected(item) ? 1 : 0)
                | (isExpanded(item) ? 4 : 0)
                | (isDisabled(item) ? 2 : 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        return getViewInternal(position, convertView, parent, mType);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        // Drop-down rows get bit 2 set in the type passed to the renderer. Type 1 becomes 1 | 2 =
        // 3, and a type that already has bit 2 is unchanged.
        return getViewInternal(position, convertView, parent, mType | 2);
    }

    @Override
    public int getViewTypeCount()
    {
        return super.getViewTypeCount();
    }

    @Override
    public int getItemViewType(int position)
    {
        return super.getItemViewType(position);
    }

    @Override
    public Filter getFilter()
    {
        // Created on first request and reused, so all filter calls share one Filter and its
        // worker.
        if(mFilter == null)
            mFilter = new ExCursorFilter();
        return mFilter;
    }

    @Nullable
    @Override
    public CharSequence getSearchConstraint()
    {
        return mSearchConstraint;
    }

    @Override
    public void selectItem(int position, boolean isSelected)
    {
        // The position is resolved to an object first, so the selection follows the object by
        // equals, not the position.
        selectItem(getItem(position), isSelected);
        notifyDataSetChanged();
    }

    @Override
    public void expandItem(@NotNull T item, boolean isExpanded)
    {
        // The membership check keeps each item at most once in the list. Removal drops the first
        // element equal to the item.
        if(isExpanded)
        {
            if(!isExpanded(item))
                mExpandedItems.add(item);
        }
        else
        {
            if(isExpanded(item))
                mExpandedItems.remove(item);
        }
        notifyDataSetChanged();
    }

    @Override
    public void expandItem(int position, boolean isExpanded)
    {
        expandItem(getItem(position), isExpanded);
    }

    @Override
    public void disableItem(@NotNull T item, boolean isDisabled)
    {
        if(isDisabled)
        {
            if(!isDisabled(item))
                mDisabledItems.add(item);
        }
        else
        {
            if(isDisabled(item))
                mDisabledItems.remove(item);
        }
        notifyDataSetChanged();
    }

    @Override
    public void disableItem(int position, boolean isDisabled)
    {
        disableItem(getItem(position), isDisabled);
    }

    @Override
    public void selectItem(@NotNull T item, boolean isSelected)
    {
        if(isSelected)
        {
            if(!isSelected(item))
                mSelectedItems.add(item);
        }
        else
        {
            if(isSelected(item))
                mSelectedItems.remove(item);
        }
        notifyDataSetChanged();
    }

    @Override
    public void toggleItem(int position)
    {
        selectItem(position, !isSelected(position));
        notifyDataSetChanged();
    }

    @Override
    public boolean isSelected(int position)
    {
        return isSelected(getItem(position));
    }

    @Override
    public boolean isSelected(@NotNull T item)
    {
        return mSelectedItems.contains(item);
    }

    @Override
    public boolean isExpanded(int position)
    {
        return isExpanded(getItem(position));
    }

    @Override
    public boolean isExpanded(T item)
    {
        return mExpandedItems.contains(item);
    }

    @Override
    public boolean isDisabled(T item)
    {
        return mDisabledItems.contains(item);
    }

    @Override
    public boolean isDisabled(int position)
    {
        return isDisabled(getItem(position));
    }

    @NotNull
    @Override
    public Collection<T> getSelected()
    {
        // This is a read-only view over the live list, so it reflects later selection changes
        // rather than a snapshot.
        return Collections.unmodifiableList(mSelectedItems);
    }

    @Override
    public void selectAll()
    {
        synchronized(mLock)
        {
            T row;
            // The bound comes from getCount, so in filtered mode only the matches are selected.
            // Each row is built through getItem, which fills the cache as it goes.
            for(int i = 0; i < getCount(); i++)
            {
                row = getItem(i);
                if(!isSelected(row))
                    mSelectedItems.add(row);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public void clearSelection()
    {
        mSelectedItems.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getSelectedCount()
    {
        return mSelectedItems.size();
    }

    @NotNull
    @Override
    @SuppressWarnings("unchecked")
    public <S extends IRenderer<T>> S getRenderer()
    {
        // Unchecked cast to whatever renderer type the caller expects. A wrong type only fails
        // with ClassCastException where the result is used.
        return (S)mRenderer;
    }

    @Override
    public int getType()
    {
        return mType;
    }

    @Override
    public void setType(int type)
    {
        mType = type;
    }

    @NotNull
    @Override
    public ROList<T> getItems()
    {
        // Wraps the cache, so when unfiltered it holds only rows already fetched or kept from
        // filtering, not every cursor row.
        return new ROExSparseList<>(mObjects);
    }

    private class ExCursorFilter extends Filter
    {
        @Override
        @NotNull
        protected FilterResults performFiltering(@Nullable CharSequence prefix)
        {
            FilterResults result = new FilterResults();
            // Runs on the Filter's worker thread. The constraint is recorded here, before the
            // results are published.
            mSearchConstraint = prefix;
            // The first filter copies whatever the cache holds at that moment, and that copy
            // serves as the base for this filter and all later ones.
            if(mOriginalValues == null)
            {
                synchronized(mLock)
                {
                    mOriginalValues = new ExSparseArray<>(mObjects);
                }
            }

            // A null or empty constraint restores a copy of that base while reporting the full
            // cursor count, so positions missing from it are built later by getItem.
            if(prefix == null || prefix.length() == 0)
            {
                synchronized(mLock)
                {
                    ExSparseArray<T> list = new ExSparseArray<>(mOriginalValues);
                    result.values = list;
                    result.count = mCursor.getCount();
                }
            }
            else
            {
                // Matching uses this lowercased form, not the raw constraint.
                String prefixString = prefix.toString().toLowerCase();
                ExSparseArray<T> values = mOriginalValues;
                T value;
                int cursorCount = mCursor.getCount();
                int count = cursorCount;
                int nCount = 0;
                ExSparseArray<T> newValues = new ExSparseArray<>();

                // Visits every cursor position. It uses the base object when present and otherwise
                // builds one from the cursor without caching it. Matches are packed under
                // consecutive keys: with five rows where rows 1 and 3 match, the result is {0: row
                // 1, 1: row 3} with count 2. A renderer that is not a matcher keeps nothing.
                for(int i = 0; i < count; i++)
                {
                    value = mOriginalValues.get(i);
                    if(value == null)
                    {
                        synchronized(mLock)
                        {
                            value = mRenderer.objectFromCursor(mCursor, i);
                        }
                    }

                    if(mRenderer instanceof IMatcher)
                    {
                        if(((IMatcher)mRenderer).matches(value, prefixString, IMatcher.MatchKind.ANY))
                        {
                            newValues.put(nCount, value);
                            nCount++;
                        }
                    }
                }
                result.values = newValues;
                result.count = newValues.size();
            }
            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint, @NotNull FilterResults results)
        {
            // Runs on the UI thread. mFiltered becomes true only for a non-empty constraint, which
            // switches getCount from the cursor to this array.
            mObjects = (ExSparseArray<T>)results.values;
            mFiltered = !StrUtils.isNullOrEmpty(constraint);
            notifyDataSetChanged();
        }
    }
}
