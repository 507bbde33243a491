/*
 * A horizontally scrolling adapter view that keeps only on-screen items as children and recycles
 * those that scroll off through a scrap queue passed back to the adapter's getView. Touches go
 * through a GestureDetector into the inner helper, which either moves the target scroll position
 * mNextX on a drag or starts a fling on the scroller, and then posts a refill message. refillList
 * also runs from onLayout. It clamps mNextX to the learned bounds, removes and adds children at
 * both ends, and lays them out from mDisplayOffset. Selection is one index, or per-position flags
 * in multi-select mode. dispatchDraw adds edge glows and fading shades.
 */
package com.pelmetix.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.pelmetix.lib.utils.AndVer;
import com.pelmetix.lib.utils.StyledUtils;
import com.pelmetix.lib.widget.EdgeEffectCompat;
import com.pelmetix.lib.widget.ScrollerCompat;

import java.util.LinkedList;
import java.util.Queue;

public class HorizontalListView extends AdapterView<ListAdapter> {

	protected ListAdapter mAdapter;
	/**
	 * Adapter position just left of the first child; -1 means the first child is item 0. Children
	 * cover positions mLeftViewIndex+1 through mRightViewIndex-1.
	 */
	private int mLeftViewIndex = -1;
	/**
	 * Adapter position just right of the last child; it equals the item count once the last item
	 * has been added.
	 */
	private int mRightViewIndex = 0;
	/**
	 * Left pixel coordinate of the first child; negative while that child is partly scrolled past
	 * the left edge.
	 */
	private int mDisplayOffset = 0;
	/**
	 * mCurrentX is the scroll position last laid out and mNextX the requested one; refillList
	 * shifts children by their difference, then copies mNextX into mCurrentX.
	 */
	protected int mCurrentX;
	protected int mNextX;
	/**
	 * Scroll bounds stay unbounded until the last or first item is added, at which point the fill
	 * methods record where that item meets the view edge.
	 */
	private int mMaxX = Integer.MAX_VALUE;
	private int mMinX = Integer.MIN_VALUE;
	private int mAdapterItemsCount;
	/**
	 * Views removed from the layout; obtainView offers the oldest back to the adapter as its
	 * convertView.
	 */
	private final Queue<View> mRemovedViewQueue = new LinkedList<View>();
	private OnItemSelectedListener mOnItemSelected;
	private OnItemClickListener mOnItemClicked;
	private OnItemLongClickListener mOnItemLongClicked;
	private boolean mDataChanged = false;
	/**
	 * Position to bring into view after the next refillList has laid out children; -1 when none is
	 * pending.
	 */
	private int mEnsureItemVisibleIndex = -1;
	protected final ScrollerCompat mScroller;
	protected final EdgeEffectCompat mEdgeEffectLeft;
	protected final EdgeEffectCompat mEdgeEffectRight;
	private AbsListView.OnScrollListener mScrollListener;
	private boolean mDrawEdgeShades = true;
	private int mSelectedItemIndex;
	/**
	 * Per-position flags used in multi-select mode; a toggled-off position keeps an entry holding
	 * false.
	 */
	private final SparseBooleanArray mSelectedItems;
	private boolean mMultiSelect;
	/**
	 * Refills are sent through this handler so they run after the current touch or layout call
	 * returns.
	 */
	private static final int MSG_REFILL = 1;
	private final Handler eventHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			boolean result = true;
			// Returning false for other message types leaves them to the handler's default
			// handling.
			if (msg.what == MSG_REFILL)
				refillList();
			else
				result = false;
			return result;
		}
	});

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
		setFocusable(true);
		mScroller = new ScrollerCompat(context);
		mEdgeEffectLeft = new EdgeEffectCompat(context);
		mEdgeEffectRight = new EdgeEffectCompat(context);
		mGesture = new GestureDetector(context, mOnGesture);
		// Long press follows the view's long-clickable flag; setLongClickable keeps the detector
		// in step.
		mGesture.setIsLongpressEnabled(isLongClickable());
		mSelectedItems = new SparseBooleanArray();
		initView();
	}

	public void setOnScrollListener(AbsListView.OnScrollListener listener) {
		mScrollListener = listener;
	}
	
	public void setDrawEdgeShades(boolean drawEdgeShades) {
		mDrawEdgeShades = drawEdgeShades;
		invalidate();
	}

	protected void scrollStateChanged(int scrollState) {
		// The listener receives null for its AbsListView argument, as this class is not one.
		AbsListView.OnScrollListener listener = mScrollListener;
		if (listener != null)
			listener.onScrollStateChanged(null, scrollState);
	}

	/**
	 * Returns scroll state to "nothing shown, no bounds" without touching children or selection;
	 * reset and setSelectionLeft handle those.
	 */
	private synchronized void initView() {
		mLeftViewIndex = -1;
		mRightViewIndex = 0;
		mDisplayOffset = 0;
		mCurrentX = 0;
		mNextX = 0;
		mMaxX = Integer.MAX_VALUE;
		mMinX = Integer.MIN_VALUE;
	}

	/**
	 * Switching modes keeps both the current index and any existing flags.
	 */
	public void setMultiSelect(boolean multiSelect) {
		if (mMultiSelect != multiSelect) {
			mMultiSelect = multiSelect;
		}
	}

	@SuppressLint("NewApi")
	public void setEnabled(boolean enabled) {
		if (isEnabled() != enabled) {
			// Below API 11 only the enabled flag changes; from API 11 on, a disabled list is drawn
			// at half alpha.
			if (AndVer.api11) {
				setAlpha(enabled ? 1f : 0.5f); 
			}
		}
		super.setEnabled(enabled);
	}

	public boolean onTouchEvent(MotionEvent ev) {
		boolean isHandled = false;
		// A disabled list consumes no touches, so they pass to the parent.
		if (!isEnabled())
			isHandled = false;
		else
			isHandled = mOnGesture.handleTouchEvent(ev);
		return isHandled;
	}

	private void attemptClaimDrag() {
		// Stops the parent from intercepting the rest of the gesture once this list scrolls or
		// flings.
		ViewParent myParent = getParent();
		if (myParent != null)
			myParent.requestDisallowInterceptTouchEvent(true);
	}

	public void setOnItemSelectedListener(
			AdapterView.OnItemSelectedListener listener) {
		mOnItemSelected = listener;
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		mOnItemClicked = listener;
	}

	public void setOnItemLongClickListener(
			AdapterView.OnItemLongClickListener listener) {
		mOnItemLongClicked = listener;
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public View getSelectedView() {
		// Null when the selected item is not currently on screen.
		return getItemView(mSelectedItemIndex);
	}

	/**
	 * Returns view of item only if it's added to layout
	 */
	private View getItemView(int position) {
		View result = null;
		// The child index is the position minus the first shown position: with mLeftViewIndex 4
		// and mRightViewIndex 9, position 7 maps to child 2, while positions 4 and 9 give null.
		if (position >= 0 && position < mAdapterItemsCount && position >= mLeftViewIndex + 1 && position <= mRightViewIndex)
			result = getChildAt(position - (mLeftViewIndex + 1));
		return result;
	}
	
	@Override
	public void setAdapter(ListAdapter adapter) {
		// Swapping adapters moves the observer and drops children, scrap views and selection;
		// setting the same adapter again does nothing.
		if (adapter != mAdapter) {
			if (mAdapter != null)
				mAdapter.unregisterDataSetObserver(mDataObserver);
			mAdapter = adapter;
			if (mAdapter != null)
				mAdapter.registerDataSetObserver(mDataObserver);
			mAdapterItemsCount = mAdapter == null ? 0 : mAdapter.getCount();
			reset();
		}
	}

	/**
	 * onChanged keeps the current layout and rebinds it in place, while onInvalidated rebuilds
	 * from scratch.
	 */
	private final DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			synchronized (HorizontalListView.this) {
				// Takes the new count and marks the data as changed; the children are rebound
				// during the next refillList.
				mAdapterItemsCount = mAdapter.getCount();
				mDataChanged = true;
			}
			invalidate();
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			mAdapterItemsCount = mAdapter.getCount();
			// Only the single selection index survives the rebuild; multi-select flags are cleared
			// by reset.
			int oldSelIndex = mSelectedItemIndex;
			reset();
			mSelectedItemIndex = oldSelIndex;
			invalidate();
			requestLayout();
		}

	};

	/**
	 * After this, the next layout has no children and starts again through fillListInitial from
	 * position 0.
	 */
	private void reset() {
		initView();
		mSelectedItemIndex = -1;
		mSelectedItems.clear();
		mRemovedViewQueue.clear();
		removeAllViewsInLayout();
		requestLayout();
	}
	
	public int getDisplayOffset() {
		return mDisplayOffset;
	}
	
	public int getLeftIndex() {
		return mLeftViewIndex;
	}
	
	@Override
	public void setLongClickable(boolean longClickable) {
		mGesture.setIsLongpressEnabled(longClickable);
		super.setLongClickable(longClickable);
	}
	
	/**
	 * Makes leftIndex the first item of a fresh layout, shifted by offset pixels; an index of 12
	 * with 10 items is clamped to 9. Removed children are not kept as scrap views.
	 */
	public void setSelectionLeft(int leftIndex, int offset) {
		if (leftIndex < 0)
			leftIndex = 0;
		if (leftIndex >= mAdapterItemsCount)
			leftIndex = mAdapterItemsCount - 1;
		initView();
		mLeftViewIndex = leftIndex - 1;
		mRightViewIndex = mLeftViewIndex + 1;
		mDisplayOffset = offset;
		removeAllViewsInLayout();
		requestLayout();
	}

	private void setSelectionInt(int index, boolean notifyCallbacks, final boolean toggleSelection) {
		// An index past the end becomes -1, meaning no selection.
		if (index >= mAdapterItemsCount)
			index = -1;
		boolean indexChanged = mSelectedItemIndex != index;
		boolean setSelection = true;
		// In multi-select mode the index's flag is set, or flipped when toggling, and this always
		// counts as a change so the child and listeners are updated.
		if (mMultiSelect) {
			if (toggleSelection) {
				setSelection = !mSelectedItems.get(index);
			}
			mSelectedItems.put(index, setSelection);
			indexChanged = true;
		}
		View subjChild = null;
		if (indexChanged) {
			// In single mode the old child is deselected before the index moves.
			if (!mMultiSelect) {
				subjChild = getSelectedView();
				if (subjChild != null)
					subjChild.setSelected(false);
			}
			mSelectedItemIndex = index;
			subjChild = getSelectedView();
			if (subjChild != null)
				subjChild.setSelected(setSelection);
		}
		// Callbacks are posted to run after the current event; the values are captured now so
		// later changes don't alter what listeners receive. The click listener fires for any valid
		// selection, even an unchanged one; the selected listener fires only on a change.
		if (notifyCallbacks) {
			final View subjChild_ = subjChild;
			final int selectedIndex = mSelectedItemIndex;
			final long itemId = mSelectedItemIndex >= 0 ? mAdapter.getItemId(mSelectedItemIndex) : 0L;
			final OnItemClickListener clickListener = mOnItemClicked;
			if (clickListener != null && mSelectedItemIndex >= 0) {
				post(new Runnable() {
					@Override
					public void run() {
						clickListener.onItemClick(HorizontalListView.this, subjChild_, selectedIndex, itemId);
					}
				});
			}
			final OnItemSelectedListener selectedListener = mOnItemSelected;
			if (indexChanged && selectedListener != null) {
				post(new Runnable() {
					@Override
					public void run() {
						if (selectedIndex >= 0)
							selectedListener.onItemSelected(HorizontalListView.this, subjChild_, selectedIndex,
								itemId);
						else
							selectedListener.onNothingSelected(HorizontalListView.this);
					}
				});
			}
		}
	}

	public void ensureVisible(int position) {
		if (position < 0 || position >= mAdapterItemsCount)
			return;
		mScroller.forceFinished(true);
		View v = getItemView(position);
		// An off-screen item starts a fresh layout at that item and stays pending, so refillList
		// calls this again once the item exists as a child.
		if (v == null) {
			mEnsureItemVisibleIndex = position;
			setSelectionLeft(position, 0);
		} else {
			// A clipped item is scrolled by the clipped amount: a left edge at -30 gives dx -30,
			// and refillList then shifts children right by 30.
			int dx = 0;
			if (v.getLeft() < 0)
				dx = v.getLeft();
			else if (v.getRight() > getWidth())
				dx = v.getRight() - getWidth();
			if (dx != 0) {
				mNextX = mCurrentX + dx;
				postRefill();
			}
		}
	}

	@Override
	public void setSelection(int position) {
		// No listener callbacks here, unlike taps.
		setSelectionInt(position, false, false);
		if (mSelectedItemIndex >= 0) {
			mEnsureItemVisibleIndex = mSelectedItemIndex;
			ensureVisible(mSelectedItemIndex);
		}
	}
	
	public int[] getSelectedIndexes() {
		// Two passes count the true flags, then copy their keys; the keys come out ascending
		// because SparseBooleanArray keeps them sorted.
		int cnt = 0, size = mSelectedItems.size();
		for (int i = 0; i < size; i++) {
			if (mSelectedItems.valueAt(i))
				cnt++;
		}
		int[] ret = new int[cnt];
		for (int i = 0, ii = 0; i < size; i++) {
			if (mSelectedItems.valueAt(i))
				ret[ii++] = mSelectedItems.keyAt(i);
		}
		return ret;
	}
	
	public void setSelectedIndexes(int[] ids) {
		mSelectedItems.clear();
		// After the flags are replaced, the lowest position is selected and scrolled into view; an
		// empty array leaves the selection index as it was.
		int minIndex = Integer.MAX_VALUE;
		for (int pos : ids) {
			if (minIndex > pos)
				minIndex = pos;
			mSelectedItems.put(pos, true);
		}
		if (minIndex < Integer.MAX_VALUE)
			setSelection(minIndex);
	}
	
	public boolean isItemSelected(int position) {
		boolean result;
		if (mMultiSelect)
			result = mSelectedItems.get(position);
		else
			result = position == mSelectedItemIndex;
		return result;
	}
	
	public void setItemSelected(int position, boolean selected) {
		if (!mMultiSelect) {
			// In single mode, deselecting clears the selection, whatever position is passed.
			setSelection(!selected ? -1 : position);
		} else {
			mSelectedItems.put(position, selected);
			View v = getItemView(position);
			if (v != null)
				v.setSelected(selected);
		}
	}
	
	@Override
	public int getSelectedItemPosition() {
		return mSelectedItemIndex;
	}

	@Override
	public Object getSelectedItem() {
		return mSelectedItemIndex < 0 || mSelectedItemIndex >= mAdapterItemsCount || mAdapter == null ? null
			: mAdapter.getItem(mSelectedItemIndex);
	}

	/**
	 * Shade width in pixels; the gradient is rebuilt only when the requested width changes.
	 */
	private final int glowWidth = StyledUtils.fromDp(67);
	private int glowShaderWidth = 0;
	private Shader glowShader;
	private final Paint glowPaint = new Paint();

	private Shader getGlowGradient(final int w) {
		if (glowShader == null || glowShaderWidth != w) {
			final int baseColor = 0xb4000000;
			// Runs from translucent black at x=0 to transparent at w.
			glowShader = new LinearGradient(0, 0, w, 0, baseColor, 0, Shader.TileMode.CLAMP);
			glowShaderWidth = w;
		}
		return glowShader;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		final int w = glowWidth;
		final int mw = getWidth();
		final int mh = getHeight();
		boolean redraw = false;
		// Edge glows are drawn before the children, rotated to run along the vertical edges; while
		// either still animates, another frame is requested.
		if (!mEdgeEffectLeft.isFinished()) {
			canvas.save();
			canvas.translate(0, mh * 3 / 4);
			canvas.rotate(-90);
			if (mEdgeEffectLeft.draw(canvas))
				redraw = true;
			canvas.restore();
		}
		if (!mEdgeEffectRight.isFinished()) {
			canvas.save();
			canvas.translate(mw, mh/4);
			canvas.rotate(90);
			if (mEdgeEffectRight.draw(canvas))
				redraw = true;
			canvas.restore();
		}
		if (redraw)
			postInvalidate();
		super.dispatchDraw(canvas);
		// Each shade is full strength while items exist beyond that edge; otherwise it scales with
		// how far the end child extends past the edge. For example, with w=200 and the last child
		// ending 100 px past the right edge, the alpha is 100*255/200 = 127.
		int leftDist = mLeftViewIndex >= 0 ? w : -mDisplayOffset;
		int rightDist = mRightViewIndex < mAdapterItemsCount ? w : 0;
		if (rightDist < w && getChildCount() > 0) {
			View v = getChildAt(getChildCount() - 1);
			rightDist = v.getRight()-mw;
		}
		if (mDrawEdgeShades) {
			Paint p = glowPaint;
			p.setStyle(Paint.Style.FILL);
			p.setShader(getGlowGradient(w));
			if (leftDist > 1) { // left
				p.setAlpha((int)((float)(Math.min(w, leftDist) * 255) / w));
				canvas.drawRect(0, 0, w, mh, p);
			}
			if (rightDist > 1) {
				p.setAlpha((int)((float)(Math.min(w, rightDist) * 255) / w));
				canvas.save();
				// Mirroring the canvas lets the same left-to-right gradient fade leftwards from
				// the right edge.
				canvas.translate(mw, 0);
				canvas.scale(-1, 1);
				canvas.drawRect(0, 0, w, mh, p);
				canvas.restore();
			}
		}
	}

	private void measureChild(View child) {
		// Children take the width they want, up to the list's width, and exactly the list's
		// height.
		int childWidth = MeasureSpec.makeMeasureSpec(getWidth(),
				MeasureSpec.AT_MOST);
		int childHeight = MeasureSpec.makeMeasureSpec(getHeight(),
				MeasureSpec.EXACTLY);
		child.measure(childWidth, childHeight);
	}

	/**
	 * viewPos -1 appends and 0 prepends; a child with no params gets wrap-content width and
	 * match-parent height.
	 */
	private void addAndMeasureChild(View child, int viewPos) {
		LayoutParams params = child.getLayoutParams();
		if (params == null)
			params = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.MATCH_PARENT);
		addViewInLayout(child, viewPos, params, true);
		measureChild(child);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int mh = heightSize;
		int childCount = mAdapterItemsCount;
		// When height isn't exact, the list takes the first item's height. If no child exists, one
		// is obtained from the adapter only for measuring; it is not added and uses up a scrap
		// view.
		if (childCount > 0 && heightMode != MeasureSpec.EXACTLY) {
			View v = getChildAt(0);
			if (v == null)
				v = obtainView(0);
			v.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec
				.makeMeasureSpec(heightSize, heightMode));
			mh = v.getMeasuredHeight();
		}
		setMeasuredDimension(widthSize, mh);
	}

	private View obtainView(int position) {
		View cachedView = mRemovedViewQueue.poll();
		if (mAdapter == null)
			throw new RuntimeException("HLV.obtainView adapter assert");
		View v = mAdapter.getView(position, cachedView, this);
		// The selected state is applied on every fetch because a recycled view may carry another
		// item's state.
		v.setSelected(mMultiSelect ? mSelectedItems.get(position) : position == mSelectedItemIndex);
		return v;
	}

	private void addScrapView(View v) {
		mRemovedViewQueue.offer(v);
	}

	void refillList() {
		if (mAdapter == null)
			return;
		// Inverted bounds are dropped so the fill methods can learn them again.
		if (mMinX > mMaxX) {
			mMaxX = Integer.MAX_VALUE;
			mMinX = Integer.MIN_VALUE;
		}
		if (mDataChanged) {
			rebindItems();
			mDataChanged = false;
		}
		int dx;
		int mNextX = this.mNextX;
		// A running fling or scroll animation overrides the requested position with its current
		// value.
		if (mScroller.computeScrollOffset())
			this.mNextX = mScroller.getCurrX();
		// On reaching a bound during a fling, the fling's velocity is fed to the edge glow once
		// and the scroller stops.
		if (this.mNextX < mMinX) {
			if (mScroller.isFlingAnim() && !mEdgeEffectLeft.isAbsorbAnim())
				mEdgeEffectLeft.onAbsorb((int)mScroller.getCurrVelocity());
			this.mNextX = mMinX;
			mScroller.forceFinished(true);
		}
		if (this.mNextX > mMaxX) {
			if (mScroller.isFlingAnim() && !mEdgeEffectRight.isAbsorbAnim())
				mEdgeEffectRight.onAbsorb((int)mScroller.getCurrVelocity());
			this.mNextX = mMaxX;
			mScroller.forceFinished(true);
		}
		// A positive dx moves children right: with mCurrentX 100 and mNextX 140, dx is -40 and the
		// children shift 40 px left.
		dx = mCurrentX - this.mNextX;
		boolean changedAny = false;
		// Removal runs before filling, so filling continues from the surviving children's edges.
		changedAny = removeNonVisibleItems(dx) || changedAny;
		changedAny = fillList(dx) || changedAny;
		mDisplayOffset += dx;
		positionItems(mDisplayOffset);
		mCurrentX = this.mNextX;
		if (mEnsureItemVisibleIndex >= 0) {
			int index = mEnsureItemVisibleIndex;
			mEnsureItemVisibleIndex = -1;
			ensureVisible(index);
		}
		if (!changedAny)
			invalidate();
		// Each pass posts the next while the scroller runs, so an animation advances one refill
		// per message; idle is reported once it ends and no finger drag is active.
		if (!mScroller.isFinished()) {
			postRefill();
		} else if (!mOnGesture.isDragging) {
			scrollStateChanged(AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		}
	}

	private void postRefill() {
		eventHandler.sendEmptyMessage(MSG_REFILL);

	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Because the glows are drawn rotated, their width is half the view's height and their
		// height an eighth of its width.
		int ew = (bottom - top) / 2;
		int eh = (right - left) / 8;
		mEdgeEffectLeft.setSize(ew, eh);
		mEdgeEffectRight.setSize(ew, eh);
		refillList();
	}

	/**
	 * Keeps the first child's left edge, trims children past the new count, has the adapter rebind
	 * each remaining child in place, and lays them out again. For example, with mLeftViewIndex 4,
	 * five children and a new count of 7, the children for positions 9, 8 and 7 go to scrap and
	 * positions 5 and 6 stay.
	 */
	private void rebindItems() {
		int count = getChildCount();
		int dx = 0;
		if (count > 0)
			dx = getChildAt(0).getLeft();
		// Children whose positions are past the end of the data are dropped.
		while (count > 0 && mLeftViewIndex + count >= mAdapterItemsCount) {
			View v = getChildAt(--count);
			addScrapView(v);
			removeViewInLayout(v);
			if (count == 0)
				initView();
		}
		if (count > 0)
			mRightViewIndex = mLeftViewIndex + 1 + count;
		for (int i = 0, index =  mLeftViewIndex + 1; i < count; i++, index++) {
			View v = getChildAt(i);
			View newV = mAdapter == null ? null : mAdapter.getView(index, v, this);
			// When the adapter returns a different view, it replaces the old child at the same
			// index.
			if (newV != v) { // adapter changed item
				removeViewInLayout(v);
				if (newV != null)
					addAndMeasureChild(newV, i);
			} else
				measureChild(v);
		}
		positionItems(dx);
		// The right bound is known only while the last item is laid out.
		mMaxX = Integer.MAX_VALUE;
		int last = getChildCount() - 1;
		if (last >= 0 && mRightViewIndex >= mAdapterItemsCount)
			mMaxX = mCurrentX + getChildAt(last).getRight() - getWidth();
	}

	/**
	 * Fills to the right from the last child's right edge, then to the left from the first child's
	 * left edge.
	 */
	private boolean fillList(final int dx) {
		boolean changedAny = false;
		int edge = 0;
		int childCount = getChildCount();
		if (childCount == 0) {
			changedAny = fillListInitial(dx);
		} else {
			View child = getChildAt(childCount - 1);
			if (child != null)
				edge = child.getRight();
			if (fillListRight(edge, dx))
				changedAny = true;
			edge = 0;
			child = getChildAt(0);
			if (child != null)
				edge = child.getLeft();
			if (fillListLeft(edge, dx))
				changedAny = true;
		}
		return changedAny;
	}

	/**
	 * Builds a layout from an empty list: it appends from mRightViewIndex starting at
	 * mDisplayOffset until the width is covered, then prepends while space remains.
	 */
	private boolean fillListInitial(final int dx) {
		int count = mAdapterItemsCount;
		boolean changedAny = false;
		if (count >= 1) {
			int width = 0;
			int maxWidth = getWidth();
			while (mRightViewIndex < count && mDisplayOffset + width + dx < maxWidth) {
				View child = obtainView(mRightViewIndex);
				addAndMeasureChild(child, -1);
				width += child.getMeasuredWidth();
				mRightViewIndex++;
				changedAny = true;
			}
			// When at least two unshown items remain on the right and items exist on the left, the
			// last appended child goes back to scrap before the left fill.
			if (mRightViewIndex < count - 1 && mLeftViewIndex >= 0) {
				View child = getChildAt(getChildCount() - 1);
				if (child != null) {
					width -= child.getMeasuredWidth();
					addScrapView(child);
					removeViewInLayout(child);
					mRightViewIndex--;
					changedAny = true;
				}
			}
			while (width + dx < maxWidth && mLeftViewIndex >= 0) {
				View child = obtainView(mLeftViewIndex);
				addAndMeasureChild(child, 0);
				width += child.getMeasuredWidth();
				mLeftViewIndex--;
				changedAny = true;
			}
			// When the end of the data was reached, the strip is shifted so its right edge meets
			// the view's right edge, but never right of 0. For example, a width of 480 with 600 px
			// of items gives an offset of -120. Otherwise the offset set by setSelectionLeft is kept.
			if (mRightViewIndex >= count) {
				mDisplayOffset = maxWidth - (width + dx);
				if (mDisplayOffset > 0)
					mDisplayOffset = 0;
			}
			// Scroll coordinates restart at the display offset, so later shifts are measured from
			// here.
			mCurrentX = mDisplayOffset;
			mNextX = mCurrentX;
			boolean leftEdge = mLeftViewIndex == -1;
			boolean rightEdge = mRightViewIndex == count;
			if (leftEdge) {
				mMinX = mCurrentX;
				mMinX += mDisplayOffset;
			}
			if (rightEdge)
				mMaxX = mCurrentX;
		}
		return changedAny;
	}

	/**
	 * Appends until the right edge, after the pending shift, reaches the width. Adding the last
	 * item sets mMaxX to the scroll position where its right edge meets the view's: with mCurrentX
	 * 0, edge 900 and width 480, mMaxX is 420.
	 */
	private boolean fillListRight(int rightEdge, final int dx) {
		int count = mAdapterItemsCount;
		boolean changedAny = false;
		while (mRightViewIndex < count && rightEdge + dx < getWidth()) {
			View child = obtainView(mRightViewIndex);
			addAndMeasureChild(child, -1);
			rightEdge += child.getMeasuredWidth();
			if (mRightViewIndex == count - 1)
				mMaxX = mCurrentX + rightEdge - getWidth();
			mRightViewIndex++;
			changedAny = true;
		}
		return changedAny;
	}

	/**
	 * Prepends while a gap remains at the left, moving mDisplayOffset left by each width. Adding
	 * item 0 sets mMinX where its left edge meets 0: with mCurrentX 500 and edge -60, mMinX is
	 * 440, and scrolling there gives dx 60, which brings that edge to 0.
	 */
	private boolean fillListLeft(int leftEdge, final int dx) {
		if (mAdapterItemsCount < 1)
			return false;
		boolean changedAny = false;
		while (mLeftViewIndex >= 0 && leftEdge + dx > 0) {
			View child = obtainView(mLeftViewIndex);
			addAndMeasureChild(child, 0);
			leftEdge -= child.getMeasuredWidth();
			if (mLeftViewIndex == 0)
				mMinX = mCurrentX + leftEdge;
			mLeftViewIndex--;
			mDisplayOffset -= child.getMeasuredWidth();
			changedAny = true;
		}
		return changedAny;
	}

	/**
	 * Drops children lying fully beyond either edge after the shift dx. Dropping on the left
	 * advances mDisplayOffset by the child's width, so the remaining children keep their places.
	 */
	private boolean removeNonVisibleItems(final int dx) {
		boolean removedAny = false;
		View child = getChildAt(0);
		while (child != null && child.getRight() + dx <= 0) {
			mDisplayOffset += child.getMeasuredWidth();
			addScrapView(child);
			removeViewInLayout(child);
			removedAny = true;
			mLeftViewIndex++;
			child = getChildAt(0);
		}
		child = getChildAt(getChildCount() - 1);
		while (child != null && child.getLeft() + dx >= getWidth()) {
			addScrapView(child);
			removeViewInLayout(child);
			mRightViewIndex--;
			removedAny = true;
			child = getChildAt(getChildCount() - 1);
		}
		return removedAny;
	}

	/**
	 * Places children back to back from leftEdge, each at its measured size with its top at 0.
	 */
	private void positionItems(final int leftEdge) {
		int childCount = getChildCount();
		if (childCount <= 0)
			return;
		int left = leftEdge;
		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);
			int childWidth = child.getMeasuredWidth();
			child.layout(left, 0, left + childWidth, child.getMeasuredHeight());
			left += childWidth;
		}
	}

	/**
	 * Built by a field initializer, so it exists before the constructor creates the detector that
	 * calls it.
	 */
	private final ViewsHelper mOnGesture = new ViewsHelper();
	private final GestureDetector mGesture;
	private class ViewsHelper extends GestureDetector.SimpleOnGestureListener {
		/**
		 * Tracks a drag and the item pressed between down and up, and turns gestures into scroll,
		 * fling, selection and long-click actions.
		 */
		public boolean isDragging;
		private View pressedChild;
		private int pressedItemIndex;
		private int width;

		public void resetPressedChild(boolean makePressedSelected) {
			// With makePressedSelected, this is the tap path: the pressed item is selected (or
			// toggled in multi-select) and listeners are notified.
			if (pressedChild != null) {
				View child = pressedChild;
				pressedChild = null;
				if (makePressedSelected) {
					setSelectionInt(pressedItemIndex, true, true);
				}
				child.setPressed(false);
			}
		}

		public boolean handleTouchEvent(MotionEvent ev) {
			boolean handled = mGesture.onTouchEvent(ev);
			int action = ev.getAction() & MotionEvent.ACTION_MASK;
			switch (action) {
			// ACTION_UP commits the tap and then falls through to the cancel handling, whose
			// second reset finds no pressed child.
			case MotionEvent.ACTION_UP:
				resetPressedChild(true);
			case MotionEvent.ACTION_CANCEL:
				resetPressedChild(false);
				isDragging = false;
				if (mScroller.isFinished())
					scrollStateChanged(AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
				boolean needsInvalidate = false;
				if (mEdgeEffectRight.onRelease())
					needsInvalidate = true;
				if (mEdgeEffectLeft.onRelease())
					needsInvalidate = true;
				if (needsInvalidate)
					postInvalidate();
				break;
			}
			return handled;
		}

		public boolean onDown(MotionEvent ev) {
			isDragging = false;
			// A touch stops any fling. The list width is stored here to scale edge pulls during
			// the drag.
			mScroller.forceFinished(true);
			if (pressedChild != null) {
				pressedChild.setPressed(false);
				pressedItemIndex = -1;
			}
			pressedItemIndex = getItemIndexAtPoint(ev);
			width = getWidth();				
			View itemChild = getItemView(pressedItemIndex);
			if (itemChild != null) {
				pressedChild = itemChild;
				itemChild.setPressed(true);
			}
			return true;
		}

		public boolean onFling(MotionEvent e1, MotionEvent ev, float velocityX,
				float velocityY) {
			resetPressedChild(false);
			attemptClaimDrag();
			int minX = Integer.MIN_VALUE;
			int maxX = Integer.MAX_VALUE;
			// The fling is unbounded and refillList clamps it. Velocity is negated because a
			// finger moving right lowers the scroll position to show earlier items.
			mScroller.fling(mNextX, 0, (int) -velocityX, 0, minX, maxX, 0, 0);
			scrollStateChanged(AbsListView.OnScrollListener.SCROLL_STATE_FLING);
			postRefill();
			return true;
		}

		public boolean onScroll(MotionEvent e1, MotionEvent ev,
				float distanceX, float distanceY) {
			resetPressedChild(false);
			boolean forwardEvent = true;
			// Only the first scroll of a drag decides: horizontal movement must exceed twice the
			// vertical, so dx 10 with dy 6 goes to the parent. Later scroll events are always
			// handled here.
			if (!isDragging) {
				scrollStateChanged(AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
				isDragging = true;
				// mostly vertical gesture: leave it to the parent
				if (Math.abs(distanceX) <= Math.abs(distanceY) * 2) {
					forwardEvent = false;
				}
			}
			if (forwardEvent) {
				attemptClaimDrag();
				mNextX += (int) distanceX;
				float edgeDist;
				// The edge glows are pulled by the overshoot beyond each bound as a fraction of
				// the list width.
				edgeDist = mNextX < mMinX ? mMinX - mNextX : -1;
				mEdgeEffectLeft.onPull(edgeDist / width);
				edgeDist = mNextX > mMaxX ? mNextX - mMaxX : -1;
				mEdgeEffectRight.onPull(edgeDist / width);
				postRefill();
			}
			return forwardEvent;
		}

		public void onLongPress(MotionEvent ev) {
			resetPressedChild(false);
			int i = getItemIndexAtPoint(ev);
			// A long-press listener takes priority; without one, a long press acts like a tap and
			// toggles the selection.
			if (i >= 0) {
				View child = getItemView(i);
				if (mOnItemLongClicked != null) {
					mOnItemLongClicked
						.onItemLongClick(HorizontalListView.this, child,
							i, mAdapter.getItemId(i));
				} else
					setSelectionInt(i, true, true);
			}
		}

		/**
		 * Compares raw screen coordinates with the child's on-screen rectangle, so parent offsets
		 * don't matter.
		 */
		private boolean isEventWithinView(MotionEvent ev, View child) {
			Rect viewRect = new Rect();
			int[] childPosition = new int[2];
			child.getLocationOnScreen(childPosition);
			int left = childPosition[0];
			int right = left + child.getWidth();
			int top = childPosition[1];
			int bottom = top + child.getHeight();
			viewRect.set(left, top, right, bottom);
			return viewRect.contains((int)ev.getRawX(), (int)ev.getRawY());
		}

		public int getChildIndexAtPoint(MotionEvent point) {
			int childCount = getChildCount();
			for (int i = 0; i < childCount; i++) {
				View child = getChildAt(i);
				if (isEventWithinView(point, child))
					return i;
			}
			return -1;
		}

		public View getChildAtPoint(MotionEvent point) {
			int childCount = getChildCount();
			for (int i = 0; i < childCount; i++) {
				View child = getChildAt(i);
				if (isEventWithinView(point, child))
					return child;
			}
			return null;
		}
				
		public int getItemIndexAtPoint(MotionEvent point) {
			int i = getChildIndexAtPoint(point);
			// Converts a child index to an adapter position; -1 when no child is under the point.
			return i < 0 ? -1 : mLeftViewIndex + 1 + i;
		}
	}

}
