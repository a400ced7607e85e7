/*
 * Binds BubContactHolder's fields to views in the item layout and nulls them on unbind. Most
 * lookups use findOptionalView with no description, so a layout lacking one of those ids leaves
 * the field null, matching the @Nullable fields; the short-name, connection-status and blocked
 * views are required, so every layout used with this holder must contain those three ids or
 * binding fails.
 */
package com.brivirio.messenger.module.contact.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.BriviRioEmojTextView;
import com.brivirio.messenger.common.ui.BrivirioImageView;

@SuppressWarnings({"unchecked", "UnusedParameters"})
public class BubContactHolder$$ViewBinder<T extends BubContactHolder> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // The View local is reused for each optional lookup that also needs a typed cast; plain
        // View fields skip castView.
        view = (View) finder.findOptionalView(source, R.id.avatar, null);
        target.avatarView = (BrivirioImageView) finder.castView(view, R.id.avatar, "field 'avatarView'");
        view = (View) finder.findOptionalView(source, R.id.name, null);
        target.nameView = (TextView) finder.castView(view, R.id.name, "field 'nameView'");
        view = (View) finder.findOptionalView(source, R.id.status, null);
        target.statusView = (BriviRioEmojTextView) finder.castView(view, R.id.status, "field 'statusView'");
        target.dividerView = (View) finder.findOptionalView(source, R.id.divider, null);
        target.contentLayout = (View) finder.findOptionalView(source, R.id.contentLayout, null);
        target.groupNameContainer = (View) finder.findOptionalView(source, R.id.groupNameContainer, null);
        view = (View) finder.findOptionalView(source, R.id.groupName, null);
        target.groupName = (TextView) finder.castView(view, R.id.groupName, "field 'groupName'");
        // Required lookups throw with the field description when the id is absent instead of
        // returning null.
        target.mContactShortNameView = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.contactShortName, "field 'mContactShortNameView'"), R.id.contactShortName, "field 'mContactShortNameView'");
        target.onlineStatusView = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.connectionStatus, "field 'onlineStatusView'"), R.id.connectionStatus, "field 'onlineStatusView'");
        target.blockedView = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.blocked, "field 'blockedView'"), R.id.blocked, "field 'blockedView'");
        target.verified = (View) finder.findOptionalView(source, R.id.verified, null);
        view = (View) finder.findOptionalView(source, R.id.verifiedIcon, null);
        target.verifiedIcon = (ImageView) finder.castView(view, R.id.verifiedIcon, "field 'verifiedIcon'");
    }

    @Override
    public void unbind(T target) {
        // Every field set in bind is cleared here, so the holder keeps no view references after
        // unbind; subclass binders add their own fields after calling super.
        target.avatarView = null;
        target.nameView = null;
        target.statusView = null;
        target.dividerView = null;
        target.contentLayout = null;
        target.groupNameContainer = null;
        target.groupName = null;
        target.mContactShortNameView = null;
        target.onlineStatusView = null;
        target.blockedView = null;
        target.verified = null;
        target.verifiedIcon = null;
    }
}
