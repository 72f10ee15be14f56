/*
 * Formats the current time as date or date-time text, and turns a date into a Quartz cron for that
 * one second.
 */
package io.v.nutz.base.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

    public static String getDate() {
        // A new SimpleDateFormat for each call, because that class is not thread-safe.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    public static String getDateTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /**
     * Quartz cron that fires once, at that second
     */
    public static String getCron(Date date) {
        // Fields in Quartz order: seconds, minutes, hours, day, month, ? for day of week, then
        // year, so only that instant matches.
        return new SimpleDateFormat("ss mm HH dd MM ? yyyy").format(date);
    }
}
