package com.pelmetix.lib.preference;

import android.content.Context;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelmetix.lib.utils.StyledUtils;

import java.util.ArrayList;
import java.util.Iterator;

import tiny.lib.misc.ui.LPH;

/**
 * Preference with a row of clickable icons.
 * 
 */
public class MultiActionPreference extends Preference implements View.OnClickListener{
	// ////////////////////////////////////////////
	// Static decls

	private static class ActionInfo {
		public final int iconId;
		public final int iconResId;
		public final int textResId;

		private ActionInfo(int id, int resId, int textResId) {
			this.iconId = id;
			this.iconResId = resId;
			this.textResId = textResId;
		}
	}
	
	/**
	 * actionIndex is the action's position in the icon list at the moment of the click.
	 */
	public static interface OnClickListener{
		public void onActionClick(int actionId, int actionIndex);
	}

	// ////////////////////////////////////////////
	// Constructors

	private void init(Context context, AttributeSet attrs, int defStyle) {
		icons = new ArrayList<MultiActionPreference.ActionInfo>();
	}

	public MultiActionPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	public MultiActionPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public MultiActionPreference(Context context) {
		super(context);
		init(context, null, 0);
	}

	// //////////////////////////////////////////
	// Members

	private int iconBackgroundResource;
	private ArrayList<ActionInfo> icons;
	private OnClickListener onClickListener;

	// ////////////////////////////////////////////
	// Public interface

	public void setOnClickListener(OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}

	public void setIconBackgroundResource(int iconBackgroundResource) {
		this.iconBackgroundResource = iconBackgroundResource;
	}
	
	/**
	 * Returns the first match. Duplicate ids are allowed, so removeIcon removes only the first
	 * one.
	 */
	private int findIcon(int iconId){
		final int count = icons.size();
		for(int n = 0; n < count; ++n){
			if (icons.get(n).iconId == iconId){
				return n;
			}
		}
		return -1;
	}

	/**
	 * Add icon at the end of the icon list
	 * @param iconId - action id. Can be used to identify what action was called
	 * @param iconResId - icon res id
	 * @param textResId - text res id. If textResId!=0 the text will be displayed next to the icon
	 * @param reinitContent true if preference need to be redrawn
	 */
	public void addIcon(int iconId, int iconResId, int textResId, boolean reinitContent) {
		icons.add(new ActionInfo(iconId, iconResId, textResId));
		if (reinitContent)
			notifyChanged();
	}
	
	/**
	 * Equals to {@code addIcon(iconId, iconResId, 0, reinitContent)}
	 */
	public void addIcon(int iconId, int iconResId, boolean reinitContent){
		addIcon(iconId, iconResId, 0, reinitContent);
	}

	/**
	 * Shortcut for {@code addIcon(resId, resId, reinitContent)}. <br/> iconId will be the same as iconResId. 
	 */
	public void addIcon(int resId, boolean reinitContent) {
		addIcon(resId, resId, reinitContent);
	}

	/**
	 * Same as {@link #addIcon(int, boolean)}, but for group of icons
	 */
	public void addIcons(boolean reinitContent, int... items) {
		for (int id : items) {
			ActionInfo info = new ActionInfo(id, id, 0);
			icons.add(info);
		}
		if (reinitContent)
			notifyChanged();
	}

	/**
	 * Remove icon by its iconId
	 */
	public void removeIcon(int iconId) {
		int n = findIcon(iconId);
		if (n>=0){
			icons.remove(n);
			notifyChanged();
		}
	}
	
	
	/**
	 * Check if icon with such iconId is registered 
	 */
	public boolean isIconExist(int iconId){
		return findIcon(iconId)>=0;
	}
	
	
	/**
	 * Insert icon after another one
	 * @param afterIconId - id of the icon to insert after
	 * @param putAfterLastIfNotFound - if afterIconId not found put icon at the last position. 
	 * If putAfterLastIfNotFound==false icon will be at the beginning of the list
	 */
	public void insertIcon(int afterIconId, int iconId, int iconResId, int textResId, boolean putAfterLastIfNotFound){
		ActionInfo info = new ActionInfo(iconId, iconResId, textResId);
		// If afterIconId occurs more than once, the new icon goes after its first occurrence. The
		// view is always refreshed here.
		int n = findIcon(afterIconId);
		if (n<0){
			if (putAfterLastIfNotFound){
				icons.add(info);
			}else{
				icons.add(0, info);
			}
		}else{
			icons.add(n + 1, info);
		}
		notifyChanged();
	}

	
	/**
	 * Remove all icons
	 */
	public void clearIcons() {
		icons.clear();
		notifyChanged();
	}

	// /////////////////////////////////////////
	// Misc

	@Override
	public boolean isEnabled() {
		return false;
	}

	@Override
	public boolean isPersistent() {
		return false;
	}
	
	private View cachedView;
	
	@Override
	protected View onCreateView(ViewGroup parent) {
		// A cached view is reused only while it has no parent. Otherwise a new view is built and
		// becomes the cache, so one instance is never attached to two parents.
		if (cachedView!=null && cachedView.getParent()==null){
			return cachedView;
		}
		Context context = parent.getContext();
		FrameLayout base = new FrameLayout(context);
		cachedView = base;
		// The minimum height comes from the theme's listPreferredItemHeight, with 50 passed as the
		// default, so the row matches the height of ordinary list items.
		float minH = StyledUtils.getReferenceDimension(context, android.R.attr.listPreferredItemHeight, 50);
		base.setMinimumHeight((int) minH);
		LinearLayout frame = new LinearLayout(context); 
		frame.setOrientation(LinearLayout.HORIZONTAL);
		// getView finds the icon container by this id and casts it to LinearLayout. Without the
		// id, that lookup returns null.
		frame.setId(android.R.id.widget_frame);
		LPH.LPHFrame lp = LPH.frameMP();
		lp.setGravity(Gravity.CENTER_VERTICAL);
		base.addView(frame, lp.get());
		return cachedView;
	} 

	@Override
	public View getView(View convertView, ViewGroup parent) {
		View ret = super.getView(convertView, parent); 
		LinearLayout ll = (LinearLayout) ret.findViewById(android.R.id.widget_frame);
		// Icon views are rebuilt on every getView call, so old children must be cleared first.
		// This also applies to a recycled convertView.
		ll.removeAllViews();		
		if (icons != null) {
			boolean hasTextIcons = false;
			for (ActionInfo info : icons){
				if (info.textResId!=0){
					hasTextIcons = true;
					break;
				}
			}
			LPH.LPHLinear lpIcon = LPH.linear(LPH.WC, LPH.MP);
			LPH.LPHLinear lpText = LPH.linear(LPH.WC, LPH.MP);
			// Weight 1 and width 0 are set only on the chosen params. If any icon has text, text
			// items split the width equally and icon-only items wrap their content. Otherwise all
			// icons split the width equally.
			LPH.LPHLinear lp = hasTextIcons? lpText : lpIcon;
			lp.setWeight(1);
			lp.setWidth(0);
			// Each item gets 2dp of padding at the sides and 4dp at the top and bottom.
			int bp = StyledUtils.fromDp(2);
			
			final Context context = ret.getContext();
			for (ActionInfo info : icons) {
				ImageView iv = new ImageView(context);
				iv.setImageResource(info.iconResId);
				iv.setScaleType(ImageView.ScaleType.CENTER);
				View infoItem = null;
				LPH.LPHLinear infoLp = null;
				if (info.textResId==0){
					infoItem = iv;
					infoLp = lpIcon;
				}else {
					LinearLayout lll = new LinearLayout(context);
					lll.setGravity(Gravity.CENTER_VERTICAL);
					lll.addView(iv);
					
					TextView tv = new TextView(context);
					tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
					tv.setText(info.textResId);
					tv.setPadding(4, 0, 0, 0);
					tv.setMaxLines(2);
					tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
					lll.addView(tv);
					
					infoItem = lll;
					infoLp = lpText;
				}
				if (iconBackgroundResource!=0){
					infoItem.setBackgroundResource(iconBackgroundResource);
				}
				infoItem.setOnClickListener(this);
				infoItem.setFocusable(true);
				infoItem.setClickable(true);
				infoItem.setTag(info);
				infoItem.setPadding(bp, bp*2, bp, bp*2);
				ll.addView(infoItem, infoLp.get());
			}
		}
		return ret;
	}

	@Override
	public void onClick(View v) {
		Object tag = v.getTag();
		// The tag holds the ActionInfo. indexOf compares by identity, so the index is the item's
		// position at click time. It is -1 if the item was removed after the view was built.
		if (tag!=null && tag instanceof ActionInfo){
			ActionInfo info = (ActionInfo) tag;
			OnClickListener listener = this.onClickListener;
			if (listener!=null){
				listener.onActionClick(info.iconId, icons.indexOf(info));
			}
		}		
	}
}
