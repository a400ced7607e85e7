/*
 * Binds a grouped-image row. After the reply fields from the ChatViewHolder binder, it looks up
 * the sender header views, then four parallel image slots, then the message area and the more
 * label. Each slot is made of an image, a blackout overlay, a progress view and a time label. Only
 * the three header views are optional; every other id must exist, so a layout with fewer than four
 * slots cannot use this holder. Unbind clears every field in the same order.
 */
package com.brivirio.messenger.module.chat.adapter.holder;

import android.view.View;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class MemberGroupedImageMessageViewHolder$$ViewBinder<T extends MemberGroupedImageMessageViewHolder> extends ChatViewHolder$$ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    // Avatar, short name and user name are looked up optionally and stay null when the layout
    // lacks them.
    view = finder.findOptionalView(source, R.id.avatar, null);
    target.mAvatarView = finder.castView(view, R.id.avatar, "field 'mAvatarView'");
    view = finder.findOptionalView(source, R.id.contactShortName, null);
    target.mContactShortNameView = finder.castView(view, R.id.contactShortName, "field 'mContactShortNameView'");
    view = finder.findOptionalView(source, R.id.userName, null);
    target.mUserName = finder.castView(view, R.id.userName, "field 'mUserName'");
    // From here on every lookup is required and throws an error naming the field. A layout missing
    // image4, for example, fails binding instead of leaving that slot null.
    view = finder.findRequiredView(source, R.id.image1, "field 'image1'");
    target.image1 = finder.castView(view, R.id.image1, "field 'image1'");
    view = finder.findRequiredView(source, R.id.image2, "field 'image2'");
    target.image2 = finder.castView(view, R.id.image2, "field 'image2'");
    view = finder.findRequiredView(source, R.id.image3, "field 'image3'");
    target.image3 = finder.castView(view, R.id.image3, "field 'image3'");
    view = finder.findRequiredView(source, R.id.image4, "field 'image4'");
    target.image4 = finder.castView(view, R.id.image4, "field 'image4'");
    // The blackout views are kept as plain View, so no cast is done for them.
    view = finder.findRequiredView(source, R.id.blackout1, "field 'blackout1'");
    target.blackout1 = view;
    view = finder.findRequiredView(source, R.id.blackout2, "field 'blackout2'");
    target.blackout2 = view;
    view = finder.findRequiredView(source, R.id.blackout3, "field 'blackout3'");
    target.blackout3 = view;
    view = finder.findRequiredView(source, R.id.blackout4, "field 'blackout4'");
    target.blackout4 = view;
    // The progress views are cast to LoadingProgressViewV2, so a view of another class with the
    // same id makes binding throw.
    view = finder.findRequiredView(source, R.id.progress1, "field 'progress1'");
    target.progress1 = finder.castView(view, R.id.progress1, "field 'progress1'");
    view = finder.findRequiredView(source, R.id.progress2, "field 'progress2'");
    target.progress2 = finder.castView(view, R.id.progress2, "field 'progress2'");
    view = finder.findRequiredView(source, R.id.progress3, "field 'progress3'");
    target.progress3 = finder.castView(view, R.id.progress3, "field 'progress3'");
    view = finder.findRequiredView(source, R.id.progress4, "field 'progress4'");
    target.progress4 = finder.castView(view, R.id.progress4, "field 'progress4'");
    view = finder.findRequiredView(source, R.id.messageArea, "field 'mMessageArea'");
    target.mMessageArea = view;
    view = finder.findRequiredView(source, R.id.more, "field 'more'");
    target.more = finder.castView(view, R.id.more, "field 'more'");
    // The time ids are messageTime1 to messageTime4, while the fields are time1 to time4; the
    // message in each lookup names the field.
    view = finder.findRequiredView(source, R.id.messageTime1, "field 'time1'");
    target.time1 = finder.castView(view, R.id.messageTime1, "field 'time1'");
    view = finder.findRequiredView(source, R.id.messageTime2, "field 'time2'");
    target.time2 = finder.castView(view, R.id.messageTime2, "field 'time2'");
    view = finder.findRequiredView(source, R.id.messageTime3, "field 'time3'");
    target.time3 = finder.castView(view, R.id.messageTime3, "field 'time3'");
    view = finder.findRequiredView(source, R.id.messageTime4, "field 'time4'");
    target.time4 = finder.castView(view, R.id.messageTime4, "field 'time4'");
  }

  @Override public void unbind(T target) {
    super.unbind(target);

    // Runs after the parent has cleared the reply fields, so the holder keeps no view references
    // once unbound.
    target.mAvatarView = null;
    target.mContactShortNameView = null;
    target.mUserName = null;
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
  }
}
