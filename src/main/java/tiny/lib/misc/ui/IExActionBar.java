package tiny.lib.misc.ui;

/** An action bar view in a screen's layout. */
public interface IExActionBar {
    void setTitle(CharSequence title);

    void setBackButtonVisible(boolean visible);

    void setIconVisible(boolean visible);
}
