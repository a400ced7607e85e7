/*
 * Only its type differs from TextSearchEvent; both constructors pass their arguments unchanged to
 * the parent.
 */
package com.brivirio.messenger.core.event.bubble;

public class TextSearchDownEvent extends TextSearchEvent {

    public TextSearchDownEvent(String top, Long bubbleId) {
        super(top, bubbleId);
    }

    public TextSearchDownEvent(Exception ex) {
        super(ex);
    }
}
