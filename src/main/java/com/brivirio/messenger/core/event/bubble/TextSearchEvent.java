/*
 * A search event whose String payload goes to BaseEvent while a bubble id is kept beside it for
 * getBubbleId. The exception constructor leaves that id null.
 */
package com.brivirio.messenger.core.event.bubble;

import com.brivirio.messenger.core.event.BaseEvent;

public class TextSearchEvent extends BaseEvent<String> {

    private Long bubbleId;

    public TextSearchEvent(String top, Long bubbleId) {
        super(top);
        this.bubbleId = bubbleId;
    }

    public Long getBubbleId() {
        return bubbleId;
    }

    public TextSearchEvent(Exception ex) {
        super(ex);
    }
}
