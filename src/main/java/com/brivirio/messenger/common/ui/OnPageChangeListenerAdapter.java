/*
 * Implements all three ViewPager page-change callbacks as empty methods, so subclasses override
 * only the ones they need.
 */
package com.brivirio.messenger.common.ui;

import androidx.viewpager.widget.ViewPager;

public class OnPageChangeListenerAdapter implements ViewPager.OnPageChangeListener {
    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int i) {

    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }
}
