/*
 * Event that pairs a media item with an int drawableRes value. Both are set once at construction,
 * and the item goes to BaseEvent's constructor.
 */
package com.brivirio.messenger.module.gallery.edit.event;

import com.brivirio.messenger.core.event.BaseEvent;
import com.brivirio.messenger.module.gallery.entity.FullMediaItem;

public class DrawDrawableResEvent extends BaseEvent<FullMediaItem> {
    private int drawableRes;

    public DrawDrawableResEvent(FullMediaItem data, int drawableRes) {
        super(data);
        this.drawableRes = drawableRes;
    }

    public int getDrawableRes() {
        return drawableRes;
    }
}
