package com.pelmetix.widgets.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.pelmetix.lib.utils.Attrs;
import com.pelmetix.widgets.R;
import com.pelmetix.widgets.preference.widgets.GravityBoard;

/**
 * Gravity selection preference
 * {@link android.view.Gravity Gravity} values are used to specify -
 * Vertical gravity(top,bottom,center_vertical), horizontal gravity(left, right, center_horizontal), 
 * or combinations of each source can be disabled by setting the {@link #ATTR_MODE mode} attribute in the preference.
 * <p>user can specify any of the available combinations using this preference.
 */
public class GravityPreference extends DialogPreference {
	/**The mode attribute : This preference's gravity mode <i>String</i> <p>Values:<br/> - vertical.<br/> - horizontal.<br/> - both.
	 */
	public final String ATTR_MODE = "mode";
	
	private int mGravity;
	/**This preference's mode : see {@link GravityBoard#MODE_HORZ MODE_HORZ} , {@link GravityBoard#MODE_VERT MODE_VERT} , {@link GravityBoard#MODE_BOTH MODE_BOTH}.
	 */
	private int mMode;
	
	private GravityBoard mGravityBoard;
	private LinearLayout mWidgetBoard;
	
	public GravityPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public GravityPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}
	
	private void init(Context context, AttributeSet attrs){
		setDialogLayoutResource(R.layout.preference_gravity_dialog);
		setWidgetLayoutResource(R.layout.preference_gravity_widget);
		if(attrs!=null){
			// The mode attribute is matched by prefix, so "vertical" or "horizontal" also work. A
			// missing or unknown value falls back to both axes.
			mMode = GravityBoard.toMode(Attrs.getExi(context, attrs).getString(ATTR_MODE), GravityBoard.MODE_BOTH);
		}else{
			mMode = GravityBoard.MODE_BOTH;
		}
	}
	/**Get the mode of this preference.
	 */
	public int getMode(){
		return mMode;
	}
	/**Set the mode of this preference.
	 */
	public void setMode(int mode) {
		this.mMode=mode;
	}
	/**Get the current gravity value.
	 */
	public int getValue() {
		return mGravity;
	}
	/**Set the current {@link android.view.Gravity gravity} value.<p>
	 * Note : Given value will be adjusted first to fit the {@link #getMode() mode}.<p>
	 * If {@link #getMode() mode} is vertical, any gravity-horizontal values such as {@link android.view.Gravity#LEFT LEFT},
	 *  {@link android.view.Gravity#RIGHT RIGHT} or {@link android.view.Gravity#CENTER_HORIZONTAL CENTER_HORIZONTAL} would abandoned.<p> 
	 * If {@link #getMode() mode} is horizontal, any gravity-vertical values such as {@link android.view.Gravity#TOP TOP},
	 * {@link android.view.Gravity#BOTTOM BOTTOM} or {@link android.view.Gravity#CENTER_VERTICAL CENTER_VERTICAL} would abandoned.
	 */
	public void setValue(int value) {
		// The mode is applied only at the time of this call, so changing the mode later does not
		// re-filter the stored value. For example, in horizontal mode LEFT|TOP is stored as LEFT.
		// Nothing is persisted or redrawn here.
		if(mMode==GravityBoard.MODE_HORZ){
			if((value & Gravity.VERTICAL_GRAVITY_MASK) != 0){
				value &=  (~ (Gravity.VERTICAL_GRAVITY_MASK));
			}
		}else if(mMode==GravityBoard.MODE_VERT){
			if((value & Gravity.HORIZONTAL_GRAVITY_MASK) != 0){
				value &=  (~ (Gravity.HORIZONTAL_GRAVITY_MASK));
			}
		}
		mGravity = value;
	}
	
	@Override
	protected void onBindDialogView(View v) {
		super.onBindDialogView(v);
		// The mode must reach the board before the value. The board fills in a default TOP or LEFT
		// for every enabled axis, so setting the value first would add a default for an axis the
		// mode hides.
		mGravityBoard = (GravityBoard) v.findViewById(R.id.gravity_board);
		mGravityBoard.setMode(mMode);
		mGravityBoard.setGravityValue(mGravity);
	}
	
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		mWidgetBoard = (LinearLayout) view.findViewById(R.id.library_widget_gravity_board);
		updateWidget();
		// The overlay covers the widget only while the preference is disabled.
		view.findViewById(R.id.library_widget_gravity_board_disabler).setVisibility(isEnabled() ? View.GONE:View.VISIBLE);
	}

	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			int nv = mGravityBoard.getGravityValue();

			// The change listener may veto the new value, and then nothing is stored or persisted.
			if (callChangeListener(nv)) {
				mGravity = nv;
				if (shouldPersist())
					persistInt(mGravity);
				// This triggers a rebind, which redraws the widget through onBindView.
				notifyChanged();
			}
		}

		super.onDialogClosed(positiveResult);
	}
	
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// The default is kept as a string such as "left|top" and parsed in onSetInitialValue, once
		// the mode is known.
		return a.getString(index);
	}
	
	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		// CENTER is used only when no default string is given. A non-empty string with no
		// recognised token yields NO_GRAVITY.
		int def = Gravity.CENTER;
		if(defaultValue instanceof String){
			def = GravityBoard.toGravity( (String) defaultValue , mMode, def);
		}
		if(restore){
			// A stored value of another type cannot be read as an int, so the parsed default is
			// used instead. Restored values skip the mode filter of setValue.
			try{
				mGravity = getPersistedInt(def);
			}catch (Exception e) {
				mGravity = def;
			}
		}else{
			mGravity = def;
		}		
	}
	
	/**
	 * Draws the compact preview. The axis the mode excludes is forced to centre, so RIGHT in
	 * horizontal mode is shown as RIGHT|CENTER_VERTICAL.
	 */
	private void updateWidget(){
		
		// This is null until the first bind.
		if(mWidgetBoard!=null){
			int gravity = mGravity;
			if(mMode==GravityBoard.MODE_HORZ){
				gravity = ( gravity & ~(Gravity.VERTICAL_GRAVITY_MASK)) | Gravity.CENTER_VERTICAL;
				mWidgetBoard.setBackgroundResource(R.drawable.ic_gravity_board_horizontal);
			}else if(mMode==GravityBoard.MODE_VERT){				
				gravity = ( gravity & ~(Gravity.HORIZONTAL_GRAVITY_MASK)) | Gravity.CENTER_HORIZONTAL;
				mWidgetBoard.setBackgroundResource(R.drawable.ic_gravity_board_vertical);
			}else{
				mWidgetBoard.setBackgroundResource(R.drawable.ic_gravity_board);
			}
			
			mWidgetBoard.setGravity(gravity);
		}
	}
	
}
