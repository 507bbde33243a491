/*
 * A non-selectable preference row that shows a horizontal strip of tappable icons, each with
 * optional text. Callers build the ordered icons list with the add, insert and remove methods,
 * most of which call notifyChanged. onCreateView builds and caches a frame holding an empty row
 * with id widget_frame. getView then clears that row and rebuilds one child per icon each time. A
 * tap reads the ActionInfo stored as the child's tag and reports its id and current index to the
 * registered OnClickListener.
 */
package com.lanlelin.cardgames.engine.ui.preferences;

import android.content.Context;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlelin.LPH;
import com.lanlelin.cardgames.engine.utils.StyledUtils;

import java.util.ArrayList;

public class MultiActionPreference extends Preference implements View.OnClickListener {
    private ArrayList<ActionInfo> icons;
    private OnClickListener onClickListener;
    private View cachedView;
    private int iconBackgroundResource;

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void setIconBackgroundResource(int iconBackgroundResource) {
        this.iconBackgroundResource = iconBackgroundResource;
    }

    public MultiActionPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public MultiActionPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public MultiActionPreference(Context context) {
        super(context);
        init(context, null, 0);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        icons = new ArrayList<ActionInfo>();
    }

    /**
     * Linear search that returns the first match, so with duplicate ids only the earliest icon is
     * ever found or removed.
     */
    private int findIcon(int id) {
        int size = icons.size();
        for (int i = 0; i < size; i++) {
            if (icons.get(i).iconId == id) {
                return i;
            }
        }

        return -1;
    }

    public void addIcon(int id, int resId, int textResId, boolean notifyChanged) {
        icons.add(new ActionInfo(id, resId, textResId));

        if (notifyChanged) {
            notifyChanged();
        }
    }

    public void addIcon(int id, int resId, boolean notifyChanged) {
        addIcon(id, resId, 0, notifyChanged);
    }

    public void addIcon(int resId, boolean notifyChanged) {
        addIcon(resId, resId, notifyChanged);
    }

    /**
     * Each resId serves as both id and image, with no text; notifyChanged runs once after the
     * whole batch.
     */
    public void addIcons(boolean notifyChanged, int... resIds) {
        for (int resId : resIds) {
            ActionInfo info = new ActionInfo(resId, resId, 0);
            icons.add(info);
        }

        if (notifyChanged) {
            notifyChanged();
        }
    }

    public void removeIcon(int id) {
        int index = findIcon(id);
        if (index >= 0) {
            icons.remove(index);
            notifyChanged();
        }
    }

    public boolean isIconExist(int id) {
        return findIcon(id) >= 0;
    }

    /**
     * The new icon is inserted at the found icon's index, which places it before that icon. If no
     * icon has that id, it goes last when lastIfNotFound is true and first otherwise.
     * notifyChanged always runs.
     */
    public void insertIcon(int afterIconId, int iconId, int resId, int textResId, boolean lastIfNotFound) {
        ActionInfo info = new ActionInfo(iconId, resId, textResId);

        int index = findIcon(afterIconId);
        if (index < 0) {
            if (lastIfNotFound) {
                icons.add(info);
            } else {
                icons.add(0, info);
            }
        } else {
            icons.add(index, info);
        }

        notifyChanged();
    }

    public void clearIcons() {
        icons.clear();
        notifyChanged();
    }

    @Override
    public boolean isEnabled() {
        // The row as a whole never takes clicks; only the child views built in getView respond.
        return false;
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View view;

        // Reuse the cached view only while it isn't attached elsewhere
        if (cachedView != null && cachedView.getParent() == null) {
            view = cachedView;
        } else {
            final Context context = parent.getContext();

            FrameLayout layout = new FrameLayout(context);
            view = layout;

            // The minimum height comes from the theme's listPreferredItemHeight, with 50 passed as
            // the fallback argument.
            float minH = StyledUtils.getReferenceDimension(context,
                    android.R.attr.listPreferredItemHeight, 50);
            layout.setMinimumHeight((int) minH);

            LinearLayout iconRow = new LinearLayout(context);
            iconRow.setOrientation(LinearLayout.HORIZONTAL);
            iconRow.setId(android.R.id.widget_frame);

            LPH.LPHFrame lp = LPH.frameMP();
            lp.setGravity(Gravity.CENTER_VERTICAL);
            layout.addView(iconRow, lp.get());

            cachedView = view;
        }

        return view;
    }

    @Override
    public View getView(View convertView, ViewGroup parent) {
        View ret = super.getView(convertView, parent);

        LinearLayout iconRow = (LinearLayout) ret.findViewById(android.R.id.widget_frame);
        // Children are rebuilt on every call, so icon changes show up after notifyChanged without
        // needing a new view.
        iconRow.removeAllViews();

        if (icons != null) {

            boolean hasTextIcons = false;
            for (ActionInfo info : icons) {
                if (info.textResId != 0) {
                    hasTextIcons = true;
                    break;
                }

            }

            LPH.LPHLinear lpIcon = LPH.linear(LPH.WC, LPH.MP);
            LPH.LPHLinear lpText = LPH.linear(LPH.WC, LPH.MP);

            // Only the chosen params get weight 1 and width 0: lpText when any icon has text,
            // otherwise lpIcon. With mixed items, the icon-only children keep the unweighted
            // params.
            LPH.LPHLinear lp = hasTextIcons ? lpText : lpIcon;
            lp.setWeight(1);
            lp.setWidth(0);

            // Gives 2 dp of side padding and 4 dp top and bottom; the TextView's padding of 4
            // below is in raw pixels.
            int bp = StyledUtils.fromDp(getContext(), 2);

            Context context = ret.getContext();

            for (ActionInfo info : icons) {
                ImageView iv = new ImageView(context);
                iv.setImageResource(info.iconResId);

                iv.setScaleType(ImageView.ScaleType.CENTER);

                View infoItem;
                LPH.LPHLinear infoLp;

                // A textResId of 0 means no text, so the ImageView is added on its own; otherwise
                // it is wrapped with a TextView in a text row.
                if (info.textResId == 0) {
                    infoItem = iv;
                    infoLp = lpIcon;
                } else {
                    LinearLayout textRow = new LinearLayout(context);
                    textRow.setGravity(Gravity.CENTER_VERTICAL);
                    textRow.addView(iv);

                    TextView tv = new TextView(context);
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    tv.setText(info.textResId);
                    tv.setPadding(4, 0, 0, 0);

                    tv.setMaxLines(2);
                    tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);

                    textRow.addView(tv);

                    infoItem = textRow;
                    infoLp = lpText;
                }

                if (iconBackgroundResource != 0) {
                    infoItem.setBackgroundResource(iconBackgroundResource);
                }

                infoItem.setOnClickListener(this);
                infoItem.setFocusable(true);
                infoItem.setClickable(true);
                // The tag is what onClick uses to tell which action was tapped.
                infoItem.setTag(info);
                infoItem.setPadding(bp, bp * 2, bp, bp * 2);

                iconRow.addView(infoItem, infoLp.get());
            }

        }

        return ret;
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        if (tag == null || !(tag instanceof ActionInfo)) {
            return;
        }

        ActionInfo info = (ActionInfo) tag;

        if (onClickListener != null) {
            // indexOf matches this exact ActionInfo object, so the index is its current position
            // in the list, or -1 if it was removed after the view was built.
            onClickListener.onActionClick(info.iconId, icons.indexOf(info));
        }
    }

    public interface OnClickListener {
        public void onActionClick(int iconId, int index);
    }

    @Override
    public boolean isPersistent() {
        // Nothing is saved to shared preferences for this row.
        return false;
    }

    private static class ActionInfo {
        public final int iconId;
        public final int iconResId;
        public final int textResId;

        private ActionInfo(int id, int resId, int textResId) {
            this.iconId = id;
            this.iconResId = resId;
            this.textResId = textResId;
        }
    }

}
