/*
 * Poll attachment that carries only the sender jid and a numeric poll id; getType always reports
 * POLL.
 */
package com.brivirio.messenger.core.extension.attachment;

import com.brivirio.messenger.common.db.AttachmentType;

public class AttachmentPoll extends AttachmentBase {

    private long pollId;

    public AttachmentPoll(String jidFrom, long pollId) {
        super(jidFrom);
        this.pollId = pollId;
    }

    @Override
    public AttachmentType getType() {
        return AttachmentType.POLL;
    }

    public long getPollId() {
        return pollId;
    }
}
