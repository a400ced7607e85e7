package com.brivirio.messenger.module.main;

import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.db.Contact;

/**
 * Taps on a bubble row: the row, its avatar, or a long press on the row.
 */
public interface OnBubbleClickListener {

    void onBubbleClick(Bubble bubble);

    void onBubbleAvatarClick(Bubble bubble);

    void onBubbleLongClick(Bubble bubble);

    void onCallClick(Contact contact);
}
