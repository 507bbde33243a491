/*
 * ListView that pauses an adapter's renderer while the user scrolls and redraws its rows once
 * scrolling stops. Constructors install the view itself as the base scroll listener, while
 * setOnScrollListener only stores the caller's listener. Every scroll event therefore passes
 * through this class first and is forwarded afterwards. setAdapter links the renderer's
 * invalidation requests to onNeedToInvalidate and onInvalidate, which answer with a code: 1 while
 * scrolling, 2 when the position is near the visible rows, 0 otherwise.
 */
package tiny.lib.misc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import tiny.lib.misc.app.ExArrayAdapter;
import tiny.lib.misc.app.renderers.Renderers;

public class ExListView extends ListView implements Renderers.OnInvalidateListener, AbsListView.OnScrollListener {

	private ListAdapter mAdapter;
	private OnScrollListener mScrollListener;
	private int mScrollState = OnScrollListener.SCROLL_STATE_IDLE;

	public ExListView(@NotNull Context context) {
		super(context);
		super.setOnScrollListener(this);
		setDrawingCacheEnabled(true);
	}

	public ExListView(@NotNull Context context, @NotNull AttributeSet attrs) {
		super(context, attrs);
		super.setOnScrollListener(this);
		setDrawingCacheEnabled(true);
	}

	public ExListView(@NotNull Context context, @Nullable AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		super.setOnScrollListener(this);
		setDrawingCacheEnabled(true);
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		// Kept for forwarding; calling super here would replace this view as the base listener and
		// stop scroll-state tracking.
		mScrollListener = l;
	}

	@Override
	public void setAdapter(@NotNull ListAdapter adapter) {
		mAdapter = adapter;
		super.setAdapter(adapter);
		// Only an ExArrayAdapter whose renderer is a GenericRenderer gets the listener; other
		// adapters leave rendering untouched.
		Renderers.GenericRenderer r = getRenderer();
		if (r != null) {
			r.setOnNeedInvalidateListener(this);
		}
	}

	public boolean isScrollingNow() {
		return AbsListView.OnScrollListener.SCROLL_STATE_IDLE != mScrollState;
	}

    public int onNeedToInvalidate(int position) {
        boolean doInval = false;
        boolean delayInval = false;
        if (mScrollState != OnScrollListener.SCROLL_STATE_IDLE) {
            // should not invalidate at all when scrolling state
            delayInval = true;
        } else {
            // Rows up to two beyond either end of the visible range count as near, e.g. with rows
            // 10 to 20 visible, positions 8 to 22 return 2.
            if (position >= getFirstVisiblePosition() - 2 && position <= getLastVisiblePosition() + 2) {
                doInval = true;
            }
        }
        return delayInval ? 1 : doInval ? 2 : 0;
    }

    public int onInvalidate(int position) {
        boolean doInval = false;
        boolean delayInval = false;
        if (mScrollState != OnScrollListener.SCROLL_STATE_IDLE) {
            // should not invalidate at all when scrolling state
            delayInval = true;
        } else {
            // INVALID_POSITION redraws all rows regardless of the visible range.
            if (ListView.INVALID_POSITION == position) {
                invalidateViews();
                doInval = true;
            } else if (position >= getFirstVisiblePosition() - 2 && position <= getLastVisiblePosition() + 2) {
                invalidateViews();
                doInval = true;
            }
        }
        return delayInval ? 1 : doInval ? 2 : 0;
    }

	@Override
	public void invalidateViews() {
		super.invalidateViews();
	}

	@Nullable
	protected Renderers.GenericRenderer getRenderer() {
		return (mAdapter == null || !(mAdapter instanceof ExArrayAdapter)) ? null :
			((ExArrayAdapter<?>)mAdapter).getRenderer() instanceof Renderers.GenericRenderer
		? ((Renderers.GenericRenderer)((ExArrayAdapter<?>)mAdapter).getRenderer()) : null;
	}

	@Override
	public void onScrollStateChanged(@NotNull AbsListView view, int scrollState) {
		Renderers.GenericRenderer renderer = getRenderer();
		// On reaching idle the rows are redrawn and the drawing cache rebuilt, so results held
		// back during scrolling appear.
		if (OnScrollListener.SCROLL_STATE_IDLE == scrollState && renderer != null) {
            invalidateViews();
            buildDrawingCache(true);
		}
		// The renderer is suspended on entering touch scroll or fling and resumed on any other new
		// state; a repeated state does nothing.
		if (mScrollState != scrollState) {
			if (OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState ||
					OnScrollListener.SCROLL_STATE_FLING == scrollState) {
				if (renderer != null) {
					renderer.suspend();
				}
			} else {
				if (renderer != null) {
					renderer.resume();
				}
			}
		}
		if (mScrollListener != null) {
			mScrollListener.onScrollStateChanged(view, scrollState);
		}
		// Stored after forwarding, so a client listener calling isScrollingNow still sees the
		// previous state.
		mScrollState = scrollState;
	}

	@Override
	public void onScroll(@NotNull AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (mScrollListener != null) {
			mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	@Override
	protected void layoutChildren() {
		// Exceptions from the base layout pass are caught and dropped instead of propagating.
		try {
			super.layoutChildren();
		} catch (Exception e) {}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		try {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} catch (Exception e) {}
	}


}
