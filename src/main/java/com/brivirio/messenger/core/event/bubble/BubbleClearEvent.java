/*
 * An event whose payload is a Bubble, or which is built from an exception instead; each
 * constructor only forwards its argument to BaseEvent.
 */
package com.brivirio.messenger.core.event.bubble;

import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.core.event.BaseEvent;

public class BubbleClearEvent extends BaseEvent<Bubble> {
    public BubbleClearEvent(Bubble bubble) {
        super(bubble);
    }

    public BubbleClearEvent(Exception ex) {
        super(ex);
    }
}
