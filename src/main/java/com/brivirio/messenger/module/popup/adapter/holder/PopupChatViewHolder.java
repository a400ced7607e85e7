/*
 * Root view holder of the popup chat list. Its constructor binds the annotated views with
 * ButterKnife, and color holds a per-row color that the video delegate uses as the thumbnail
 * placeholder.
 */
package com.brivirio.messenger.module.popup.adapter.holder;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class PopupChatViewHolder extends RecyclerView.ViewHolder {

    public int color;

    @Nullable
    @Bind(R.id.replyDivider)
    public View mReplyDivider;
    @Nullable
    @Bind(R.id.replyToArea)
    public ViewGroup mReplyToArea;

    public PopupChatViewHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }

}
