/*
 * Date and time helpers built on the default Calendar and time zone. The formatters render time
 * labels for chats, polls, logs and last-seen text, switching between time only, day and month, or
 * full date, depending on how far back the date is. Other methods answer calendar questions such
 * as same day, today, yesterday or days in a month, and map the current weekday and time to the
 * values used by Settings and DaysUtils. Durations given in seconds are rounded to the largest
 * whole unit, for plural-aware display or for the bare count.
 */
package com.brivirio.messenger.utils;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.local.Settings;
import com.brivirio.messenger.module.settings.disturb.DaysUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateTimeUtils {

    /**
     * These formatters are shared static instances and use the default locale for month names.
     */
    private static DateFormat mTimeFormat = new SimpleDateFormat("HH:mm");
    private static DateFormat mDateFormat = new SimpleDateFormat("d. MMM HH:mm");
    private static DateFormat mLOG = new SimpleDateFormat("HH:mm:ss");
    private static DateFormat mLastYearDateFormat = new SimpleDateFormat("d. MMM yyyy HH:mm");

    // Each week day maps to its own bit flag, Monday being the lowest
    public static int getTodayWeekDay() {
        Calendar calendar = Calendar.getInstance();
        // The first day of the week does not change DAY_OF_WEEK, so the mapping to Settings
        // constants depends only on the weekday.
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        switch (dayOfWeek) {
            case Calendar.MONDAY: return Settings.DAY_MONDAY;
            case Calendar.TUESDAY: return Settings.DAY_TUESDAY;
            case Calendar.WEDNESDAY: return Settings.DAY_WEDNESDAY;
            case Calendar.THURSDAY: return Settings.DAY_THURSDAY;
            case Calendar.FRIDAY: return Settings.DAY_FRIDAY;
            case Calendar.SATURDAY: return Settings.DAY_SATURDAY;
            case Calendar.SUNDAY: return Settings.DAY_SUNDAY;
        }
        return 0;
    }

    /**
     * Compares year, month and day of month in the default time zone; the time of day is ignored.
     */
    public static boolean isSameDay(Date date1, Date date2) {
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date2);
        boolean sameYear = cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR);
        boolean sameMonth = cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH);
        boolean sameDay = cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH);
        return (sameDay && sameMonth && sameYear);
    }

    public static int getTimeNow() {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        // The current hour and minute are packed by DaysUtils into the single int it uses for
        // time-of-day values.
        return DaysUtils.timeFromHourAndMinut(hour, minute);
    }

    /**
     * Returns the number of days in the given month (0-based, as Calendar.MONTH) of the given
     * year; month 1 of a leap year gives 29.
     */
    public static int dayOfMonth(int month, int year) {
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        // Setting the day to 1 first means the day can never exceed the target month's length, so
        // a current day of 31 cannot roll a month such as February into the next one.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.YEAR, year);
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    public static int getField(Date date, int field) {
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        calendar.setTime(date);
        return calendar.get(field);
    }

    /**
     * Month is 0-based. The hour, minute and second are not reset, so the result keeps the current
     * time of day.
     */
    public static Date getDate(int day, int month, int year) {
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.YEAR, year);
        return calendar.getTime();
    }

    public static String getFormatInterval(Date date) {
        if (date == null) {
            return "";
        }
        final Calendar now = Calendar.getInstance();
        final Calendar receivedTime = Calendar.getInstance();
        receivedTime.setTime(date);
        // The year must match before DAY_OF_YEAR is compared; otherwise the same day number in
        // another year would look like today.
        if (now.get(Calendar.YEAR) == receivedTime.get(Calendar.YEAR)) {
            if (now.get(Calendar.DAY_OF_YEAR) == receivedTime.get(Calendar.DAY_OF_YEAR)) {
                return mTimeFormat.format(date);
            }
            return mDateFormat.format(date);
        }
        return mLastYearDateFormat.format(date);
    }

    public static String getFormatForPoll(Date date) {
        return mLastYearDateFormat.format(date);
    }

    public static String getFormatForLog(Date date) {
        return mLOG.format(date);
    }

    /**
     * Always returns only "HH:mm", whatever the date, or "" for null.
     */
    public static String getFormatIntervalForChat(Date date) {
        if (date == null) {
            return "";
        }
        final Calendar receivedTime = Calendar.getInstance();
        receivedTime.setTime(date);
        return mTimeFormat.format(date);
    }

    /**
     * format uses SimpleDateFormat pattern syntax; a new formatter is built on every call.
     */
    public static String dateToString(Date date, String format) {
        DateFormat formatter = new SimpleDateFormat(format);
        return formatter.format(date);
    }

    /**
     * Returns local midnight of the given date, with all time fields including milliseconds set to
     * zero.
     */
    public static Date removeHoursMinutesSeconds(Date updateTime) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(updateTime);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public static boolean isYesterday(Date date) {
        Calendar today = Calendar.getInstance();
        // "Yesterday" here is the calendar day of the instant exactly 24 hours before now,
        // compared by year and day of year.
        today.setTime(new Date(new Date().getTime() - DateUtils.DAY_IN_MILLIS));
        final Calendar timeToCheck = Calendar.getInstance();
        timeToCheck.setTime(date);
        if (today.get(Calendar.YEAR) == timeToCheck.get(Calendar.YEAR)
                && today.get(Calendar.DAY_OF_YEAR) == timeToCheck.get(Calendar.DAY_OF_YEAR)) {
            return true;
        }
        return false;
    }

    public static boolean isToday(Date date) {
        Calendar today = Calendar.getInstance();
        today.setTime(new Date());
        final Calendar timeToCheck = Calendar.getInstance();
        timeToCheck.setTime(date);
        if (today.get(Calendar.YEAR) == timeToCheck.get(Calendar.YEAR)
                && today.get(Calendar.DAY_OF_YEAR) == timeToCheck.get(Calendar.DAY_OF_YEAR)) {
            return true;
        }
        return false;
    }

    /**
     * A zero duration gets a dedicated resource string; all other values are passed to
     * secondsToHumanReadable.
     */
    public static CharSequence formatInterval(Context context, long duration ) {
        if (duration == 0) {
            return context.getString(R.string.interval_none);
        }
        return secondsToHumanReadable(context, duration);
    }

    /**
     * Formats a duration in seconds for display to the user. For example, "7 days", "24 hours",
     * "15 minutes", "1 second", "12 seconds".
     */
    public static CharSequence secondsToHumanReadable(Context context, long timeout) {
        timeout *= DateUtils.SECOND_IN_MILLIS;  // normalize to ms to simplify the computations below

        Resources r = context.getResources();

        // The largest unit that fits is chosen, and adding half a unit before dividing rounds to
        // the nearest whole number: 90 seconds gives (90000+30000)/60000 = 2 minutes, and 23.5
        // hours gives 24 hours.
        if (timeout >= DateUtils.DAY_IN_MILLIS) {
            final int count = (int)((timeout + DateUtils.DAY_IN_MILLIS/2) / DateUtils.DAY_IN_MILLIS);
            return r.getQuantityString(R.plurals.duration_days, count, count);
        } else if (timeout >= DateUtils.HOUR_IN_MILLIS) {
            final int count = (int)((timeout + DateUtils.HOUR_IN_MILLIS/2) / DateUtils.HOUR_IN_MILLIS);
            return r.getQuantityString(R.plurals.duration_hours, count, count);
        } else if (timeout >= DateUtils.MINUTE_IN_MILLIS) {
            final int count = (int)((timeout + DateUtils.MINUTE_IN_MILLIS/2) / DateUtils.MINUTE_IN_MILLIS);
            return r.getQuantityString(R.plurals.duration_minutes, count, count);
        } else {
            final int count = (int)((timeout + DateUtils.SECOND_IN_MILLIS/2) / DateUtils.SECOND_IN_MILLIS);
            return r.getQuantityString(R.plurals.duration_seconds, count, count);
        }
    }

    /**
     * Produces the same rounded count as secondsToHumanReadable without its unit, so callers can
     * select plural forms themselves; 36 hours gives (129600000+43200000)/86400000 = 2.
     */
    public static int secondsToHumanReadableForPluralCount(Context context, long timeout) {

        timeout *= DateUtils.SECOND_IN_MILLIS;  // normalize to ms to simplify the computations below

        if (timeout >= DateUtils.DAY_IN_MILLIS) {
            final int count = (int)((timeout + DateUtils.DAY_IN_MILLIS/2) / DateUtils.DAY_IN_MILLIS);
            return count;
        } else if (timeout >= DateUtils.HOUR_IN_MILLIS) {
            final int count = (int)((timeout + DateUtils.HOUR_IN_MILLIS/2) / DateUtils.HOUR_IN_MILLIS);
            return count;
        } else if (timeout >= DateUtils.MINUTE_IN_MILLIS) {
            final int count = (int)((timeout + DateUtils.MINUTE_IN_MILLIS/2) / DateUtils.MINUTE_IN_MILLIS);
            return count;
        } else {
            final int count = (int)((timeout + DateUtils.SECOND_IN_MILLIS/2) / DateUtils.SECOND_IN_MILLIS);
            return count;
        }
    }

    /**
     * "timestamp" in seconds
     *
     * @param day "day" is also in seconds
     */
    public static boolean checkTimestampInRange(long day, long timestamp) {

        long timestamp_millis = timestamp * DateUtils.SECOND_IN_MILLIS;

        // The day start is local midnight of the day containing the "day" instant, and the window
        // runs exactly 24 hours from there.
        long startDateMillis = getStartOfDayInMillis(day * DateUtils.SECOND_IN_MILLIS);
        long endDateMillis = startDateMillis + DateUtils.DAY_IN_MILLIS;

        // Both ends are inclusive, so a timestamp exactly at the next local midnight still counts
        // as in range.
        if (timestamp_millis >= startDateMillis && timestamp_millis <= endDateMillis) {
            return true;
        }

        return false;
    }

    private static long getStartOfDayInMillis(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(millis));
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTimeInMillis();
    }

}
