package com.dalrovel.weline.widgets;

import android.support.v4.view.ViewPager;

/**
 * Page listener with empty methods, so users override only the ones they need.
 */
public class SimpleOnPageListener implements ViewPager.OnPageChangeListener {

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
