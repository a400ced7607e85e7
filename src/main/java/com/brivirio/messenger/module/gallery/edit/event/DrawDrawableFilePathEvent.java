/*
 * Event that pairs a media item with a file path string. Both are set once at construction, and
 * the item goes to BaseEvent's constructor.
 */
package com.brivirio.messenger.module.gallery.edit.event;

import com.brivirio.messenger.core.event.BaseEvent;
import com.brivirio.messenger.module.gallery.entity.FullMediaItem;

public class DrawDrawableFilePathEvent extends BaseEvent<FullMediaItem> {
    private String filePath;

    public DrawDrawableFilePathEvent(FullMediaItem data, String filePath) {
        super(data);
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }
}
