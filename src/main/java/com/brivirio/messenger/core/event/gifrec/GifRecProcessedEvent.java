/*
 * Carries a String path as BaseEvent payload, or an Exception in its place.
 */
package com.brivirio.messenger.core.event.gifrec;

import com.brivirio.messenger.core.event.BaseEvent;

public class GifRecProcessedEvent extends BaseEvent<String> {
    public GifRecProcessedEvent(String path) {
        super(path);
    }

    public GifRecProcessedEvent(Exception e) {
        super(e);
    }
}
