/*
 * Static helpers for two packed int formats. The first is a bit mask of weekdays, where callers
 * pass one day's mask to set, clear, test or switch. The second is a time of day stored as hour *
 * 100 + minute, which can be built, split and checked against a range.
 */
package com.brivirio.messenger.module.settings.disturb;

public final class DaysUtils {
    private DaysUtils() {
    }

    public static int setDay(int daysBitMask, int dayOfWeekMask) {
        return daysBitMask | dayOfWeekMask;
    }

    public static int unsetDay(int daysBitMask, int dayOfWeekMask) {
        return daysBitMask & ~dayOfWeekMask;
    }

    public static boolean isSetDay(int daysBitMask, int dayOfWeekMask) {
        return (daysBitMask & dayOfWeekMask) != 0;
    }

    /**
     * Sets the day's bits when set is true and clears them otherwise. For example, mask 17 with
     * day 16 and set false gives 1.
     */
    public static int change(int daysBitMask, int dayOfWeekMask, boolean set) {
        if (set) {
            return DaysUtils.setDay(daysBitMask, dayOfWeekMask);
        } else {
            return DaysUtils.unsetDay(daysBitMask, dayOfWeekMask);
        }
    }

    // Times are encoded as hour * 100 + minute; a range with from >= to wraps past midnight.
    public static boolean isTimeBetween(int hourAndMinute, int from, int to) {
        // Both ends count as inside the range. For example, from 900 to 1700 matches 900, 1200 and
        // 1700.
        if (from < to) {
            if (from <= hourAndMinute && hourAndMinute <= to) {
                return true;
            } else {
                return false;
            }
        } else {
            // When from equals to, this branch matches every time from 0 to 2359. For example,
            // from 2200 to 600 matches 2330 and 500 but not 1200.
            if ((from <= hourAndMinute && hourAndMinute <= 2359) || (0 <= hourAndMinute && hourAndMinute <= to)) {
                return true;
            } else {
                return false;
            }
        }
    }

    public static int timeFromHourAndMinut(int hour, int minute) {
        // The result splits back correctly only while minute stays below 100. For example, 13 and
        // 45 give 1345, and hourFromTime and minuteFromTime return 13 and 45 from it.
        return hour * 100 + minute;
    }

    public static int hourFromTime(int time) {
        return time / 100;
    }

    public static int minuteFromTime(int time) {
        return time % 100;
    }
}
