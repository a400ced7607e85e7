/*
 * ButterKnife binder for MemberStickerV2Holder that binds the same three optional ids as the
 * MemberStickerHolder binder. It first lets the MessageHolder binder fill the time and retry
 * views, then sets the sticker, avatar and short-name fields.
 */
package com.brivirio.messenger.module.chat.adapter.holder;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class MemberStickerV2Holder$$ViewBinder<T extends MemberStickerV2Holder> extends MessageHolder$$ViewBinder<T> {
    @Override
    public void bind(ButterKnife.Finder finder, T target, Object source) {
        super.bind(finder, target, source);
        target.stickerView = finder.castView(finder.findOptionalView(source, R.id.sticker, null), R.id.sticker, "field 'stickerView'");
        target.mAvatarView = finder.castView(finder.findOptionalView(source, R.id.avatar, null), R.id.avatar, "field 'mAvatarView'");
        target.mContactShortNameView = finder.castView(finder.findOptionalView(source, R.id.contactShortName, null), R.id.contactShortName, "field 'mContactShortNameView'");
    }

    @Override
    public void unbind(T target) {
        // The parent unbind runs first and these three fields are nulled after it, mirroring the
        // order used in bind.
        super.unbind(target);
        target.stickerView = null;
        target.mAvatarView = null;
        target.mContactShortNameView = null;
    }

}
