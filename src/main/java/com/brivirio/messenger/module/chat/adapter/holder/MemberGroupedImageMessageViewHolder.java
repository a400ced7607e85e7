/*
 * Holder for a message row that shows images in four slots. The numbered fields belong together,
 * so slot n pairs imageN with blackoutN, progressN and timeN. It extends ChatViewHolder directly
 * rather than the member message holders, so it declares its own sender views and message area.
 */
package com.brivirio.messenger.module.chat.adapter.holder;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.Bind;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.BrivirioCircleImageView;
import com.brivirio.messenger.common.ui.LoadingProgressViewV2;
import com.facebook.drawee.view.SimpleDraweeView;

public class MemberGroupedImageMessageViewHolder extends ChatViewHolder {

    /**
     * The sender header views are nullable. Code that uses them must check for null, because
     * binding leaves them unset when the layout lacks them.
     */
    @Nullable
    @Bind(R.id.avatar)
    public BrivirioCircleImageView mAvatarView;
    @Nullable
    @Bind(R.id.contactShortName)
    public TextView mContactShortNameView;
    @Nullable
    @Bind(R.id.userName)
    public TextView mUserName;
    @Bind(R.id.image1)
    public SimpleDraweeView image1;
    @Bind(R.id.image2)
    public SimpleDraweeView image2;
    @Bind(R.id.image3)
    public SimpleDraweeView image3;
    @Bind(R.id.image4)
    public SimpleDraweeView image4;
    @Bind(R.id.blackout1)
    public View blackout1;
    @Bind(R.id.blackout2)
    public View blackout2;
    @Bind(R.id.blackout3)
    public View blackout3;
    @Bind(R.id.blackout4)
    public View blackout4;
    @Bind(R.id.progress1)
    public LoadingProgressViewV2 progress1;
    @Bind(R.id.progress2)
    public LoadingProgressViewV2 progress2;
    @Bind(R.id.progress3)
    public LoadingProgressViewV2 progress3;
    @Bind(R.id.progress4)
    public LoadingProgressViewV2 progress4;
    /**
     * This class has its own message area field, separate from the one in BaseMessageHolder,
     * because it does not extend that class.
     */
    @Bind(R.id.messageArea)
    public View mMessageArea;
    @Bind(R.id.more)
    public TextView more;
    @Bind(R.id.messageTime1)
    public TextView time1;
    @Bind(R.id.messageTime2)
    public TextView time2;
    @Bind(R.id.messageTime3)
    public TextView time3;
    @Bind(R.id.messageTime4)
    public TextView time4;

    public MemberGroupedImageMessageViewHolder(View itemView) {
        super(itemView);
    }
}
