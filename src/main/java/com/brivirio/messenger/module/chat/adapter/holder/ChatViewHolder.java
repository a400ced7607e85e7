/*
 * Root holder for chat list rows. Because it binds views in its constructor, every subclass gets
 * its annotated fields filled just by calling super.
 */
package com.brivirio.messenger.module.chat.adapter.holder;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.R;

import java.util.List;

/**
 * 기본 ViewHolder - Quote 컨테이너 (replyToArea) 를 설정합니다.
 */
public class ChatViewHolder extends RecyclerView.ViewHolder {

    @Nullable
    @Bind(R.id.replyToArea)
    public ViewGroup mReplyToArea;
    @Nullable
    @Bind(R.id.replyDivider)
    public View mReplyDivider;

    public List<ValueAnimator> mValueAnimators;
    public int color;

    public ChatViewHolder(View itemView) {
        super(itemView);
        // ButterKnife binds by the runtime class. A field initializer in a subclass would
        // therefore run after this call and overwrite the bound view.
        ButterKnife.bind(this, itemView);
    }
}
