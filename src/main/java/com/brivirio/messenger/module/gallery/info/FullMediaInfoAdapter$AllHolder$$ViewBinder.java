/*
 * Finds the required all_text view in the source and casts it into the holder's text field, then
 * sets that field back to null on unbind. The quoted string names the field in the error
 * findRequiredView raises when the view is missing.
 */
package com.brivirio.messenger.module.gallery.info;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class FullMediaInfoAdapter$AllHolder$$ViewBinder<T extends FullMediaInfoAdapter.AllHolder>
        implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.all_text, "field 'text'");
        target.text = finder.castView(view, R.id.all_text, "field 'text'");
    }

    @Override
    public void unbind(T target) {
        target.text = null;
    }
}
