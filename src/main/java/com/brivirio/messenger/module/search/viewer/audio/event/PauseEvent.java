/*
 * An event that carries the sound search item whose playback paused.
 */
package com.brivirio.messenger.module.search.viewer.audio.event;

import com.brivirio.messenger.common.server.facade.impl.search.SoundSearchItem;
import com.brivirio.messenger.core.event.BaseEvent;

public class PauseEvent extends BaseEvent<SoundSearchItem> {
    public PauseEvent(SoundSearchItem data) {
        super(data);
    }
}
