/*
 * Adds an image button to an alert dialog's title row, shows or hides the soft keyboard through
 * the input method service from ExFactory, and formats MeasureSpec values for logging.
 */
package com.pelmetix.lib.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import tiny.lib.log.L;
import tiny.lib.misc.ExFactory;
import tiny.lib.misc.ui.LPH;

public class UiUtils {

	/**
	 * Treats the parent of the dialog's icon view as the title row. A last child whose width
	 * equals LPH.MP is switched to zero width with weight 1 so the new button still fits. Any
	 * failure, such as a missing icon or a parent that is not a LinearLayout, is logged and gives
	 * null.
	 */
	public static ImageView injectDialogButton(View alertDialog, int buttonId, int drwResId) {
		ImageView ret = null;

		try {
			Context context = alertDialog.getContext();
			View iconView = alertDialog.findViewById(android.R.id.icon);

			LinearLayout panel = (LinearLayout) iconView.getParent();
			View lastChild = panel.getChildAt(panel.getChildCount() - 1);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) lastChild.getLayoutParams();
			if (lp.width == LPH.MP) {
				lp.width = 0;
				lp.weight = 1f;
				lastChild.setLayoutParams(lp);
			}

			ret = new ImageView(context);
			ret.setId(buttonId);
			ret.setClickable(true);
			ret.setFocusable(true);
			ret.setImageResource(drwResId);
			ret.setBackgroundResource(StyledUtils.getBackgroundSelectorResId(context));
			int minSize = StyledUtils.fromDp(40);
			ret.setMinimumWidth(minSize);
			ret.setMinimumHeight(minSize);
			ret.setScaleType(ImageView.ScaleType.CENTER);
			panel.addView(ret, LPH.frameWC().setGravity(Gravity.CENTER_VERTICAL).get());
		} catch (Exception ex) {
			L.w("injectButton failed", ex);
			ret = null;
		}

		return ret;
	}


	private static InputMethodManager getImm() {
		return (InputMethodManager) ExFactory.getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	public static void hideImm(View v) {
		InputMethodManager imm = getImm();
		// Hides the keyboard only while the input method is active, using the view's application
		// window token.
		if (null != imm && imm.isActive()) imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
	}

	public static void showImm(View v) {
		InputMethodManager imm = getImm();
		if (null != imm) imm.showSoftInput(v, 0);
	}

	// DEBUG methods
	public static String ms2str(int ms) {
		// EXACTLY is the fallback, since the switch handles only the other two modes; AT_MOST with
		// size 300 gives "atmost:300".
		String mode = "exactly";
		switch (View.MeasureSpec.getMode(ms)) {
		case View.MeasureSpec.UNSPECIFIED:
			mode = "unspecific";
			break;
		case View.MeasureSpec.AT_MOST:
			mode = "atmost";
			break;
		}
		return mode + ":" + View.MeasureSpec.getSize(ms);
	}

}
