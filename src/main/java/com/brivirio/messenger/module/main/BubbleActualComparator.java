package com.brivirio.messenger.module.main;

import com.brivirio.messenger.common.db.Bubble;

import java.util.Comparator;

/**
 * Orders the bubble list by what is current: fixed (pinned) bubbles first, in the order they were
 * fixed, then the others with the most recent sent or received message first. Ties keep a stable
 * order by id.
 */
public class BubbleActualComparator implements Comparator<Bubble> {

    @Override
    public int compare(Bubble first, Bubble second) {
        long firstFix = valueOf(first.getFixIndex());
        long secondFix = valueOf(second.getFixIndex());
        boolean firstFixed = firstFix != 0;
        boolean secondFixed = secondFix != 0;
        if (firstFixed != secondFixed) {
            return firstFixed ? -1 : 1;
        }
        if (firstFixed && firstFix != secondFix) {
            return firstFix < secondFix ? -1 : 1;
        }

        long firstTime = lastActivity(first);
        long secondTime = lastActivity(second);
        if (firstTime != secondTime) {
            return firstTime > secondTime ? -1 : 1;
        }
        long firstId = valueOf(first.getId());
        long secondId = valueOf(second.getId());
        return firstId == secondId ? 0 : (firstId > secondId ? -1 : 1);
    }

    private static long lastActivity(Bubble bubble) {
        return Math.max(valueOf(bubble.getLastReceiveTime()), valueOf(bubble.getLastSendTime()));
    }

    private static long valueOf(Long value) {
        return value != null ? value : 0L;
    }
}
