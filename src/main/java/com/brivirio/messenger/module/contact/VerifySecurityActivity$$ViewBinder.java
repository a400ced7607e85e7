/*
 * Wires VerifySecurityActivity's three view fields and its scan button to the inflated layout, and
 * clears the fields again on unbind. Every lookup uses findRequiredView, so a layout missing any
 * of these ids makes bind fail with the given field or method description instead of leaving a
 * null.
 */
package com.brivirio.messenger.module.contact;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.brivirio.messenger.R;

@SuppressWarnings({"unchecked", "UnusedParameters"})
public class VerifySecurityActivity$$ViewBinder<T extends VerifySecurityActivity> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        target.mImage = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.image, "field 'mImage'"), R.id.image, "field 'mImage'");
        target.mProgressBar = (ProgressBar) finder.castView((View) finder.findRequiredView(source, R.id.progressBar, "field 'mProgressBar'"), R.id.progressBar, "field 'mProgressBar'");
        target.mOkView = (View) finder.findRequiredView(source, R.id.lockOkLayout, "field 'mOkView'");
        View view;
        view = (View) finder.findRequiredView(source, R.id.scan, "method 'scan'");
        // The debouncing listener filters rapid repeated taps before forwarding to scan().
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.scan();
            }
        });
    }

    @Override
    public void unbind(T target) {
        target.mImage = null;
        target.mProgressBar = null;
        target.mOkView = null;
    }
}
