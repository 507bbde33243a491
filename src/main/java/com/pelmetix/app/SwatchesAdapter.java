/*
 * Adapts an int array of colours to QuadImageView cells, each painted with its colour as
 * background and the theme's selector drawable as image on top for touch feedback. setSwatches
 * replaces the array and refreshes any attached view.
 */
package com.pelmetix.app;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.pelmetix.lib.utils.StyledUtils;
import com.pelmetix.widgets.preference.widgets.QuadImageView;

public class SwatchesAdapter extends BaseAdapter {

    private int[] swatches;
    private Context context;
    private int selectorResId;

    public SwatchesAdapter(Context context, int[] swatches) {
        this.context = context;
        selectorResId = StyledUtils.getBackgroundSelectorResId(context);
        setSwatches(swatches);
    }

    public void setSwatches(int[] swatches) {
        this.swatches = swatches;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null array shows no cells.
        return swatches != null ? swatches.length : 0;
    }

    @Override
    public Integer getItem(int position) {
        return swatches[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        int color = getItem(position);
        // Cells are created once and reused; only the background colour changes per position.
        if (row == null) {
            row = new QuadImageView(context);
            ImageView iv = (ImageView) row;
            iv.setImageResource(selectorResId);
        }
        row.setBackgroundColor(color);
        return row;
    }
}
