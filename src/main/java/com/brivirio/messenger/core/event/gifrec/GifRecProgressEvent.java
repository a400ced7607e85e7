/*
 * Carries a boxed Float as BaseEvent payload; it has no Exception constructor.
 */
package com.brivirio.messenger.core.event.gifrec;

import com.brivirio.messenger.core.event.BaseEvent;

public class GifRecProgressEvent extends BaseEvent<Float> {
    public GifRecProgressEvent(Float data) {
        super(data);
    }
}
