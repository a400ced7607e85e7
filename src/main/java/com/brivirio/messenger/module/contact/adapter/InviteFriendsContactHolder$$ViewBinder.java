/*
 * Fills an InviteFriendsContactHolder's header, divider and content views from its row view, all
 * three required. It sets them back to null on unbind so the holder drops its view references.
 */
package com.brivirio.messenger.module.contact.adapter;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class InviteFriendsContactHolder$$ViewBinder<T extends com.brivirio.messenger.module.contact.adapter.InviteFriendsContactHolder>
        implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        target.headerView = finder.findRequiredView(source, R.id.header, "field 'headerView'");
        target.dividerView = finder.findRequiredView(source, R.id.divider, "field 'dividerView'");
        // castView also checks that the contentLayout view is a LinearLayout before assigning it.
        target.contentLayout = finder.castView(finder.findRequiredView(source, R.id.contentLayout, "field 'contentLayout'"), R.id.contentLayout, "field 'contentLayout'");
    }

    @Override
    public void unbind(T target) {
        target.headerView = null;
        target.dividerView = null;
        target.contentLayout = null;
    }
}
