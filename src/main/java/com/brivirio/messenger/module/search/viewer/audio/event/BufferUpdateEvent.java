/*
 * An event that carries a sound search item together with an int progress value, which getProgress
 * returns.
 */
package com.brivirio.messenger.module.search.viewer.audio.event;

import com.brivirio.messenger.common.server.facade.impl.search.SoundSearchItem;
import com.brivirio.messenger.core.event.BaseEvent;

public class BufferUpdateEvent extends BaseEvent<SoundSearchItem> {

    int mProgress;

    public BufferUpdateEvent(SoundSearchItem data, int progress) {
        super(data);
        mProgress = progress;
    }

    public int getProgress() {
        return mProgress;
    }
}
