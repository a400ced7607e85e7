/*
 * Generated ButterKnife binder that wires the cropper screen's layout into a CropperActivity. bind
 * looks up the editable image and OK button and stores them in the target's fields, then attaches
 * debouncing click listeners that call the OK and cancel handlers. unbind clears the two stored
 * fields but leaves the listeners on the views.
 */
package com.brivirio.messenger.module.gallery.cropper;

import android.view.View;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class CropperActivity$$ViewBinder<T extends com.brivirio.messenger.module.gallery.cropper.CropperActivity> implements ButterKnife.ViewBinder<T> {
    @Override public void bind(final butterknife.ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // findRequiredView fails with the quoted description if the layout lacks the id, so a
        // layout change surfaces at bind time.
        view = finder.findRequiredView(source, R.id.editable_image, "field 'mEditPhotoView'");
        target.mEditPhotoView = finder.castView(view, R.id.editable_image, "field 'mEditPhotoView'");
        view = finder.findRequiredView(source, R.id.okButton, "field 'mOkButton' and method 'onOkButtonClick'");
        target.mOkButton = finder.castView(view, R.id.okButton, "field 'mOkButton'");
        // The debouncing listener drops a second click that arrives right after the first, so one
        // tap cannot run the handler twice.
        view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
            @Override public void doClick(
                    android.view.View p0
            ) {
                target.onOkButtonClick();
            }
        });
        // The cancel button is not kept in a field, so unbind has nothing to clear for it.
        view = finder.findRequiredView(source, R.id.cancelButton, "method 'onCancelButtonClick'");
        view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
            @Override public void doClick(
                    android.view.View p0
            ) {
                target.onCancelButtonClick();
            }
        });
    }

    @Override public void unbind(T target) {
        target.mEditPhotoView = null;
        target.mOkButton = null;
    }
}
