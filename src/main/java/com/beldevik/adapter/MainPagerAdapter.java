/*
 * Serves the pager's own first three children instead of building pages, so instantiateItem adds
 * nothing and destroyItem removes nothing.
 */
package com.beldevik.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pages a ViewPager through its own children, as the layout places them. The pages stay in the
 * pager when out of view.
 */
public class MainPagerAdapter extends PagerAdapter {
	@Override
	public int getCount() {
		// The pager must hold at least three children; past its last child, getChildAt returns
		// null.
		return 3;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		return container.getChildAt(position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
