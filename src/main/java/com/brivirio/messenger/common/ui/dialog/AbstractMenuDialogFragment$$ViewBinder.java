/*
 * Binds AbstractMenuDialogFragment's title and content views from the inflated layout by resource
 * id, failing if either id is missing, and clears both references on unbind.
 */
package com.brivirio.messenger.common.ui.dialog;

import android.view.View;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class AbstractMenuDialogFragment$$ViewBinder<T extends AbstractMenuDialogFragment> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(ButterKnife.Finder finder, final T target, Object source) {
        target.mTitleView = finder.castView((View) finder.findRequiredView(source, R.id.dialogTitle, "field 'mTitleView'"), R.id.dialogTitle, "field 'mTitleView'");
        target.mContentView = finder.castView((View) finder.findRequiredView(source, R.id.dialogContent, "field 'mContentView'"), R.id.dialogContent, "field 'mContentView'");
    }

    @Override
    public void unbind(T target) {
        target.mTitleView = null;
        target.mContentView = null;
    }
}
