/*
 * Declares what a list adapter offers to callers and to its IRenderer: a context and an inflater,
 * each also for a given root view, and the current search constraint. Items can be expanded,
 * disabled and selected, and these flags are set and read either by item or by position. It also
 * gives bulk selection, the renderer, a settable type, and the items as an ROList.
 */
package tiny.lib.misc.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import java.util.Collection;

import tiny.lib.misc.utils.ROList;

/** An adapter whose items can be selected, expanded and disabled, and whose views an IRenderer makes. */
public interface IExAdapter<T> {
    Context getContext();

    Context getContext(View root);

    LayoutInflater getLayoutInflater();

    LayoutInflater getLayoutInflater(View root);

    int getState(T item);

    CharSequence getSearchConstraint();

    void expandItem(T item, boolean expand);

    void expandItem(int position, boolean expand);

    void disableItem(T item, boolean disable);

    void disableItem(int position, boolean disable);

    void selectItem(T item, boolean select);

    void selectItem(int position, boolean select);

    void toggleItem(int position);

    boolean isSelected(int position);

    boolean isSelected(T item);

    boolean isExpanded(int position);

    boolean isExpanded(T item);

    boolean isDisabled(int position);

    boolean isDisabled(T item);

    Collection<T> getSelected();

    void selectAll();

    void clearSelection();

    int getSelectedCount();

    <S extends IRenderer<T>> S getRenderer();

    int getType();

    void setType(int type);

    ROList<T> getItems();
}
