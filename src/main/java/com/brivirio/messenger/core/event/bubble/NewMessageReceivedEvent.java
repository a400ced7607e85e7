/*
 * An event whose payload is a Message, paired with a Bubble held in a field of its own, or built
 * from an exception instead.
 */
package com.brivirio.messenger.core.event.bubble;

import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.core.event.BaseEvent;

public class NewMessageReceivedEvent extends BaseEvent<Message> {
    /**
     * Stays null when the event is built from an exception, so getBubble returns null on that
     * path.
     */
    private Bubble mBubble;

    public NewMessageReceivedEvent(Message occurrence, Bubble bubble) {
        super(occurrence);
        mBubble = bubble;
    }

    public NewMessageReceivedEvent(Exception ex) {
        super(ex);
    }

    public Bubble getBubble() {
        return mBubble;
    }
}
