/*
 * Feeds a pager from a list of views that are already built, plus a parallel list of titles. The
 * pager attaches a view to its container in instantiateItem and uses the view itself as the page
 * key, since isViewFromObject compares identity. It detaches the view in destroyItem and, after a
 * data change, finds it again through getItemPosition.
 */
package com.brivirio.messenger.common.ui;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter whose pages are plain views, each with a tab title. The title list is parallel to
 * the view list and may be edited through {@link #getTitles()} followed by
 * {@link #notifyDataSetChanged()}.
 */
public class ViewTabPagerAdapter extends PagerAdapter {

    private final List<View> mViews = new ArrayList<>();
    private final List<String> mTitles = new ArrayList<>();

    public void addView(View view, String title) {
        mViews.add(view);
        mTitles.add(title);
    }

    /**
     * Returns the live list, not a copy, so edits change the pages; notifyDataSetChanged must
     * follow, and the titles must be kept at matching positions.
     */
    public List<View> getViews() {
        return mViews;
    }

    public List<String> getTitles() {
        return mTitles;
    }

    @Override
    public int getCount() {
        return mViews.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View view = mViews.get(position);
        // A view can have only one parent, so it is detached from any earlier one before being
        // added here; otherwise addView throws.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Views still in the list keep or move to their index; a removed view gets POSITION_NONE
        // so the pager destroys its page.
        int index = mViews.indexOf(object);
        return index >= 0 ? index : POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTitles.get(position);
    }
}
