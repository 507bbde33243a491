/*
 * Paints the colors given to setColors as a square grid of equal cells sized from the view width,
 * cycling through the colors when cells outnumber them.
 */
package com.pelmetix.widgets.preference.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;

public class MultiColorView extends View {

	private Paint paint;
	@Override
	protected void onDraw(Canvas canvas) {
		if (colors==null || colors.size()==0) {
			super.onDraw(canvas);
			return;
		}
		if (paint==null) {
			paint = new Paint();
			paint.setStyle(Paint.Style.FILL);
		}
		int count = colors.size();
		// smallest square grid that holds all colors
		int c = 1;
		while (count>c*c) c++;
		
		int cW = getWidth();
		// The square cell side is rounded up, so a width of 100 with c=3 gives 34.
		cW = (int) Math.ceil((float)cW/((float)c ));
		int name = 0;
		int en = count-1;
		// This is true only for one or two colors. With 2 colors the last one repeats once, giving
		// rows 0,1 and 1,0 instead of stripes.
		boolean mask = (c%count)==0;
		Integer[] names = colors.toArray(new Integer[count]);
		for (int row = 0; row<c; row++) {
			int y = row*cW;
			int toY = y+cW;
			for (int col = 0; col<c; col++) {
				int x = col*cW;
				int toX = x+cW;
				// This forces full alpha.
				paint.setColor(names[name]|0xff000000);
				canvas.drawRect(x, y, toX, toY, paint);
				name++;
				if (name>en) {
					if (mask) {
						name--;
						mask=false;
					}
					else name = 0;
				}
			}
		}
	}
	
	
	public MultiColorView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private HashSet<Integer> colors;
	
	public void setColors(HashSet<Integer> names) {
		colors = names;
	}
	
	

}
