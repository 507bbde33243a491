package tiny.lib.misc.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import tiny.lib.log.L;
import tiny.lib.misc.annotation.BindView;
import tiny.lib.misc.annotation.ContentLayout;
import tiny.lib.misc.content.ExContextWrapper;
import tiny.lib.misc.utils.ResourceUtils;

/**
 * Container for {@link View} components. Has additional methods to make finding and
 * using UI components simpler.
 *
 * @see {@link tiny.lib.misc.annotation.BindView}.
 */
public class ExViewHolder extends ExContextWrapper {

    /**
     * Constructors taking a single View, cached per holder class for the static get() factories.
     * Concurrent misses may each reflect and put; any of the results is equivalent.
     */
    private static final ConcurrentHashMap<Class<?>, Constructor<?>> sCtorCache = new ConcurrentHashMap<>();
    /**
     * This can differ from the wrapper's base context. The adapter constructors wrap the adapter's
     * context but keep the root's context here, and this is what resource and view lookups use.
     */
    private final Context mContext;

    @NotNull
    public final View root;

    /**
     * Create a new ExViewHolder and populate layout from {@link ContentLayout} class
     * annotation, must be present, or a exception will be generated
     *
     * @param root The parent view to use for the layout.
     */
    public ExViewHolder(@NotNull IExAdapter adapter, @NotNull ViewGroup root) {
        // The root must be inflated and tagged before initFields(), because field binding searches
        // this.root. If no ContentLayout is found, initLayout() returns null and setTag() throws a
        // NullPointerException.
        super(adapter.getContext());
        mContext = root.getContext();
        this.root = initLayout(getClass(), root, null, null);
        this.root.setTag(this);
        initFields();
    }

    /**
     * Create a new ExViewHolder with an already inflated view.
     *
     * @param root The root {@link View} to use with this view holder.
     */
    public ExViewHolder(@NotNull View root) {
        super(root.getContext());
        mContext = root.getContext();
        this.root = root;
        root.setTag(this);
        initFields();
    }

    /**
     * Create a new ExViewHolder and populate layout from {@link ContentLayout} class
     * annotation, must be present, or a exception will be generated
     *
     * @param root The parent view to use for the layout.
     */
    public ExViewHolder(@NotNull Context context, @NotNull ViewGroup root) {
        super(context);
        mContext = context;
        this.root = initLayout(getClass(), root, null, null);
        this.root.setTag(this);
        initFields();
    }

    /**
     * @param root     {@link ViewGroup} to use for layout parameters
     * @param layoutId The layout to inflate.
     */
    public ExViewHolder(@NotNull IExAdapter adapter, @NotNull ViewGroup root, int layoutId) {
        super(adapter.getContext());
        mContext = root.getContext();
        // With attachToRoot false, the parent only supplies layout params. The adapter chooses the
        // inflater.
        this.root = adapter.getLayoutInflater(root).inflate(layoutId, root, false);
        this.root.setTag(this);
        initFields();
    }

    /**
     * This is the context captured at construction, not necessarily the one passed to super().
     */
    public Context getContext() {
        return mContext;
    }

    @Nullable
    private static View initLayout(@NotNull Class<?> clazz, @Nullable ViewGroup root, @Nullable Context context, @Nullable LayoutInflater inflater) {
        View ret = null;
        ContentLayout contentLayout = getContentLayout(clazz);
        //Если есть аннотация ContentLayout итентификации класса
        if (contentLayout != null) {
            //Данные для построения лэйаута
            if (context == null) {
                if (root != null) {
                    context = root.getContext();
                } else {
                    if (inflater == null) {
                        throw new NullPointerException("One of root, context, inflater must be not null");
                    }
                    context = inflater.getContext();
                }
            }
            LayoutInflater layoutInflater = inflater == null ? LayoutInflater.from(context) : inflater;
            //Определяем ИД ресурса
            int resource = ResourceUtils.getNameResourceId(context, contentLayout.value());
            //Строим View
            ret = layoutInflater.inflate(resource, root, false);
        }
        return ret;
    }

    /**
     * Binds every BindView field of the subclass chain to the view whose id is resolved from the
     * annotation's name. A view that is not found leaves the field null. A failed set is logged
     * and the remaining fields are still bound.
     */
    private void initFields() {
        List<Field> fields = getAllFields(this.getClass());
        for (Field field : fields) {
            BindView bindView = field.getAnnotation(BindView.class);
            if (bindView != null) {
                int id = ResourceUtils.getNameResourceId(mContext, bindView.value());
                View view = findViewById(id);
                try {
                    field.setAccessible(true);
                    field.set(this, view);
                } catch (Exception e) {
                    L.e("ExViewHolder.initFields()", e);
                }
            }
        }
    }

    @NotNull
    private static List<Field> getAllFields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        // This stops before ExViewHolder, so fields of this class and its superclasses are never
        // scanned. For a plain ExViewHolder the list is empty.
        for (Class<?> c = type; c != ExViewHolder.class; c = c.getSuperclass()) {
            fields.addAll(Arrays.asList(c.getDeclaredFields()));
        }
        return fields;
    }

    @Nullable
    private static ContentLayout getContentLayout(@NotNull Class<?> type) {
        ContentLayout ret = null;
        // The nearest annotated class wins, walking from the subclass upward. An annotation on
        // ExViewHolder itself is never looked at.
        while ((type != null) && (type != ExViewHolder.class) && ((ret = type.getAnnotation(ContentLayout.class)) == null)) {
            type = type.getSuperclass();
        }
        return ret;
    }

    @NotNull
    public <T extends View> T findViewByIdEx(int id) {
        return root.findViewById(id);
    }

    /**
     * Find a view within the root view of this holder
     *
     * @param id ID of the view to find
     * @return View
     */
    @NotNull
    public <T extends View> T findViewById(int id) {
        return root.findViewById(id);
    }

    /**
     * Set the visibility (ie View.VISIBLE, View.GONE) of the specified view.
     *
     * @param view      View
     * @param isVisible Boolean
     */
    public void setVisibility(@Nullable View view, boolean isVisible) {
        if (view != null) {
            // Hiding uses GONE, so the view also gives up its layout space.
            view.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Set the specified {@link TextView} based on the  CharSequence provided. If the
     * text is null or empty then the provided TextView is hidden.
     *
     * @param textView TextView
     * @param text     String
     */
    public void setText(@Nullable TextView textView, @Nullable CharSequence text) {
        if (textView != null) {
            // On null or empty text the old text stays in the view; only visibility changes.
            if ((text == null) || (text.length() == 0)) {
                setVisibility(textView, false);
            } else {
                textView.setText(text);
                setVisibility(textView, true);
            }
        }
    }

    /**
     * Set the specified {@link TextView} based on the string resource id. If the resource
     * id is 0 then the provided TextView is hidden.
     *
     * @param textView TextView
     * @param resId    String Resource Id
     */
    public void setText(@Nullable TextView textView, int resId) {
        if (textView != null) {
            // 0 is treated as "no string" and hides the view instead of being passed to setText.
            if (resId == 0) {
                setVisibility(textView, false);
            } else {
                textView.setText(resId);
                setVisibility(textView, true);
            }
        }
    }

    /* ********************************** Static Helpers ******************************** */

    /**
     * Utility method used by static factory methods
     */
    private static Constructor<?> getCtor(Class<?> clz) throws NoSuchMethodException {
        Constructor<?> ctor = sCtorCache.get(clz);
        if (ctor == null) {
            // A subclass must declare a constructor taking exactly one View. It may be private,
            // because accessibility is forced.
            ctor = clz.getDeclaredConstructor(View.class);
            ctor.setAccessible(true);
            sCtorCache.put(clz, ctor);
        }
        return ctor;
    }

    /**
     * Get an {@link ExViewHolder} from the provided row view. If the row view is null
     * then the provided layout resource id is used to generate the row view and
     * bundle it in the holder.
     *
     * @param <T>     ViewHolder subclass
     * @param clazz   ViewHolder Class
     * @param row     View
     * @param inflater LayoutInflater
     * @param root    ViewGroup
     * @param layoutResId int
     * @return ViewHolder
     */
    @NotNull
    public static <T extends ExViewHolder> T get(@NotNull Class<T> clazz, @Nullable View row, @NotNull LayoutInflater inflater, @Nullable ViewGroup root, int layoutResId) {
        // A recycled row is expected to carry a holder, or null, in its tag. Any other tag fails
        // this cast.
        ExViewHolder ret = row == null ? null : (ExViewHolder) row.getTag();
        if (row == null) {
            // A layoutResId of 0 means the layout comes from the ContentLayout annotation instead.
            if (layoutResId != 0) {
                row = inflater.inflate(layoutResId, root, false);
            } else {
                row = initLayout(clazz, root, null, inflater);
            }
        }
        if (ret == null) {
            try {
                // The View constructor already tags the row. Any failure here, including a missing
                // constructor or a null row, surfaces as a RuntimeException.
                ret = (ExViewHolder) getCtor(clazz).newInstance(row);
                row.setTag(ret);
            } catch (Exception e) {
                throw new RuntimeException("Error inflating ExViewHolder", e);
            }
        }
        return (T) ret;
    }

    @NotNull
    public static <T extends ExViewHolder> T get(@NotNull Class<T> clazz, @Nullable View row, @NotNull LayoutInflater inflater, @Nullable ViewGroup root) {
        return get(clazz, row, inflater, root, 0);
    }

    @NotNull
    public static <T extends ExViewHolder> T get(@NotNull Class<T> clazz, @Nullable View row, @NotNull Context context, @Nullable ViewGroup root, int layoutResId) {
        // Same flow as the inflater overload, with the inflater taken from the given context.
        ExViewHolder ret = row == null ? null : (ExViewHolder) row.getTag();
        if (row == null) {
            if (layoutResId != 0) {
                row = LayoutInflater.from(context).inflate(layoutResId, root, false);
            } else {
                row = initLayout(clazz, root, context, null);
            }
        }
        if (ret == null) {
            try {
                ret = (ExViewHolder) getCtor(clazz).newInstance(row);
                row.setTag(ret);
            } catch (Exception e) {
                throw new RuntimeException("Error inflating ExViewHolder", e);
            }
        }
        return (T) ret;
    }

    @NotNull
    public static <T extends ExViewHolder> T get(@NotNull Class<T> clazz, @Nullable View row, @NotNull Context context, @Nullable ViewGroup root) {
        return get(clazz, row, context, root, 0);
    }

    @NotNull
    public static <T extends ExViewHolder> T get(@NotNull Class<T> clazz, @Nullable View row, @NotNull ViewGroup root, int layoutResId) {
        ExViewHolder ret;
        // Unlike the other overloads, the tag is read only for a recycled row. A freshly inflated
        // row always gets a new holder.
        if (row == null) {
            ret = null;
            if (layoutResId != 0) {
                row = LayoutInflater.from(root.getContext()).inflate(layoutResId, root, false);
            } else {
                row = initLayout(clazz, root, null, null);
            }
        } else {
            ret = (ExViewHolder) row.getTag();
        }
        if (ret == null) {
            try {
                ret = (ExViewHolder) getCtor(clazz).newInstance(row);
                row.setTag(ret);
            } catch (Exception e) {
                throw new RuntimeException("Error inflating ExViewHolder", e);
            }
        }
        return (T) ret;
    }

    @NotNull
    public static <T extends ExViewHolder> T get(@NotNull Class<T> clazz, @Nullable View row, @NotNull ViewGroup root) {
        return get(clazz, row, root, 0);
    }

    /**
     * Inflate the row view if it is null and return it.
     *
     * @param row     View
     * @param root    ViewGroup
     * @param layoutResId int
     * @return View
     */
    @NotNull
    public static View inflateRow(@Nullable View row, @NotNull ViewGroup root, int layoutResId) {
        // This only inflates; no holder is created or attached.
        if (row == null) {
            LayoutInflater inflater = LayoutInflater.from(root.getContext());
            row = inflater.inflate(layoutResId, root, false);
        }
        return row;
    }

    /**
     * Get the {@link ExViewHolder} from the provided row view or throw an exception.
     *
     * @param row View
     * @return ExViewHolder or subclass
     * @throws NullPointerException if the row view does not have a holder in the
     *                              'tag' attribute
     */
    @NotNull
    public static <T extends ExViewHolder> T obtain(@NotNull View row) {
        Object ret = row.getTag();
        if (ret == null) {
            // A tag that is present but not an ExViewHolder fails the cast instead.
            throw new NullPointerException("View does not have holder in tag");
        }
        return (T) ret;
    }

    /**
     * Get the {@link ExViewHolder} from the row view if its class is exactly the given
     * one, otherwise null.
     *
     * @param row   View
     * @param clz   Class
     * @param <T>   Subclass of ExViewHolder
     * @return ViewHolder or null
     */
    @Nullable
    public static <T extends ExViewHolder> T obtain(@Nullable View row, @NotNull Class<T> clz) {
        if (row == null) {
            return null;
        }
        Object ret = row.getTag();
        // The class must match exactly, so a holder of a subclass of clz yields null.
        return (ret == null) || ((Object) ret.getClass() != clz) ? null : (T) ret;
    }

    /**
     * Get the {@link ExViewHolder} walking through a view tree hierarchy starting with
     * the specified child.
     *
     * @param view View
     * @return The first non-null holder found
     * @throws NullPointerException if neither the view nor its parents have a holder
     */
    @NotNull
    public static <T extends ExViewHolder> T obtainTree(@NotNull View view) {
        for (; ; ) {
            Object ret = view.getTag();
            // Non-holder tags on the way up are skipped, not treated as a match.
            if ((ret != null) && (ret instanceof ExViewHolder)) {
                return (T) ret;
            }
            ViewParent vp = view.getParent();
            // The walk ends at the first parent that is not a View, such as the top of an attached
            // hierarchy or a detached view.
            if (vp instanceof View) {
                view = (View) vp;
            } else {
                view = null;
            }
            if (view == null) {
                break;
            }
        }
        throw new NullPointerException("View and it's parents does not have holder in tag");
    }

    /**
     * Get the {@link ExViewHolder} walking through a view tree hierarchy starting with
     * the specified child. If none found, or the first one found is not exactly of the
     * given class, null is returned.
     *
     * @param view  View
     * @param clz   Class
     * @param <T>  View Holder Class
     * @return The first non-null holder found or null
     */
    @Nullable
    public static <T extends ExViewHolder> T obtainTree(@Nullable View view, @NotNull Class<T> clz) {
        ExViewHolder ret = null;
        if (view == null) {
            return null;
        }
        for (; ; ) {
            Object holder = view.getTag();
            if ((holder != null) && (holder instanceof ExViewHolder)) {
                // The nearest holder decides the result. If its class is not exactly clz, null is
                // returned without looking further up.
                ret = (Object) holder.getClass() != clz ? null : (ExViewHolder) holder;
                break;
            }
            ViewParent vp = view.getParent();
            if (vp instanceof View) {
                view = (View) vp;
            } else {
                view = null;
            }
            if (view == null) {
                break;
            }
        }
        return (T) ret;
    }
}
