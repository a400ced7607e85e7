/*
 * Binds and unbinds the activity's pager field: bind finds the required view with id viewPager in
 * source, casts it to ViewPager and assigns mViewPager, and unbind sets that field back to null.
 */
package com.brivirio.messenger.module.contact.avatar;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

@SuppressWarnings("unchecked")
public class ContactAvatarsViewerActivity$$ViewBinder<T extends ContactAvatarsViewerActivity> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(ButterKnife.Finder finder, T target, Object source) {
        target.mViewPager = (ViewPager) finder.castView((View) finder.findRequiredView(source, R.id.viewPager, "field 'mViewPager'"), R.id.viewPager, "field 'mViewPager'");
    }

    @Override
    public void unbind(T target) {
        target.mViewPager = null;
    }
}
