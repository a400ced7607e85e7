/*
 * Holder for a grouped-image row with four image slots, extending ChatViewHolder directly. Each
 * slot from 1 to 4 has its own image, blackout, progress, time, status and container fields, and
 * all of them are bound as required views.
 */
package com.brivirio.messenger.module.chat.adapter.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.LoadingProgressViewV2;
import com.facebook.drawee.view.SimpleDraweeView;

public class MyGroupedImageMessageViewHolder extends ChatViewHolder {

    /**
     * The image fields share an index with the blackout, progress, time, status and container
     * fields below, so slot n uses every field ending in n.
     */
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

    @Bind(R.id.messageArea)
    public View mMessageArea;

    /**
     * Unlike the slot fields, more is a single text view for the whole row.
     */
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

    @Bind(R.id.messageStatus1)
    public ImageView status1;
    @Bind(R.id.messageStatus2)
    public ImageView status2;
    @Bind(R.id.messageStatus3)
    public ImageView status3;
    @Bind(R.id.messageStatus4)
    public ImageView status4;

    @Bind(R.id.time_status_container1)
    public View timeStatusContainer1;
    @Bind(R.id.time_status_container2)
    public View timeStatusContainer2;
    @Bind(R.id.time_status_container3)
    public View timeStatusContainer3;
    @Bind(R.id.time_status_container4)
    public View timeStatusContainer4;

    public MyGroupedImageMessageViewHolder(View itemView) {
        super(itemView);
    }
}
