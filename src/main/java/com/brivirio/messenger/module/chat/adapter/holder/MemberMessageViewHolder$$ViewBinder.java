/*
 * ButterKnife binder for MemberMessageViewHolder. bind lets the BaseMessageHolder binder fill the
 * inherited fields first, then looks up the avatar, short-name and user-name views in source;
 * unbind runs the parent step and then nulls those three fields.
 */
package com.brivirio.messenger.module.chat.adapter.holder;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class MemberMessageViewHolder$$ViewBinder<T extends MemberMessageViewHolder> extends BaseMessageHolder$$ViewBinder<T> {
    @Override
    public void bind(ButterKnife.Finder finder, T target, Object source) {
        super.bind(finder, target, source);
        // findOptionalView returns null when the layout lacks the id, so a layout without these
        // views still binds without error.
        target.mAvatarView = finder.castView(finder.findOptionalView(source, R.id.avatar, null), R.id.avatar, "field 'mAvatarView'");
        target.mContactShortNameView = finder.castView(finder.findOptionalView(source, R.id.contactShortName, null), R.id.contactShortName, "field 'mContactShortNameView'");
        target.mUserName = finder.castView(finder.findOptionalView(source, R.id.userName, null), R.id.userName, "field 'mUserName'");
    }

    @Override
    public void unbind(T target) {
        super.unbind(target);
        target.mAvatarView = null;
        target.mContactShortNameView = null;
        target.mUserName = null;
    }
}
