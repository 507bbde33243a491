/*
 * Implements Android's Menu and SubMenu on top of a plain ArrayList of ExActionBarMenuItem
 * objects, so menu content can be built with the usual add and addSubMenu calls and then read back
 * by index or by iteration. Each add call creates an item that points back to this menu, sets its
 * title and appends it, so the list keeps insertion order whatever order value is passed. Group
 * operations scan the whole list and act on every item whose group id matches. When a menu serves
 * as a sub menu it holds the item that owns it; setIcon is forwarded to that item, while the
 * header title and header icon are only stored here. Shortcut and identifier calls report false,
 * and addIntentOptions throws.
 */
package tiny.lib.misc.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Deprecated
public class ExActionBarMenu implements Menu, SubMenu, Iterable<ExActionBarMenuItem> {
    /**
     * Items in insertion order and the only store of this menu's content; callers reach the same
     * list through iterator() and getItem(index).
     */
    private ArrayList<ExActionBarMenuItem> menuItemExes;
    private Context mContext;
    /**
     * Set only by the (Context, boolean) constructor; menus built through the item constructor,
     * which includes every sub menu made by an item, stay false.
     */
    private boolean isTopLevel;
    @Nullable
    private ExActionBarMenuItem thisItemEx;
    private Drawable headerIcon;
    private String headerTitle;


    public ExActionBarMenu(Context context, boolean isTopLevel) {
        // The null argument selects the item constructor, because null cannot be a boolean; the
        // top-level flag is set after the list has been created.
        this(context, null);
        this.isTopLevel = isTopLevel;
    }

    public ExActionBarMenu(Context context, @Nullable ExActionBarMenuItem mainItemEx) {
        this.thisItemEx = mainItemEx;
        this.mContext = context;
        this.menuItemExes = new ArrayList<>();
    }

    public boolean isToplevel() {
        return isTopLevel;
    }


    @NotNull
    @Override
    public MenuItem add(CharSequence title) {
        // The one-argument item constructor gives id, group and order 0, so items added this way
        // all share id 0 and findItem(0) returns only the first of them.
        ExActionBarMenuItem menuItemEx = new ExActionBarMenuItem(this);
        menuItemEx.setTitle(title);
        menuItemExes.add(menuItemEx);
        return menuItemEx;
    }

    @NotNull
    @Override
    public MenuItem add(int titleRes) {
        ExActionBarMenuItem menuItemEx = new ExActionBarMenuItem(this);
        menuItemEx.setTitle(titleRes);
        menuItemExes.add(menuItemEx);
        return menuItemEx;
    }

    @NotNull
    @Override
    public MenuItem add(int groupId, int itemId, int order, CharSequence title) {
        // order is stored on the item but not used for placement; the item is still appended at
        // the end of the list.
        ExActionBarMenuItem menuItemEx = new ExActionBarMenuItem(this, itemId, groupId, order);
        menuItemEx.setTitle(title);
        menuItemExes.add(menuItemEx);
        return menuItemEx;
    }

    @NotNull
    @Override
    public MenuItem add(int groupId, int itemId, int order, int titleRes) {
        ExActionBarMenuItem menuItemEx = new ExActionBarMenuItem(this, itemId, groupId, order);
        menuItemEx.setTitle(titleRes);
        menuItemExes.add(menuItemEx);
        return menuItemEx;
    }

    @Nullable
    @Override
    public SubMenu addSubMenu(CharSequence title) {
        // The child menu is created first so it can be handed to the item constructor, which then
        // skips making its own empty sub menu.
        ExActionBarMenu exActionBarMenu = new ExActionBarMenu(getContext(), false);

        ExActionBarMenuItem menuItemEx = new ExActionBarMenuItem(this, exActionBarMenu );
        // Back link from the child menu to its item; without it the child's setIcon calls have no
        // item to reach.
        exActionBarMenu.setItem(menuItemEx);
        menuItemEx.setTitle(title);
        menuItemExes.add(menuItemEx);
        // Returns the same object as exActionBarMenu, since the item was built around it.
        return menuItemEx.getSubMenu();
    }

    private void setItem(ExActionBarMenuItem menuItemEx) {
        this.thisItemEx = menuItemEx;
    }

    @Nullable
    @Override
    public SubMenu addSubMenu(int titleRes) {
        ExActionBarMenuItem menuItemEx = new ExActionBarMenuItem(this);
        menuItemEx.setTitle(titleRes);
        menuItemExes.add(menuItemEx);
        // The item constructor has already made an empty sub menu; createSubMenu replaces it with
        // a new one bound to this item and returns that.
        return menuItemEx.createSubMenu();
    }

    @Nullable
    @Override
    public SubMenu addSubMenu(int groupId, int itemId, int order, CharSequence title) {
        ExActionBarMenuItem menuItemEx = new ExActionBarMenuItem(this, itemId, groupId, order);
        menuItemEx.setTitle(title);
        menuItemExes.add(menuItemEx);
        return menuItemEx.createSubMenu();
    }

    @Nullable
    @Override
    public SubMenu addSubMenu(int groupId, int itemId, int order, int titleRes) {
        ExActionBarMenuItem menuItemEx = new ExActionBarMenuItem(this, itemId, groupId, order);
        menuItemEx.setTitle(titleRes);
        menuItemExes.add(menuItemEx);
        return menuItemEx.createSubMenu();
    }

    @Override
    public int addIntentOptions(int groupId, int itemId, int order, ComponentName caller, Intent[] specifics, Intent intent, int flags, MenuItem[] outSpecificItems) {
        throw new RuntimeException("addIntentOptions not implemented!");
    }

    @Override
    public void removeItem(int itemId) {
        // Only the first item with a matching id is removed; later items sharing that id stay.
        // With no match fItem stays null and remove finds nothing to take out, since the list only
        // ever receives items created here.
        ExActionBarMenuItem fItem = null;
        for (ExActionBarMenuItem menuItemEx : menuItemExes) {
            if (menuItemEx.getItemId() == itemId) {
                fItem = menuItemEx;
                break;
            }
        }
        menuItemExes.remove(fItem);
    }

    public void removeItem(ExActionBarMenuItem item) {
        menuItemExes.remove(item);
    }

    @Override
    public void removeGroup(int groupId) {
        // Matches are collected first and removed in a second pass, because removing from
        // menuItemExes inside the for-each loop would throw ConcurrentModificationException.
        ArrayList<ExActionBarMenuItem> itemsToRemove = new ArrayList<>();
        for (ExActionBarMenuItem menuItemEx : menuItemExes) {
            if (menuItemEx.getGroupId() == groupId) {
                itemsToRemove.add(menuItemEx);
            }
        }
        for (ExActionBarMenuItem menuItem : itemsToRemove) {
            menuItemExes.remove(menuItem);
        }
    }

    @Override
    public void clear() {
        // Removing from the last index down means no element has to shift; with three items the
        // indexes removed are 2, 1, then 0.
        for (int i = menuItemExes.size() -1; i >= 0; i--) {
            menuItemExes.remove(i);
        }
    }

    @Override
    public void setGroupCheckable(int groupId, boolean checkable, boolean exclusive) {
        for (ExActionBarMenuItem menuItemEx : menuItemExes) {
            if (menuItemEx.getGroupId() == groupId) {
                // Only the checkable flag is applied; each item's current checked state is left as
                // it was.
                menuItemEx.setCheckable(checkable);
            }
        }
    }

    @Override
    public void setGroupVisible(int groupId, boolean visible) {
        for (ExActionBarMenuItem menuItemEx : menuItemExes) {
            if (menuItemEx.getGroupId() == groupId) {
                menuItemEx.setVisible(visible);
            }
        }
    }

    @Override
    public void setGroupEnabled(int groupId, boolean enabled) {
        for (ExActionBarMenuItem menuItemEx : menuItemExes) {
            if (menuItemEx.getGroupId() == groupId) {
                menuItemEx.setEnabled(enabled);
            }
        }
    }

    @Override
    public boolean hasVisibleItems() {
        // Stops at the first visible item; an empty menu, or one whose items are all hidden, gives
        // false.
        boolean r = false;
        for (ExActionBarMenuItem menuItemEx : menuItemExes) {
            if (menuItemEx.isVisible()) {
                r = true;
                break;
            }
        }
        return r;
    }

    @Nullable
    @Override
    public MenuItem findItem(int itemId) {
        // Returns the first match in list order, or null when none matches; items inside sub menus
        // are not searched.
        ExActionBarMenuItem fItem = null;

        for (ExActionBarMenuItem exActionBarMenuItem : menuItemExes) {
            if (exActionBarMenuItem.getItemId() == itemId) {
                fItem = exActionBarMenuItem;
                break;
            }
        }
        return fItem;
    }

    @Override
    public int size() {
        return menuItemExes.size();
    }

    @Override
    public void close() {

    }

    @Override
    public boolean performShortcut(int keyCode, KeyEvent event, int flags) {
        return false;
    }

    @Override
    public boolean isShortcutKey(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean performIdentifierAction(int id, int flags) {
        return false;
    }

    @Override
    public void setQwertyMode(boolean isQwerty) {

    }

    @NotNull
    @Override
    public SubMenu setHeaderTitle(int titleRes) {
        // 0 leaves the existing header title; any other id is resolved through this menu's
        // context.
        if (titleRes != 0) {
            headerTitle = getContext().getString(titleRes);
        }
        return this;
    }

    @NotNull
    @Override
    public SubMenu setHeaderTitle(@Nullable CharSequence title) {
        // null leaves the current header title in place rather than clearing it.
        if (title != null) {
            headerTitle = title.toString();
        }
        return this;
    }

    @NotNull
    @Override
    public SubMenu setHeaderIcon(int iconRes) {
        if (iconRes != 0) {
            headerIcon = getContext().getResources().getDrawable(iconRes);
        }
        return this;
    }

    @NotNull
    @Override
    public SubMenu setHeaderIcon(Drawable icon) {
        // Unlike the resource-id overload, null is stored here and clears the header icon.
        headerIcon = icon;
        return this;
    }

    @NotNull
    @Override
    public SubMenu setHeaderView(View view) {
        return this;
    }

    @Override
    public void clearHeader() {

    }

    @NotNull
    @Override
    public SubMenu setIcon(int iconRes) {
        if (iconRes != 0) {
            // 0 is ignored; other ids go to the owning item, so the icon changes on that item
            // rather than on this menu's header.
            thisItemEx.setIcon(iconRes);
        }
        return this;
    }

    @NotNull
    @Override
    public SubMenu setIcon(Drawable icon) {
        this.thisItemEx.setIcon(icon);
        return this;
    }

    @Nullable
    @Override
    public ExActionBarMenuItem getItem() {
        return thisItemEx;
    }

    public Context getContext() {
        return mContext;
    }

    @NotNull
    @Override
    public Iterator<ExActionBarMenuItem> iterator() {
        // Live iterator over the backing list; adding or removing through this menu while
        // iterating makes the next iterator call throw ConcurrentModificationException.
        return menuItemExes.iterator();
    }

    @NotNull
    @Override
    public ExActionBarMenuItem getItem(int index) {
        // index must lie in [0, size()); any other value makes ArrayList throw
        // IndexOutOfBoundsException.
        return menuItemExes.get(index);
    }
}
