/*
 * Connects the five dialog views in the inflated layout to AbstractDialogFragment's fields by
 * resource id when ButterKnife.bind is called. Unbind nulls them again, so a destroyed view
 * hierarchy stays unreachable through the fragment.
 */
package com.brivirio.messenger.common.ui.dialog;

import android.view.View;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class AbstractDialogFragment$$ViewBinder<T extends AbstractDialogFragment> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(ButterKnife.Finder finder, final T target, Object source) {
        // findRequiredView throws an exception naming the field if the layout lacks the id;
        // castView then casts the view to the field's declared type.
        target.mTitleView = finder.castView((View) finder.findRequiredView(source, R.id.dialogTitle, "field 'mTitleView'"), R.id.dialogTitle, "field 'mTitleView'");
        target.mSubtitleView = finder.castView((View) finder.findRequiredView(source, R.id.dialogSubtitle, "field 'mSubtitleView'"), R.id.dialogSubtitle, "field 'mSubtitleView'");
        target.mContentView = finder.castView((View) finder.findRequiredView(source, R.id.dialogContent, "field 'mContentView'"), R.id.dialogContent, "field 'mContentView'");
        target.mButton1 = finder.castView((View) finder.findRequiredView(source, R.id.dialogButton1, "field 'mButton1'"), R.id.dialogButton1, "field 'mButton1'");
        target.mButton2 = finder.castView((View) finder.findRequiredView(source, R.id.dialogButton2, "field 'mButton2'"), R.id.dialogButton2, "field 'mButton2'");
    }

    @Override
    public void unbind(T target) {
        target.mTitleView = null;
        target.mSubtitleView = null;
        target.mContentView = null;
        target.mButton1 = null;
        target.mButton2 = null;
    }
}
