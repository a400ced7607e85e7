/*
 * Assigns a PhoneBookContactHolder's eight view fields from its row view by id and sets them all
 * back to null on unbind. Required views must exist in the layout or the lookup fails, while
 * optional ones are simply left null.
 */
package com.brivirio.messenger.module.contact.adapter;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.BrivirioCircleImageView;

public class PhoneBookContactHolder$$ViewBinder<T extends com.brivirio.messenger.module.contact.adapter.PhoneBookContactHolder> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        target.avatarView = finder.castView(finder.findRequiredView(source, R.id.avatar, "field 'avatarView'"), R.id.avatar, "field 'avatarView'");
        // Name, invite button and header are optional lookups, so layouts without those ids leave
        // the fields null.
        target.nameView = finder.castView(finder.findOptionalView(source, R.id.name, null), R.id.name, "field 'nameView'");
        target.phoneNumberView = finder.castView(finder.findRequiredView(source, R.id.phoneNumber, "field 'phoneNumberView'"), R.id.phoneNumber, "field 'phoneNumberView'");
        target.inviteButton = finder.castView(finder.findOptionalView(source, R.id.inviteButton, null), R.id.inviteButton, "field 'inviteButton'");
        target.contentLayout = finder.castView(finder.findRequiredView(source, R.id.contentLayout, "field 'contentLayout'"), R.id.contentLayout, "field 'contentLayout'");
        // headerView and dividerView are stored as plain Views, so no type check is made for them.
        target.headerView = finder.findOptionalView(source, R.id.header, null);
        target.blockedView = finder.castView(finder.findRequiredView(source, R.id.blocked, "field 'blockedView'"), R.id.blocked, "field 'blockedView'");
        target.dividerView = finder.findRequiredView(source, R.id.divider, "field 'dividerView'");
    }

    @Override
    public void unbind(T target) {
        target.avatarView = null;
        target.nameView = null;
        target.phoneNumberView = null;
        target.inviteButton = null;
        target.contentLayout = null;
        target.headerView = null;
        target.blockedView = null;
        target.dividerView = null;
    }
}
