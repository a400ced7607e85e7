/*
 * Image holder that records the URI and MessageStatus of its last load, so callers can skip a
 * reload when neither has changed; it names only imageView for transitions.
 */
package com.brivirio.messenger.module.chat.adapter.holder;

import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import butterknife.Bind;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.MessageStatus;

import java.util.Collections;
import java.util.List;

public class MyImageViewHolder extends MyMediaViewHolder {
    @Bind(R.id.attachmentGif)
    public TextView attachmentGif;
    @Bind(R.id.bgOverlayContainer)
    public View mBgOverlayContainer;

    private Uri mLoadedUrl;
    private MessageStatus mMessageStatus;

    /**
     * Returns false only when a URI was recorded, the new uri is non-null and equal to it, and the
     * status is equal. For example, after setLoadedUrlAndStatus(u, s), isNeedLoad(u, s) gives
     * false, while (u, other) or (null, s) gives true.
     */
    public boolean isNeedLoad(Uri uri, MessageStatus messageStatus) {
        return mLoadedUrl == null || uri == null || !mLoadedUrl.equals(uri) || !mMessageStatus.equals(messageStatus);
    }

    /**
     * Call this after loading, so the next isNeedLoad with the same pair returns false.
     */
    public void setLoadedUrlAndStatus(Uri mLoadedUrl, MessageStatus messageStatus) {
        this.mLoadedUrl = mLoadedUrl;
        this.mMessageStatus = messageStatus;
    }

    public MyImageViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public List<View> getViewsForTransition() {
        return Collections.singletonList((View) imageView);
    }
}
