/*
 * Wires a ChatSearchPanelHelper to its layout: the parent binder sets the search input, then the
 * close view and both arrow views are looked up by resource id, and unbind clears them.
 */
package com.brivirio.messenger.module.home;

import android.view.View;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class ChatSearchPanelHelper$$ViewBinder<T extends com.brivirio.messenger.module.home.ChatSearchPanelHelper> extends SearchPanelHelper$$ViewBinder<T> {
    @Override public void bind(ButterKnife.Finder finder, T target, Object source) {
        // Running the parent first sets the inherited search input, and findRequiredView fails if
        // any id is missing from the source.
        super.bind(finder, target, source);

        View view;
        view = finder.findRequiredView(source, R.id.close, "field 'mCloseButton'");
        target.mCloseButton = view;
        view = finder.findRequiredView(source, R.id.arrowDown, "field 'mArrowDownButton'");
        target.mArrowDownButton = view;
        view = finder.findRequiredView(source, R.id.arrowUp, "field 'mArrowUpButton'");
        target.mArrowUpButton = view;
    }

    @Override public void unbind(T target) {
        super.unbind(target);

        target.mCloseButton = null;
        target.mArrowDownButton = null;
        target.mArrowUpButton = null;
    }
}
