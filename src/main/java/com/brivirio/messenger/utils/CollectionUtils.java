/*
 * Null-safe element access and splitting for lists and collections. The message-list helpers look
 * inside a GroupedMessage by applying findFirst and findLast to both the outer list and the
 * group's own messages.
 */
package com.brivirio.messenger.utils;

import com.brivirio.messenger.common.GroupedMessage;
import com.brivirio.messenger.common.db.Message;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Null-safe helpers for lists and collections.
 */
public class CollectionUtils {

    private CollectionUtils() {
    }

    /**
     * The first element, or null for a null or empty list.
     */
    public static <T> T findFirst(List<T> list) {
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    /**
     * The last element, or null for a null or empty list.
     */
    public static <T> T findLast(List<T> list) {
        return list == null || list.isEmpty() ? null : list.get(list.size() - 1);
    }

    /**
     * Like findFirst, but a GroupedMessage in first place gives the first message of its group, so
     * the result is always a stored message.
     */
    public static Message findFirstWithGrouped(List<Message> messages) {
        Message first = findFirst(messages);
        if (first instanceof GroupedMessage) {
            Message inner = findFirst(((GroupedMessage) first).getGroupedMessages());
            // A group with no messages yields the GroupedMessage entry itself.
            return inner != null ? inner : first;
        }
        return first;
    }

    /**
     * Like findLast, but a GroupedMessage in last place gives the last message of its group.
     */
    public static Message findLastWithGrouped(List<Message> messages) {
        Message last = findLast(messages);
        if (last instanceof GroupedMessage) {
            Message inner = findLast(((GroupedMessage) last).getGroupedMessages());
            // Same fallback as in findFirstWithGrouped when the group is empty.
            return inner != null ? inner : last;
        }
        return last;
    }

    /**
     * The element the collection's iterator returns last (the most recently inserted one for a
     * LinkedHashSet), or null for a null or empty collection.
     */
    public static <T> T getLastElement(Collection<T> collection) {
        if (collection == null || collection.isEmpty()) {
            return null;
        }
        // Lists are read by index instead of walking the whole iterator.
        if (collection instanceof List) {
            return findLast((List<T>) collection);
        }
        // For other collections every element is visited once to reach the last. For unordered
        // sets the result depends on the set's iteration order.
        T last = null;
        Iterator<T> iterator = collection.iterator();
        while (iterator.hasNext()) {
            last = iterator.next();
        }
        return last;
    }

    /**
     * Splits the list into consecutive sublists of size elements each, the last one possibly
     * shorter. Example: 5 elements with size 2 give [a, b], [c, d], [e]. The sublists are copies.
     */
    public static <T> List<List<T>> partition(List<T> list, int size) {
        // The size is checked before the list, so a non-positive size throws even for a null or
        // empty list.
        if (size <= 0) {
            throw new IllegalArgumentException("size must be positive: " + size);
        }
        if (list == null || list.isEmpty()) {
            // This empty result is immutable, so callers can't add to it.
            return Collections.emptyList();
        }
        List<List<T>> result = new ArrayList<>();
        for (int start = 0; start < list.size(); start += size) {
            int end = Math.min(start + size, list.size());
            // Copying detaches each chunk from the source, so later changes to the source list
            // don't reach the result. A subList view would also fail once the source is
            // structurally changed.
            result.add(new ArrayList<>(list.subList(start, end)));
        }
        return result;
    }
}
