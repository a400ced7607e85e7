/*
 * Base holder for popup chat message rows. It adds the message area, which every row layout must
 * contain, plus optional text, attachment, tag, container and bottom views that stay null when
 * absent. getViewsForTransition returns null here; PopupMemberImageMessageViewHolder overrides it.
 */
package com.brivirio.messenger.module.popup.adapter.holder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.Bind;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.BriviRioEmojTextView;

import java.util.List;

public class PopupBaseMessageHolder extends PopupChatViewHolder {

    @Bind(R.id.messageArea)
    public View mMessageArea;

    @Nullable
    @Bind(R.id.msgAreaContainer)
    public LinearLayout mMsgAreaContainer;

    @Nullable
    @Bind(R.id.messageText)
    public BriviRioEmojTextView mMessageTextView;

    @Nullable
    @Bind(R.id.messageAttachmentView)
    public ViewGroup mMessageAttachmentView;

    @Nullable
    @Bind(R.id.messageTag)
    public TextView mMessageTagView;

    @Nullable
    @Bind(R.id.bottomLayout)
    public View mBottomLayout;

    public PopupBaseMessageHolder(View view) {
        super(view);
    }

    public List<View> getViewsForTransition() {
        return null;
    }

}
