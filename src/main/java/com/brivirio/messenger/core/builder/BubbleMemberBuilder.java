/*
 * Fluent builder for BubbleMember: initDefaults creates the member and must come before any other
 * call, the with methods overwrite single fields, and build returns the same instance rather than
 * a copy.
 */
package com.brivirio.messenger.core.builder;

import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.db.BubbleMember;
import com.brivirio.messenger.common.db.Contact;
import com.brivirio.messenger.common.db.GroupRole;

public class BubbleMemberBuilder {

    private BubbleMember mBubbleMember;

    /**
     * Delegates with color -1, so a member built this way carries -1 unless withCopy later
     * replaces it.
     */
    public BubbleMemberBuilder initDefaults(){
        initDefaults(-1);

        return this;
    }

    public BubbleMemberBuilder initDefaults(int color){
        mBubbleMember = new BubbleMember();

        mBubbleMember.setIsInviteSent(false);
        mBubbleMember.setRole(GroupRole.MEMBER);
        mBubbleMember.setColor(color);
        mBubbleMember.setIsLeft(false);
        mBubbleMember.setMarkForSend(true);

        return this;
    }

    public BubbleMemberBuilder withContact(Contact contact){
        mBubbleMember.setContact(contact);
        return this;
    }

    public BubbleMemberBuilder withBubble(Bubble bubble){
        mBubbleMember.setBubble(bubble);
        return this;
    }

    public BubbleMemberBuilder withRole(GroupRole role){
        mBubbleMember.setRole(role);
        return this;
    }

    public BubbleMemberBuilder withIsInviteSent(boolean isInviteSent){
        mBubbleMember.setIsInviteSent(isInviteSent);
        return this;
    }

    /**
     * Takes the contact, color, invite flag, role and bubble id from source; the bubble object,
     * the left flag and the send mark keep the values already set here.
     */
    public BubbleMemberBuilder withCopy(BubbleMember source){
        mBubbleMember.setContact(source.getContact());
        mBubbleMember.setColor(source.getColor());
        mBubbleMember.setIsInviteSent(source.getIsInviteSent());
        mBubbleMember.setRole(source.getRole());
        mBubbleMember.setBubbleId(source.getBubbleId());

        return this;
    }

    public BubbleMember build(){
        return  mBubbleMember;
    }
}
