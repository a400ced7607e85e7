/*
 * Connects a BusinessContactSubGroupInfoActivity to its views. bind finds each required view by
 * id, casts it into the target's field and wires click and long-click listeners to the target's
 * handlers, and unbind clears those fields again. The group image gets two listeners on the same
 * view: a debounced click that calls onImageClick and a long click that calls onImageLongClick.
 * The large-image overlay and the image inside it both route to onProfileLargeImageClick.
 */
package com.brivirio.messenger.module.contact;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.brivirio.messenger.R;

public class BusinessContactSubGroupInfoActivity$$ViewBinder<T extends BusinessContactSubGroupInfoActivity> implements ButterKnife.ViewBinder<T> {

    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        target.mBlurredImage = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.blurred_image, "field 'mBlurredImage'"), R.id.blurred_image, "field 'mBlurredImage'");
        // The view stays in a local because three things attach to it: the field cast and both
        // listeners.
        view = (View) finder.findRequiredView(source, R.id.image, "field 'mGroupImageView', method 'onImageClick', and method 'onImageLongClick'");
        target.mGroupImageView = (ImageView) finder.castView(view, R.id.image, "field 'mGroupImageView'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onImageClick();
            }
        });

        // The long-click listener is not debounced and returns the target's result. When that
        // result is true, Android treats the long press as consumed and skips the click that would
        // follow it.
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View p0) {
                return target.onImageLongClick();
            }
        });

        target.mSubGroupNameView = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.name, "field 'mSubGroupNameView'"), R.id.name, "field 'mSubGroupNameView'");
        target.mLastActivity = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.last_activity, "field 'mLastActivity'"), R.id.last_activity, "field 'mLastActivity'");

        // This view stays a plain View with no cast, which matches the field's declared type.
        target.mLargeImageArea = (View) finder.findRequiredView(source, R.id.largeImageArea, "field 'mLargeImageArea' and method 'onProfileLargeImageClick'");
        target.mLargeImageArea.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onProfileLargeImageClick();
            }
        });


        view = (View) finder.findRequiredView(source, R.id.profileLargeImage, "field 'mProfileLargeImage' and method 'onProfileLargeImageClick'");
        target.mProfileLargeImage = (ImageView) finder.castView(view, R.id.profileLargeImage, "field 'mProfileLargeImage'");
        // Tapping the large image and tapping the area around it both run the same hide handler.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onProfileLargeImageClick();
            }
        });
    }

    @Override
    public void unbind(final T target) {
        // Only the six bound fields are cleared; the listeners set in bind remain on the views.
        target.mBlurredImage = null;
        target.mGroupImageView = null;
        target.mSubGroupNameView = null;
        target.mLastActivity = null;
        target.mLargeImageArea = null;
        target.mProfileLargeImage = null;
    }
}
