/*
 * Fills a member row's view holder: bind finds the avatar, name, status and short-name views by
 * id, casts each to its field's type and stores it, and unbind nulls all four fields.
 * findRequiredView fails when an id is absent, so every row layout given to the adapter must
 * contain all four ids.
 */
package com.brivirio.messenger.module.bubbble;

import android.view.View;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class BubbleMembersAdapter$MemberViewHolder$$ViewBinder<T extends BubbleMembersAdapter.MemberViewHolder> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {

        View view;
        view = finder.findRequiredView(source, R.id.avatar, "field 'avatarView'");
        // castView throws if a view's type does not match its field, for example an avatar that is
        // not a BrivirioImageView.
        target.avatarView = finder.castView(view, R.id.avatar, "field 'avatarView'");

        view = finder.findRequiredView(source, R.id.name, "field 'nameView'");
        target.nameView = finder.castView(view, R.id.name, "field 'nameView'");

        view = finder.findRequiredView(source, R.id.status, "field 'statusView'");
        target.statusView = finder.castView(view, R.id.status, "field 'statusView'");

        view = finder.findRequiredView(source, R.id.contactShortName, "field 'mContactShortNameView'");
        target.mContactShortNameView = finder.castView(view, R.id.contactShortName, "field 'mContactShortNameView'");
    }

    /**
     * Clearing the fields lets the holder drop its references to the row's views.
     */
    @Override
    public void unbind(T helper) {
        helper.avatarView = null;
        helper.nameView = null;
        helper.statusView = null;
        helper.mContactShortNameView = null;
    }
}
