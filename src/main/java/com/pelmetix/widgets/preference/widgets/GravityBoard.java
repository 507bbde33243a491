/*
 * Shows a two-axis gravity picker built from one vertical and one horizontal radio group, and
 * converts mode and gravity strings into the int flags it uses. The static parsers turn text into
 * a mode or a Gravity bit set. setGravityValue and setMode push a value into the radio buttons
 * through updateButtons. Every check change then rebuilds the stored gravity in updateGravity, so
 * getGravityValue always reflects the checked buttons, not the raw value passed in.
 */
package com.pelmetix.widgets.preference.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.pelmetix.widgets.R;

import tiny.lib.misc.utils.StrUtils;

public class GravityBoard extends LinearLayout implements RadioGroup.OnCheckedChangeListener {

	/**Value for indicating NO mode is set.
	 */
	public static final int NONE = 0;
	
	/**Mode for indicating that vertical gravity is set.
	 */
	public static final int MODE_VERT = 2;
	/**Mode for indicating that horizontal gravity is set.
	 */
	public static final int MODE_HORZ = 1;
	/**Mode for indicating that gravity mode is both vertical and horizontal gravity.
	 */
	public static final int MODE_BOTH = 3;
	
	/**
	 * Trims and lowercases, then matches by prefix, so "Vertical" and "horz" both work; null,
	 * empty or unrecognised text returns def unchanged.
	 */
	public static int toMode(String s, int def){
		if(!StrUtils.isNullOrEmpty(s)){
			String s2 = s.trim().toLowerCase();
			if(s2.startsWith("vert")){
				def = MODE_VERT;
			}else if(s2.startsWith("hor")){
				def = MODE_HORZ;
			}else if(s2.startsWith("both")){
				def = MODE_BOTH;
			}
		}
		return def;
	}
	
	/**
	 * A mode with neither axis bit set allows both axes, so NONE acts like MODE_BOTH here.
	 */
	public static int toGravity(String s, int mode, int def){
		if(!StrUtils.isNullOrEmpty(s)){
			boolean vert = (mode & MODE_VERT)!=0;
			boolean horz = (mode & MODE_HORZ)!=0;
			if(!vert && !horz){
				vert = horz = true;
			}
			boolean left 	= horz;
			boolean right 	= horz;
			boolean top 	= vert;
			boolean bottom 	= vert;
			// center flags only apply to the axes allowed by the mode
			int center_horz = horz ? Gravity.CENTER_HORIZONTAL : NONE;
			int center_vert = vert ? Gravity.CENTER_VERTICAL : NONE;
			
			// Once text is present, def is discarded: if no token matches, the result is 0, not
			// the caller's default.
			def = NONE;
			// Tokens are '|'-separated and matched by first letter. For example,
			// "top|center_horizontal" gives TOP|CENTER_HORIZONTAL in MODE_BOTH, but only
			// CENTER_HORIZONTAL in MODE_HORZ, because "top" is skipped when the vertical axis is
			// off.
			String spl[] =s.toLowerCase().split("\\|");
			for(String i : spl){
				i = i.trim();
				if(left && i.startsWith("l")){
					def |= Gravity.LEFT;
				}else if(right && i.startsWith("r")){
					def |= Gravity.RIGHT;
				}else if(top && i.startsWith("t")){
					def |= Gravity.TOP;
				}else if(bottom && i.startsWith("b")){
					def |= Gravity.BOTTOM;
				}else if(i.startsWith("c")){
					// "center_vertical" contains a v and "center_horizontal" contains an h; a bare
					// "center" sets both centers, each limited to the axes the mode allows.
					if(i.contains("v")){
						def |= center_vert;
					}else if(i.contains("h")){
						def |= center_horz;
					}else{
						def |= center_vert | center_horz;
					}
				}
			}
		}
		return def;
	}
	
	/**
	 * Derived from the checked buttons by updateGravity rather than stored as given.
	 */
	private int mGravity;
	private RadioGroup mVertGroup;
	private RadioGroup mHorzGroup;
	
	/**
	 * True when the axis is shown and takes part in the value; set by setMode.
	 */
	private boolean mVertical;
	private boolean mHorizontal;
	
	private View mView;
	
	public GravityBoard(Context context) {
		super(context);
		init();
	}
	public GravityBoard(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	public GravityBoard(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init(){
		mVertical = true;
		mHorizontal = true;
		mView = LayoutInflater.from(getContext()).inflate(R.layout.preference_gravity_board , this, true);
		mVertGroup = (RadioGroup) mView.findViewById(R.id.library_gravity_dialog_vert_group);
		mHorzGroup = (RadioGroup) mView.findViewById(R.id.library_gravity_dialog_horz_group);
		mHorzGroup.setOnCheckedChangeListener(this);
		mVertGroup.setOnCheckedChangeListener(this);
		// This selects top and left, so a fresh board reports LEFT|TOP, not NO_GRAVITY.
		setGravityValue(Gravity.NO_GRAVITY);		
	}
	public int getGravityValue(){
		return mGravity;
	}
	
	public void setGravityValue(int gravity){
		mGravity = gravity;
		updateButtons(mGravity);
	}
	
	/**Set the mode of this {@link GravityBoard board}.
	 * <p>Values: {@link #MODE_BOTH both}, {@link #MODE_HORZ horizontal} or {@link #MODE_VERT vertical}.
	 */
	public void setMode(int mode){
		mHorizontal = (mode & MODE_HORZ)!=0;
		mVertical = (mode & MODE_VERT)!=0;
		
		mHorzGroup.setVisibility( mHorizontal?View.VISIBLE:View.GONE);
		mVertGroup.setVisibility(!mVertical?View.GONE: View.VISIBLE);
		// Re-applies the current value, so a disabled axis's bits are dropped from mGravity.
		updateButtons(mGravity);
	}
	
	/**
	 * Values matching none of the three choices on an enabled axis, such as FILL_VERTICAL, fall
	 * back to top or left.
	 */
	private void updateButtons(int gravity){
		mVertGroup.clearCheck();
		if((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP){
			mVertGroup.check(R.id.library_gravity_dialog_btn_vert_top);
		}else if((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL){
			mVertGroup.check(R.id.library_gravity_dialog_btn_vert_center);
		}else if((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM){
			mVertGroup.check(R.id.library_gravity_dialog_btn_vert_bottom);
		}else if(mVertical){
			mVertGroup.check(R.id.library_gravity_dialog_btn_vert_top);
		}
		
		mHorzGroup.clearCheck();
		if((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT){
			mHorzGroup.check(R.id.library_gravity_dialog_btn_horz_left);
		}else if((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL){
			mHorzGroup.check(R.id.library_gravity_dialog_btn_horz_center);
		}else if((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT){
			mHorzGroup.check(R.id.library_gravity_dialog_btn_horz_right);
		}else if(mHorizontal){
			mHorzGroup.check(R.id.library_gravity_dialog_btn_horz_left);
		}
		// A disabled axis is cleared after selection. For example, RIGHT|BOTTOM in horizontal-only
		// mode ends as RIGHT.
		if(!mHorizontal){
			mHorzGroup.clearCheck();
		}
		if(!mVertical){
			mVertGroup.clearCheck();
		}
		
		// check and clearCheck also fire onCheckedChanged, but this final call recomputes from the
		// completed state of both groups.
		updateGravity();
	}
	
	private void updateGravity(){
		int horzId = mHorzGroup.getCheckedRadioButtonId();
		int vertId = mVertGroup.getCheckedRadioButtonId();
		
		int targetGravity = Gravity.NO_GRAVITY;
		
		if(horzId==R.id.library_gravity_dialog_btn_horz_left){
			targetGravity = Gravity.LEFT;
		}else if(horzId==R.id.library_gravity_dialog_btn_horz_center){
			targetGravity = Gravity.CENTER_HORIZONTAL;
		}else if(horzId==R.id.library_gravity_dialog_btn_horz_right){
			targetGravity = Gravity.RIGHT;
		}else if(mHorizontal){
			targetGravity = Gravity.LEFT;
		}
		
		if(vertId==R.id.library_gravity_dialog_btn_vert_bottom){
			targetGravity |= Gravity.BOTTOM;
		}else if(vertId==R.id.library_gravity_dialog_btn_vert_center){
			targetGravity |= Gravity.CENTER_VERTICAL;
		}else if(vertId==R.id.library_gravity_dialog_btn_vert_top){
			targetGravity |= Gravity.TOP;
		}else if(mVertical){
			targetGravity |= Gravity.TOP;
		}
		
		mGravity=targetGravity;	
	}
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Runs for user taps and for programmatic check and clearCheck calls alike.
		updateGravity();
	}
	
	
}
