/*
 * Answers whether a bubble is selected; BubbleAdapter implements it.
 */
package com.brivirio.messenger.module.home.view;

import com.brivirio.messenger.common.db.Bubble;

public interface BubbleSelectedProvider {
    boolean isSelected(Bubble bubble);
}
