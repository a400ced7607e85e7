/*
 * Callback for a tapped mention-list member, passed together with its helper.
 */
package com.brivirio.messenger.module.chat.mention;

import com.brivirio.messenger.common.db.BubbleMember;

public interface OnMentionBubbleMemberClick {

    void onMarkBubbleMemberClick(MentionHelper helper, BubbleMember bubbleMember);

}
