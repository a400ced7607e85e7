package com.brivirio.messenger.utils;

import com.brivirio.messenger.LoggerProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;

public final class DebugUtils {

    private static final Logger logger = LoggerProvider.getLogger(DebugUtils.class.getSimpleName());

    private DebugUtils() {
        // NOP
    }

    /**
     * Net creations minus destructions per fully qualified class name; a destroy without a
     * matching create drives the count below zero.
     */
    private final static HashMap<String, Integer> map = new HashMap<>();

    /**
     * Custom function increments memory fix value
     */
    public static void fixCreate(Object obj) {
        synchronized (map) {
            String key = obj.getClass().getName();
            Integer mapFixInteger = map.get(key);
            if (mapFixInteger == null) {
                mapFixInteger = 0;
            }
            mapFixInteger++;
            map.put(key, mapFixInteger);
        }
    }

    /**
     * Custom function decrements memory fix value
     */
    public static void fixDestroy(Object obj) {
        fixDestroy(obj, false);
    }

    /**
     * Same as fixCreate but subtracts one, and can log the class name.
     */
    public static void fixDestroy(Object obj, boolean isLogInfo) {
        synchronized (map) {
            String key = obj.getClass().getName();
            Integer mapFixInteger = map.get(key);
            if (mapFixInteger == null) {
                mapFixInteger = 0;
            }
            mapFixInteger--;
            map.put(key, mapFixInteger);
            if (isLogInfo) {
                logger.debug("Memory Fix finalize {}", key);
            }
        }
    }

    public static void fixMemoryUsageAt(String point) {
        Runtime rt = Runtime.getRuntime();
        // Runtime figures are converted to whole megabytes by integer division, so any value under
        // 1 MB logs as 0.
        long memoryUsed = (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024);
        long memoryFree = rt.freeMemory() / (1024 * 1024);
        long heapSize = rt.maxMemory() / (1024 * 1024);
        long heapAllocatedSize = rt.totalMemory() / (1024 * 1024);

        logger.debug("MemoryUsage heap {} mb\t total {} mb" + "\t used {} mb \t free {} mb \t at point {}", Long.valueOf(heapSize), Long.valueOf(heapAllocatedSize), Long.valueOf(memoryUsed), Long.valueOf(memoryFree), point);
    }

    /**
     * Printing point in code with msg
     */
    public static void fixPoint(Object obj, String msg) {
        String key = obj.getClass().getName();
        logger.debug("Memory Fix point {}@{} message : {}", key, obj.hashCode(), msg);
    }

    public static void printLog() {
        synchronized (map) {
            logger.debug("Memory Fix time {}", System.currentTimeMillis());
            // The counts are copied into a TreeMap so that the log lists classes in name order.
            Map<String, Integer> sortedMap = new TreeMap<>(map);
            for (Map.Entry<String, Integer> entry : sortedMap.entrySet()) {
                logger.debug("Memory Fix: {} = {}", entry.getKey(), entry.getValue());
            }
        }
    }
}
