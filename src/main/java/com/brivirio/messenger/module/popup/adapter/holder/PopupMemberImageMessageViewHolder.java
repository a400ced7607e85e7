/*
 * Image row holder with a required GIF label. It offers its image view as the only view for
 * transitions, unlike the base holder, which returns null.
 */
package com.brivirio.messenger.module.popup.adapter.holder;

import android.view.View;
import android.widget.TextView;

import butterknife.Bind;

import com.brivirio.messenger.R;

import java.util.Collections;
import java.util.List;

public class PopupMemberImageMessageViewHolder extends PopupMemberMediaViewHolder {

    @Bind(R.id.attachmentGif)
    public TextView attachmentGif;

    public PopupMemberImageMessageViewHolder(View view) {
        super(view);
    }

    @Override
    public List<View> getViewsForTransition() {
        return Collections.singletonList(imageView);
    }
}
