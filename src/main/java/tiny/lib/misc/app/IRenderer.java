package tiny.lib.misc.app;

import android.view.View;
import android.view.ViewGroup;

/** Makes and fills the views of an IExAdapter's items. */
public interface IRenderer<T> {
    View inflateView(IExAdapter<T> adapter, T item, ViewGroup parent, int type);

    void fillView(IExAdapter<T> adapter, T item, int position, View view, int state, int type);

    int getItemViewType(IExAdapter<T> adapter, T item, int position);

    int getViewTypeCount(IExAdapter<T> adapter);
}
