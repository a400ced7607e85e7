/*
 * Base holder for message rows that have a message area plus optional text, attachment, bottom and
 * tag views, all filled by the ButterKnife binder.
 */
package com.brivirio.messenger.module.chat.adapter.holder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import butterknife.Bind;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.BriviRioEmojTextView;

import java.util.List;

public class BaseMessageHolder extends MessageHolder {
    @Nullable
    @Bind(R.id.messageText)
    public BriviRioEmojTextView mMessageTextView;
    @Nullable
    @Bind(R.id.messageAttachmentView)
    public ViewGroup mMessageAttachmentView;
    @Nullable
    @Bind(R.id.bottomLayout)
    public View mBottomLayout;
    @Nullable
    @Bind(R.id.tag_container)
    public LinearLayout mTagContainer;

    @Bind(R.id.messageArea)
    public View mMessageArea;

    public BaseMessageHolder(View itemView) {
        super(itemView);
    }

    /**
     * Returns null here, meaning there are no shared-element views. Subclasses such as the image
     * holder override it, so callers must handle a null result.
     */
    public List<View> getViewsForTransition() {
        return null;
    }

}
