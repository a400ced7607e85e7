/*
 * Callbacks for adding, clicking and long-clicking bubbles, satellite items and info; the adapter
 * calls onBubbleDisplayed on every bind.
 */
package com.brivirio.messenger.module.home.view;

import com.brivirio.messenger.common.db.Bubble;

public interface BubbleListener {

    void onAdd(Bubble bubble);

    void onBubbleClick(Bubble bubble);

    void onBubbleLongClick(Bubble bubble);

    void onSatelliteItemClick(Bubble bubble);

    void onSatelliteItemLongClick(Bubble bubble);

    void onBubbleInfoClick(Bubble bubble);

    void onBubbleDisplayed(Bubble bubble);
}
