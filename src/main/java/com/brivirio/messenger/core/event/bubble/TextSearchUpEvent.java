/*
 * Only its type differs from TextSearchEvent; each constructor forwards unchanged to the parent.
 */
package com.brivirio.messenger.core.event.bubble;

public class TextSearchUpEvent extends TextSearchEvent {

    public TextSearchUpEvent(String top, Long bubbleId) {
        super(top, bubbleId);
    }

    public TextSearchUpEvent(Exception ex) {
        super(ex);
    }
}
