/*
 * Holds the state of one menu entry (id, group, order, title, icon and flags) for ExActionBarMenu
 * and mirrors changes to a registered MenuInterface so a view can follow them. Every item gets a
 * sub menu at construction, either one passed in or a new empty ExActionBarMenu linked back to the
 * item, so getSubMenu returns non-null, and hasSubMenu reports whether that sub menu holds any
 * items. The title, icon, checked, visible and enabled setters write the field first and then call
 * the interface if one is registered; registering does not replay earlier values, so a view must
 * read the getters when it attaches. Resource-id setters resolve through the parent menu's
 * context. Intent, shortcut and action-view calls keep no state.
 */
package tiny.lib.misc.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import tiny.lib.misc.ExFactory;

@Deprecated
public class ExActionBarMenuItem implements MenuItem {
    @Nullable
    private ExActionBarMenu parentMenuEx;
    @Nullable
    private ExActionBarMenu subMenuEx;

    private int itemId;
    private int groupId;
    private int order;

    private String title;
    private String titleCondensed;
    private Drawable icon;

    private boolean checkable = false;
    private boolean checked = false;
    private boolean visible = true;
    private boolean enabled = true;

    private OnMenuItemClickListener onMenuItemClickListener;

    /**
     * View-side receiver of state changes; null until registerInterface, and until then the
     * setters only update fields.
     */
    private MenuInterface menuInterface;
    /**
     * Stored and returned for callers; nothing in this class reads it.
     */
    private View mButtonView;

    /**
     * Every other constructor delegates here, filling missing ids, group and order with 0 and a
     * missing sub menu with null.
     */
    public ExActionBarMenuItem(@Nullable ExActionBarMenu parentMenuEx,
                               @Nullable ExActionBarMenu subMenuEx,
                               int itemId, int groupId, int order) {
        this.itemId = itemId;
        this.groupId = groupId;
        this.order = order;
        this.parentMenuEx = parentMenuEx;
        this.subMenuEx = subMenuEx;
        // With no sub menu given, an empty one is created that points back at this item; its
        // context comes from the parent menu, or from ExFactory.getContext() when there is no
        // parent.
        if (subMenuEx == null) {
            this.subMenuEx = new ExActionBarMenu((parentMenuEx != null) ? parentMenuEx.getContext() : ExFactory.getContext(), this);
        }
    }

    public ExActionBarMenuItem(ExActionBarMenu parentMenuEx) {
        this(parentMenuEx, 0, 0, 0);
    }

    public ExActionBarMenuItem(ExActionBarMenu parentMenuEx, int itemId) {
        this(parentMenuEx, itemId, 0, 0);
    }

    public ExActionBarMenuItem(ExActionBarMenu parentMenuEx, int itemId, int groupId) {
        this(parentMenuEx, itemId, groupId, 0);
    }

    public ExActionBarMenuItem(ExActionBarMenu parentMenuEx, int itemId, int groupId, int order) {
        this(parentMenuEx, null, itemId, groupId, order);
    }

    public ExActionBarMenuItem(ExActionBarMenu parentMenuEx, ExActionBarMenu subMenuEx) {
        this(parentMenuEx, subMenuEx, 0, 0, 0);
    }

    public ExActionBarMenuItem(ExActionBarMenu parentMenuEx, ExActionBarMenu subMenuEx, int itemId) {
        this(parentMenuEx, subMenuEx, itemId, 0, 0);
    }

    public ExActionBarMenuItem(ExActionBarMenu parentMenuEx, ExActionBarMenu subMenuEx, int itemId, int groupId) {
        this(parentMenuEx, subMenuEx, itemId, groupId, 0);
    }

    @Override
    public int getItemId() {
        return itemId;
    }

    @Nullable
    public ExActionBarMenu getParentMenu() {
        return parentMenuEx;
    }

    @Override
    public int getGroupId() {
        return groupId;
    }

    @Override
    public int getOrder() {
        return order;
    }

    @NotNull
    @Override
    public MenuItem setTitle(@Nullable CharSequence title) {
        if (title != null) {
            // Stored as a String, so a styled CharSequence loses its spans here and in what the
            // interface receives.
            this.title = title.toString();
            if (menuInterface != null) {
                menuInterface.setTitle(title.toString());
            }
        } else {
            // null is turned into "" through this same method, so after any setTitle call the
            // title is non-null and the interface is sent "".
            setTitle("");
        }
        return this;
    }

    @NotNull
    @Override
    public MenuItem setTitle(int titleRes) {
        // 0 sets the title to "" instead of leaving the old one, unlike setTitleCondensed(null)
        // and setIcon(0), which keep the current value.
        if (titleRes != 0) {
            setTitle(parentMenuEx.getContext().getString(titleRes));
        } else {
            setTitle("");
        }
        return this;
    }

    @Override
    public CharSequence getTitle() {
        return title;
    }

    @NotNull
    @Override
    public MenuItem setTitleCondensed(@Nullable CharSequence title) {
        // null keeps the previous condensed title.
        if (title != null) {
            this.titleCondensed = title.toString();
        }
        return this;
    }

    @Override
    public CharSequence getTitleCondensed() {
        return titleCondensed;
    }

    @NotNull
    @Override
    public MenuItem setIcon(Drawable icon) {
        this.icon = icon;
        if (menuInterface != null) {
            menuInterface.setIcon(icon);
        }
        return this;
    }

    @NotNull
    @Override
    public MenuItem setIcon(int iconRes) {
        // 0 leaves the icon unchanged; to clear it, pass null to the Drawable overload.
        if (iconRes != 0) {
            setIcon(parentMenuEx.getContext().getResources().getDrawable(iconRes));
        }
        return this;
    }

    @Override
    public Drawable getIcon() {
        return icon;
    }

    @NotNull
    @Override
    public MenuItem setIntent(Intent intent) {
        return this;
    }

    @Nullable
    @Override
    public Intent getIntent() {
        return null;
    }

    @NotNull
    @Override
    public MenuItem setShortcut(char numericChar, char alphaChar) {
        return this;
    }

    @NotNull
    @Override
    public MenuItem setNumericShortcut(char numericChar) {
        return this;
    }

    @Override
    public char getNumericShortcut() {
        return 0;
    }

    @NotNull
    @Override
    public MenuItem setAlphabeticShortcut(char alphaChar) {
        return this;
    }

    @Override
    public char getAlphabeticShortcut() {
        return 0;
    }

    @NotNull
    @Override
    public MenuItem setCheckable(boolean checkable) {
        // Not forwarded to menuInterface, unlike setChecked, and it does not reset checked, so the
        // two flags are kept independently.
        this.checkable = checkable;
        return this;
    }

    @Override
    public boolean isCheckable() {
        return checkable;
    }

    @NotNull
    @Override
    public MenuItem setChecked(boolean checked) {
        this.checked = checked;
        if (menuInterface != null) {
            menuInterface.setChecked(checked);
        }
        return this;
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @NotNull
    @Override
    public MenuItem setVisible(boolean visible) {
        this.visible = visible;
        if (menuInterface != null) {
            menuInterface.setVisible(visible);
        }
        return this;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @NotNull
    @Override
    public MenuItem setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (menuInterface != null) {
            menuInterface.setEnabled(enabled);
        }
        return this;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean hasSubMenu() {
        // True only when the sub menu holds at least one item; an item made by addSubMenu answers
        // false until something is added to its sub menu.
        return subMenuEx.size() > 0;
    }

    @Nullable
    @Override
    public ExActionBarMenu getSubMenu() {
        return subMenuEx;
    }

    @NotNull
    @Override
    public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener) {
        this.onMenuItemClickListener = onMenuItemClickListener;
        return this;
    }

    @Nullable
    @Override
    public ContextMenu.ContextMenuInfo getMenuInfo() {
        return null;
    }

    @Override
    public void setShowAsAction(int actionEnum) {
    }

    @NotNull
    @Override
    public MenuItem setShowAsActionFlags(int actionEnum) {
        return null;
    }

    @NotNull
    @Override
    public MenuItem setActionView(View view) {
        return null;
    }

    @NotNull
    @Override
    public MenuItem setActionView(int resId) {
        return null;
    }

    @Nullable
    @Override
    public View getActionView() {
        return null;
    }

    @NotNull
    @Override
    public MenuItem setActionProvider(ActionProvider actionProvider) {
        return null;
    }

    @Nullable
    @Override
    public ActionProvider getActionProvider() {
        return null;
    }

    @Override
    public boolean expandActionView() {
        return false;
    }

    @Override
    public boolean collapseActionView() {
        return false;
    }

    @Override
    public boolean isActionViewExpanded() {
        return false;
    }

    @NotNull
    @Override
    public MenuItem setOnActionExpandListener(OnActionExpandListener actionExpandListener) {
        return null;
    }


    @Nullable
    public SubMenu createSubMenu() {
        // Replaces any sub menu already held, dropping its items; the new one takes the parent
        // menu's context and is not top level.
        subMenuEx = new ExActionBarMenu(parentMenuEx.getContext(), this);
        return subMenuEx;
    }

    public void registerInterface(MenuInterface menuInterface) {
        this.menuInterface = menuInterface;
    }

    public void hidePopup() {
        // Does nothing when no interface is registered.
        if (menuInterface != null) {
            menuInterface.hidePopup();
        }
    }

    public boolean hasActivePopUp() {
        // Reports false when no interface is registered.
        return menuInterface != null && menuInterface.isPopupShowing();
    }

    public View getButtonView() {
        return mButtonView;
    }

    public void setButtonView(View buttonView) {
        this.mButtonView = buttonView;
    }
}
