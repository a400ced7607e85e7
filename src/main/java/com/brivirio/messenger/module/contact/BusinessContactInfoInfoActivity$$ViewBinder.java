/*
 * Connects a BusinessContactInfoInfoActivity to its inflated views. bind looks up each required
 * view by id in the source, casts it to the field's type, stores it on the target, and attaches
 * click listeners that forward to the target's handler methods. unbind later clears the same six
 * field references. bind must run after the layout exists, because every lookup is required.
 */
package com.brivirio.messenger.module.contact;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.brivirio.messenger.R;

public class BusinessContactInfoInfoActivity$$ViewBinder<T extends BusinessContactInfoInfoActivity> implements ButterKnife.ViewBinder<T> {

    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // Each lookup passes a description of the field and its handler, which the finder uses if
        // the id is absent from the source or the view has the wrong type.
        target.mBlurredImage = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.blurred_image, "field 'mBlurredImage'"), R.id.blurred_image, "field 'mBlurredImage'");
        // The view is kept in a local so the same instance can be cast into the field and also
        // given the click listener that calls onImageClick.
        view = (View) finder.findRequiredView(source, R.id.image, "field 'mImageView' and method 'onImageClick'");
        target.mImageView = (ImageView) finder.castView(view, R.id.image, "field 'mImageView'");
        // DebouncingOnClickListener drops repeated taps that arrive in quick succession, so a fast
        // double tap calls the handler once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onImageClick();
            }
        });
        target.mNameView = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.name, "field 'mNameView'"), R.id.name, "field 'mNameView'");
        target.mLastActivity = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.last_activity, "field 'mLastActivity'"), R.id.last_activity, "field 'mLastActivity'");

        // largeImageArea is stored as a plain View with no cast, and its clicks go to the same
        // onProfileLargeImageClick handler as profileLargeImage.
        target.mLargeImageArea = (View) finder.findRequiredView(source, R.id.largeImageArea, "field 'mLargeImageArea' and method 'onProfileLargeImageClick'");
        target.mLargeImageArea.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onProfileLargeImageClick();
            }
        });

        view = (View) finder.findRequiredView(source, R.id.profileLargeImage, "field 'mProfileLargeImage' and method 'onProfileLargeImageClick'");
        target.mProfileLargeImage = (ImageView) finder.castView(view, R.id.profileLargeImage, "field 'mProfileLargeImage'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onProfileLargeImageClick();
            }
        });
    }

    @Override
    public void unbind(final T target) {
        // Only the field references are cleared, so the target must not touch these views again
        // until it is bound again.
        target.mBlurredImage = null;
        target.mImageView = null;
        target.mNameView = null;
        target.mLastActivity = null;
        target.mLargeImageArea = null;
        target.mProfileLargeImage = null;
    }
}
