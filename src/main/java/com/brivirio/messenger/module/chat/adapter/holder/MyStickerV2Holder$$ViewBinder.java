/*
 * Binds the optional sticker image and status icon for the second sticker holder, after the
 * message binder's fields. Both are released on unbind.
 */
package com.brivirio.messenger.module.chat.adapter.holder;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class MyStickerV2Holder$$ViewBinder<T extends MyStickerV2Holder> extends MessageHolder$$ViewBinder<T> {
    @Override
    public void bind(ButterKnife.Finder finder, T target, Object source) {
        super.bind(finder, target, source);

        View view;
        view = finder.findOptionalView(source, R.id.sticker, null);
        target.stickerView = (ImageView) finder.castView(view, R.id.sticker, "field 'stickerView'");
        // This repeats the status icon binding because the holder extends the general message
        // holder, not the outgoing holder that would supply it.
        view = finder.findOptionalView(source, R.id.messageStatus, null);
        target.mMessageStatusView = (ImageView) finder.castView(view, R.id.messageStatus, "field 'mMessageStatusView'");
    }

    @Override
    public void unbind(T target) {
        super.unbind(target);

        target.stickerView = null;
        target.mMessageStatusView = null;
    }
}
