/*
 * Binds the search panel's text input by resource id and clears it on unbind; the chat search
 * binder extends this one and calls it first.
 */
package com.brivirio.messenger.module.home;

import android.view.View;
import android.widget.EditText;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class SearchPanelHelper$$ViewBinder<T extends com.brivirio.messenger.module.home.SearchPanelHelper> implements ButterKnife.ViewBinder<T> {
    @Override public void bind(ButterKnife.Finder finder, T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.searchInput, "field 'mSearchInputView'");
        // Fails with the field name if the id is absent or the view is not an EditText.
        target.mSearchInputView = finder.<EditText>castView(view, R.id.searchInput, "field 'mSearchInputView'");
    }

    @Override public void unbind(T target) {
        target.mSearchInputView = null;
    }
}
