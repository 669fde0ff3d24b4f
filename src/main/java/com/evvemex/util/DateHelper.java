/*
 * Static helpers that build, read and print dates through a new Calendar or SimpleDateFormat made
 * on each call, so no formatter is shared between threads. All of them use the device's default
 * time zone, and formatting fixes the locale to US so digits and names come out the same on every
 * device.
 */
package com.evvemex.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date building, parsing and formatting in the device's time zone.
 */
public class DateHelper {

    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * @param month counted from 0, as Calendar counts it
     */
    public static Date toDate(int year, int month, int day, int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance();
        // Clearing first zeroes the milliseconds and the other fields that the instance took from
        // the current time, so equal arguments always give equal dates.
        calendar.clear();
        calendar.set(year, month, day, hour, minute, second);
        return calendar.getTime();
    }

    /**
     * @return 1 for Sunday to 7 for Saturday
     */
    public static int extractDayOfWeek(Date date) {
        return extract(date, Calendar.DAY_OF_WEEK);
    }

    public static int extractYear(Date date) {
        return extract(date, Calendar.YEAR);
    }

    /**
     * @return the date of a "yyyy-MM-dd HH:mm:ss" text, or null when it is not one
     */
    public static Date parseDateTime(String text) {
        if (StringHelper.isEmpty(text)) return null;
        try {
            SimpleDateFormat format = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US);
            // Strict parsing rejects out-of-range parts such as month 13, where lenient parsing
            // would roll them into the next year.
            format.setLenient(false);
            return format.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String doFormatDate(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    private static int extract(Date date, int field) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(field);
    }
}
