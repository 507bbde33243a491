/*
 * Lets the item update its shown title, icon, checked, visible and enabled states and query or
 * hide its popup.
 */
package tiny.lib.misc.ui;

import android.graphics.drawable.Drawable;

/** The view that shows an ExActionBarMenuItem. */
public interface MenuInterface {
    void setTitle(String title);

    void setIcon(Drawable icon);

    void setChecked(boolean checked);

    void setVisible(boolean visible);

    void setEnabled(boolean enabled);

    void hidePopup();

    boolean isPopupShowing();
}
