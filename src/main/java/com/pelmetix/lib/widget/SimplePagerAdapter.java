/*
 * A ViewPager adapter over a list of ready-made views, linked both ways with a ViewPagerHeader.
 * Header clicks move the pager, while pager scrolling and selection update the header. The
 * constructor makes this object the listener on both, so it replaces any page change listener set
 * before.
 */
package com.pelmetix.lib.widget;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import tiny.lib.misc.ui.LPH;

public class SimplePagerAdapter extends PagerAdapter implements IViewPagerHeader.OnHeaderClickListener, ViewPager.OnPageChangeListener {
	ArrayList<View> pages = new ArrayList<View>();
	ViewPager vp;
	ViewPagerHeader vph;
	
	public SimplePagerAdapter(ViewPager vp, ViewPagerHeader vph) {
		this(vp, vph, false);
	}
	
	public SimplePagerAdapter(ViewPager vp, ViewPagerHeader vph, boolean setHeaderDefStyle) {
		this.vp = vp;
		this.vph = vph;
		if (setHeaderDefStyle) {
			vph.setBackgroundColor(0xff202020);
			vph.setActiveTextColor(0xffCCCCCC);
			vph.setInActiveTextColor(0xff666666);
			vph.setTopShadowVisible(false);
			vph.setTabColor(0xff444444);
		}
		
		vph.setOnHeaderClickListener(this);
		vp.setOnPageChangeListener(this);
	}
	
	public View getPage(int position) {
		return pages.get(position);
	}
	
	public void addPage(View v, String title) {
		pages.add(v);
		vph.add(0, title);
		// This makes the ViewPager ask getCount again, so the new page can be shown.
		notifyDataSetChanged();
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View v = pages.get(position);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(LPH.MP, LPH.MP);
		// The view itself is the page key, and isViewFromObject matches it by identity.
		container.addView(v, lp);
		return v;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		View page = (View) object;
		// The view stays in pages, so the same instance is added again when the pager needs it.
		container.removeView(page);
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return object == view;
	}
	
	@Override
	public void onHeaderClicked(int position) {
		vp.setCurrentItem(position, true);
	}
	
	@Override
	public void onHeaderSelected(int position) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// The fractional offset lets the header follow a drag between two pages.
		vph.setPosition(position, positionOffset, positionOffsetPixels);
	}

	@Override
	public void onPageSelected(int position) {
		vph.setDisplayedPage(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {}
}
