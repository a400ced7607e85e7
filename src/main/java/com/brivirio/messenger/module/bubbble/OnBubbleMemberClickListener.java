/*
 * Callbacks for taps on a member row and, separately, on its avatar.
 */
package com.brivirio.messenger.module.bubbble;

import com.brivirio.messenger.common.db.BubbleMember;

public interface OnBubbleMemberClickListener {
    public void onBubbleMemberClick(BubbleMember bubbleMember);
    public void onBubbleMemberAvatarClick(BubbleMember bubbleMember);
}
