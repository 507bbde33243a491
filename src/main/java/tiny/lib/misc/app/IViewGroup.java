package tiny.lib.misc.app;

import android.view.View;

/** A view that holds child views outside the ViewGroup tree. */
public interface IViewGroup {
    Iterable<View> getChildren();
}
