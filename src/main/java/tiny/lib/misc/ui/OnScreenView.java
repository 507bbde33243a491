/*
 * Shows a transparent LinearLayout as a floating system-alert window through WindowManager.
 * Setters store position, size, gravity, margins, brightness and extra flags in fields.
 * getRootLayoutParams rebuilds the window params from those fields on every call, and
 * updateViewLayout pushes them to the window only while it is attached, re-posting to the UI
 * thread through ExFactory when needed. show and hide add and remove the window, guarded by
 * isAttached, so repeated calls do nothing. Content is held as the single child of root, and
 * setting a click listener switches whether the overlay accepts touches.
 */
package tiny.lib.misc.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import tiny.lib.misc.ExFactory;

public class OnScreenView {
	/**
	 * True between show and hide; setters called before show only record values, which show then
	 * applies.
	 */
	private boolean isAttached;
	private boolean clickable;
	private int rootX = 0;
	private int rootY = 0;
	private int rootW = WindowManager.LayoutParams.WRAP_CONTENT;
	private int rootH = WindowManager.LayoutParams.WRAP_CONTENT;
	private int rootGravity = Gravity.CENTER;
	private int rootExFlags = 0;
	private float rootVerticalMargin = 0.0f;
	private float rootHorizontalMargin = 0.0f;
	/**
	 * Negative means the window does not override brightness; -1 is the value setBrightness
	 * normalizes to.
	 */
	private float rootScreenBrightness = -1.0f;
	private float rootButtonBrightness = -1.0f;
	private Context context;
	private WindowManager windowManager;
	private LinearLayout root;
	private LayoutInflater layoutInflater;
	public OnScreenView(Context context) {
		// Keeps only the application context, and the window manager, inflater and root view all
		// come from it.
		this.context = context.getApplicationContext();
		this.windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
		this.layoutInflater = LayoutInflater.from(this.context);
		this.root = new LinearLayout(this.context);
		this.root.setBackgroundColor(Color.TRANSPARENT);
	}
	@NotNull
	public WindowManager.LayoutParams getRootLayoutParams() {
		// FLAG_NOT_FOCUSABLE leaves key input with the windows below and FLAG_NOT_TOUCH_MODAL lets
		// touches outside the overlay reach them; rootExFlags is ORed in, so extra flags can add
		// to these but never clear them.
		int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
				rootExFlags;
		// touches pass through the overlay unless a click listener is set
		if( !clickable )
			flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
		// Argument order is width, height, x, y, type, flags, format; x and y are offsets read
		// relative to gravity, and TRANSLUCENT lets the transparent background show through.
		WindowManager.LayoutParams ret = new WindowManager.LayoutParams(
				rootW, rootH, rootX, rootY,
				WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
				flags,
				PixelFormat.TRANSLUCENT
		);
		ret.gravity = rootGravity;
		ret.verticalMargin = rootVerticalMargin;
		ret.horizontalMargin = rootHorizontalMargin;
		ret.screenBrightness = rootScreenBrightness;
		// buttonBrightness exists only from API level 8, so older systems skip it.
		if( Build.VERSION.SDK_INT >= 8 )
			ret.buttonBrightness = rootButtonBrightness;
		return ret;
	}
	public void show() {
		if( !isAttached ) {
			windowManager.addView(root, getRootLayoutParams());
			// Set only after addView returns, so if addView throws, the view still counts as not
			// attached.
			isAttached = true;
		}
	}
	private void updateViewLayout() {
		if( isAttached ) {
			// The posted runnable calls this method again on the UI thread, where isAttached is
			// checked anew, so a hide in between skips the update.
			if( !ExFactory.isOnUiThread() )
				ExFactory.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateViewLayout();
					}
				});
			else
				windowManager.updateViewLayout(root, getRootLayoutParams());
		}
	}
	public void setExFlags(int exFlags) {
		this.rootExFlags = exFlags;
		updateViewLayout();
	}
	public void move(int x, int y) {
		rootX = x;
		rootY = y;
		updateViewLayout();
	}
	public void resize(int w, int h) {
		rootW = w;
		rootH = h;
		updateViewLayout();
	}
	public void setGravity(int gravity) {
		rootGravity = gravity;
		updateViewLayout();
	}
	public void setMargin(float horizontalMargin, float verticalMargin) {
		rootHorizontalMargin = horizontalMargin;
		rootVerticalMargin = verticalMargin;
		updateViewLayout();
	}
	public void setBrightness(float screenBrightness, float buttonBrightness) {
		// Any negative input becomes -1, e.g. -0.5 gives -1 (no override), while 0.7 is kept as
		// 0.7.
		rootScreenBrightness = screenBrightness < 0.0f? -1.0f : screenBrightness;
		rootButtonBrightness = buttonBrightness < 0.0f? -1.0f : buttonBrightness;
		updateViewLayout();
	}
	public void hide() {
		if( isAttached ) {
			// Cleared before removal, so later setters stop calling updateViewLayout.
			isAttached = false;
			if( root != null )
				windowManager.removeView(root);
		}
	}
	public void setContentView(final @Nullable View v) {
		// Same re-post pattern as updateViewLayout: the UI-thread call takes the else branch.
		if( !ExFactory.isOnUiThread() )
			ExFactory.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setContentView(v);
				}
			});
		else {
			// Old content is dropped first; a null view leaves root empty, otherwise the new view
			// fills root in both directions.
			root.removeAllViewsInLayout();
			if( v != null )
				root.addView(v, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT
				));
		}
	}
	public void setContentView(int resId) {
		// Inflated without a parent, so its layout is given the MATCH_PARENT params from the other
		// overload.
		setContentView(layoutInflater.inflate(resId, null));
	}
	public void setOnClickListener(final @Nullable View.OnClickListener l) {
		boolean newClickable = l != null;
		// The window is updated only when clickability flips, since only that changes
		// FLAG_NOT_TOUCHABLE; replacing one listener with another skips it.
		boolean needRelayout = newClickable != clickable;
		this.clickable = newClickable;
		root.setClickable(clickable);
		root.setOnClickListener(l);
		if( needRelayout )
			updateViewLayout();
	}
	@Nullable
	public <T extends View> T findViewByIdEx(int id) {
		// Unchecked cast: a wrong T fails with ClassCastException where the caller uses the
		// result.
		return root == null ? null : (T) root.findViewById(id);
	}
	@Nullable
	public <T extends View> T getView() {
		// Content is child 0, the only child setContentView leaves in root.
		return root != null && root.getChildCount() >= 1? (T) root.getChildAt(0) : null;
	}
	public Display getDefaultDisplay() {
		return windowManager.getDefaultDisplay();
	}
}
