/*
 * ButterKnife binder for MyGroupedImageMessageViewHolder. It extends the ChatViewHolder binder
 * directly, so it skips the MessageHolder time and retry fields. bind fills four parallel slots,
 * numbered 1 to 4, each with an image, a blackout view, a progress view, a time, a status and a
 * time/status container, plus a shared message area and a 'more' text view. unbind nulls all of
 * them after the parent step.
 */
package com.brivirio.messenger.module.chat.adapter.holder;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class MyGroupedImageMessageViewHolder$$ViewBinder<T extends MyGroupedImageMessageViewHolder> extends ChatViewHolder$$ViewBinder<T> {
    @Override
    public void bind(ButterKnife.Finder finder, T target, Object source) {
        super.bind(finder, target, source);
        // Every lookup in this binder is required, so a layout missing any one of these ids makes
        // bind throw an exception that names the field, rather than leaving it null.
        target.image1 = finder.castView(finder.findRequiredView(source, R.id.image1, "field 'image1'"), R.id.image1, "field 'image1'");
        target.image2 = finder.castView(finder.findRequiredView(source, R.id.image2, "field 'image2'"), R.id.image2, "field 'image2'");
        target.image3 = finder.castView(finder.findRequiredView(source, R.id.image3, "field 'image3'"), R.id.image3, "field 'image3'");
        target.image4 = finder.castView(finder.findRequiredView(source, R.id.image4, "field 'image4'"), R.id.image4, "field 'image4'");
        // Blackout views are stored as plain View, so they skip castView; the same holds for
        // mMessageArea and the time/status containers.
        target.blackout1 = finder.findRequiredView(source, R.id.blackout1, "field 'blackout1'");
        target.blackout2 = finder.findRequiredView(source, R.id.blackout2, "field 'blackout2'");
        target.blackout3 = finder.findRequiredView(source, R.id.blackout3, "field 'blackout3'");
        target.blackout4 = finder.findRequiredView(source, R.id.blackout4, "field 'blackout4'");
        // castView checks the found view against the field's type, here LoadingProgressViewV2, and
        // fails with the field name if the layout uses another class.
        target.progress1 = finder.castView(finder.findRequiredView(source, R.id.progress1, "field 'progress1'"), R.id.progress1, "field 'progress1'");
        target.progress2 = finder.castView(finder.findRequiredView(source, R.id.progress2, "field 'progress2'"), R.id.progress2, "field 'progress2'");
        target.progress3 = finder.castView(finder.findRequiredView(source, R.id.progress3, "field 'progress3'"), R.id.progress3, "field 'progress3'");
        target.progress4 = finder.castView(finder.findRequiredView(source, R.id.progress4, "field 'progress4'"), R.id.progress4, "field 'progress4'");
        // mMessageArea and more are single views shared by the whole group, not per slot.
        target.mMessageArea = finder.findRequiredView(source, R.id.messageArea, "field 'mMessageArea'");
        target.more = finder.castView(finder.findRequiredView(source, R.id.more, "field 'more'"), R.id.more, "field 'more'");
        // Field and id names differ from here on: time1 is bound from messageTime1, status1 from
        // messageStatus1 and timeStatusContainer1 from time_status_container1.
        target.time1 = finder.castView(finder.findRequiredView(source, R.id.messageTime1, "field 'time1'"), R.id.messageTime1, "field 'time1'");
        target.time2 = finder.castView(finder.findRequiredView(source, R.id.messageTime2, "field 'time2'"), R.id.messageTime2, "field 'time2'");
        target.time3 = finder.castView(finder.findRequiredView(source, R.id.messageTime3, "field 'time3'"), R.id.messageTime3, "field 'time3'");
        target.time4 = finder.castView(finder.findRequiredView(source, R.id.messageTime4, "field 'time4'"), R.id.messageTime4, "field 'time4'");
        target.status1 = finder.castView(finder.findRequiredView(source, R.id.messageStatus1, "field 'status1'"), R.id.messageStatus1, "field 'status1'");
        target.status2 = finder.castView(finder.findRequiredView(source, R.id.messageStatus2, "field 'status2'"), R.id.messageStatus2, "field 'status2'");
        target.status3 = finder.castView(finder.findRequiredView(source, R.id.messageStatus3, "field 'status3'"), R.id.messageStatus3, "field 'status3'");
        target.status4 = finder.castView(finder.findRequiredView(source, R.id.messageStatus4, "field 'status4'"), R.id.messageStatus4, "field 'status4'");
        target.timeStatusContainer1 = finder.findRequiredView(source, R.id.time_status_container1, "field 'timeStatusContainer1'");
        target.timeStatusContainer2 = finder.findRequiredView(source, R.id.time_status_container2, "field 'timeStatusContainer2'");
        target.timeStatusContainer3 = finder.findRequiredView(source, R.id.time_status_container3, "field 'timeStatusContainer3'");
        target.timeStatusContainer4 = finder.findRequiredView(source, R.id.time_status_container4, "field 'timeStatusContainer4'");
    }

    @Override
    public void unbind(T target) {
        // The parent unbind runs first, then every field set in bind is nulled so the holder no
        // longer refers to the old views.
        super.unbind(target);
        target.image1 = null;
        target.image2 = null;
        target.image3 = null;
        target.image4 = null;
        target.blackout1 = null;
        target.blackout2 = null;
        target.blackout3 = null;
        target.blackout4 = null;
        target.progress1 = null;
        target.progress2 = null;
        target.progress3 = null;
        target.progress4 = null;
        target.mMessageArea = null;
        target.more = null;
        target.time1 = null;
        target.time2 = null;
        target.time3 = null;
        target.time4 = null;
        target.status1 = null;
        target.status2 = null;
        target.status3 = null;
        target.status4 = null;
        target.timeStatusContainer1 = null;
        target.timeStatusContainer2 = null;
        target.timeStatusContainer3 = null;
        target.timeStatusContainer4 = null;
    }
}
