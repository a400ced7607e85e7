/*
 * An event whose payload is a String, or which is built from an exception instead; both
 * constructors simply hand their argument to BaseEvent.
 */
package com.brivirio.messenger.core.event.bubble;

import com.brivirio.messenger.core.event.BaseEvent;

public class BubbleAvatarUploadedEvent extends BaseEvent<String> {
    public BubbleAvatarUploadedEvent(String occurrence) {
        super(occurrence);
    }

    public BubbleAvatarUploadedEvent(Exception ex) {
        super(ex);
    }
}
