/*
 * Event that pairs a media item with a FilterType fixed at construction. The item goes to
 * BaseEvent's constructor.
 */
package com.brivirio.messenger.module.gallery.edit.filter;

import com.brivirio.messenger.core.event.BaseEvent;
import com.brivirio.messenger.module.gallery.entity.FullMediaItem;

public class FilterUpdatedEvent extends BaseEvent<FullMediaItem> {
    private FilterType mFilterType;

    public FilterUpdatedEvent(FullMediaItem data, FilterType filterType) {
        super(data);
        mFilterType = filterType;
    }

    public FilterType getFilterType() {
        return mFilterType;
    }
}
