/*
 * A RelativeLayout that, once inflated, looks up its children with the platform ids text1, text2
 * and widget_frame and exposes them. Any that are absent from the layout stay null, and all three
 * are null until inflation finishes.
 */
package com.pelmetix.lib.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelmetix.lib.utils.StyledUtils;

public class TwoLinesText extends RelativeLayout {
	private TextView mText1;
	private TextView mText2;
	private View mWidget;

	public TwoLinesText(Context context) {
		super(context);
	}

	public TwoLinesText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TwoLinesText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mText1 = (TextView) findViewById(android.R.id.text1);
		mText2 = (TextView) findViewById(android.R.id.text2);
		mWidget = findViewById(android.R.id.widget_frame);
	}

	public TextView getText1() {
		return mText1;
	}

	public TextView getText2() {
		return mText2;
	}

	/**
	 * Unchecked cast: a wrong T fails with ClassCastException where the caller assigns the result.
	 */
	public <T extends View> T getWidget() {
		return (T) mWidget;
	}

	public void applyTextAppearanceStrict(int text1TextAppearance, int text2TextAppearance) {
		Context context = getContext();
		// Each line is styled only when its view exists, its argument is non-zero and
		// StyledUtils.getReferenceResId returns a non-zero id.
		if (mText1 != null && text1TextAppearance != 0) {
			final int resId = StyledUtils.getReferenceResId(context, text1TextAppearance);
			if (resId != 0) {
				StyledUtils.setTextAppearanceWithoutColors(context, mText1, resId);
			}
		}
		if (mText2 != null && text2TextAppearance != 0) {
			final int resId = StyledUtils.getReferenceResId(context, text2TextAppearance);
			if (resId != 0) {
				StyledUtils.setTextAppearanceWithoutColors(context, mText2, resId);
			}
		}
	}
}
