/*
 * An event that carries the sound search item whose playback stopped.
 */
package com.brivirio.messenger.module.search.viewer.audio.event;

import com.brivirio.messenger.common.server.facade.impl.search.SoundSearchItem;
import com.brivirio.messenger.core.event.BaseEvent;

public class StopEvent extends BaseEvent<SoundSearchItem> {
    public StopEvent(SoundSearchItem data) {
        super(data);
    }
}
