/*
 * Member media holder that adds an optional attachment-length text view and names only the
 * inherited imageView as its view for transitions.
 */
package com.brivirio.messenger.module.chat.adapter.holder;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.Bind;

import com.brivirio.messenger.R;

import java.util.Collections;
import java.util.List;

public class MemberVideoViewHolder extends MemberMediaViewHolder {

    @Nullable
    @Bind(R.id.attachmentLength)
    public TextView attachmentLength;

    public MemberVideoViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * singletonList returns an immutable one-item list, so callers cannot add views to it.
     */
    @Override
    public List<View> getViewsForTransition() {
        return Collections.singletonList((View) imageView);
    }
}
