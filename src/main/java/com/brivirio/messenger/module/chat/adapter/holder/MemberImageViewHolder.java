/*
 * Image message holder that records the URL and status it last loaded, so a caller can tell
 * whether a reload is needed. It exposes its image view as the shared-element view for
 * transitions.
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

public class MemberImageViewHolder extends MemberMediaViewHolder {

    @Bind(R.id.attachmentGif)
    public TextView attachmentGif;

    private Uri mLoadedUrl;

    private MessageStatus mMessageStatus;

    @Bind(R.id.bgOverlayContainer)
    public View mBgOverlayContainer;

    /**
     * Returns false only when a URL was recorded and both the URL and the status match it. For
     * example, after setLoadedUrlAndStatus(u, s), isNeedLoad(u, s) is false while isNeedLoad(null,
     * s) is true.
     */
    public boolean isNeedLoad(Uri url, MessageStatus status) {
        return mLoadedUrl == null || url == null || !mLoadedUrl.equals(url) || !mMessageStatus.equals(status);
    }

    public void setLoadedUrlAndStatus(Uri loadedUrl, MessageStatus status) {
        this.mLoadedUrl = loadedUrl;
        this.mMessageStatus = status;
    }

    public MemberImageViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public List<View> getViewsForTransition() {
        return Collections.<View>singletonList(imageView);
    }
}
