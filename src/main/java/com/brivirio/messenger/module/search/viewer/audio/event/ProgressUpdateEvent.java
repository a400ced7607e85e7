/*
 * An event that carries the sound search item whose playback position changed.
 */
package com.brivirio.messenger.module.search.viewer.audio.event;

import com.brivirio.messenger.common.server.facade.impl.search.SoundSearchItem;
import com.brivirio.messenger.core.event.BaseEvent;

public class ProgressUpdateEvent extends BaseEvent<SoundSearchItem> {
    public ProgressUpdateEvent(SoundSearchItem data) {
        super(data);
    }
}
