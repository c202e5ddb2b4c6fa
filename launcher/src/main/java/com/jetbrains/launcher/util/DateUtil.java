/*
 * Formats the current time as either a readable timestamp or a digits-only one, both with
 * millisecond precision. SimpleDateFormat is not thread-safe, so each thread lazily gets its own
 * formatter through ThreadLocal.
 */
package com.jetbrains.launcher.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

public class DateUtil {
    @NotNull
    private static final ThreadLocal<DateFormat> myPrettyDateFormat = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        }
    };
    @NotNull
    private static final ThreadLocal<DateFormat> mySolidDateFormat = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            // With four-digit years this yields 17 digits and no separators, so such strings
            // compare as text in time order.
            return new SimpleDateFormat("yyyyMMddHHmmssSSS");
        }
    };

    @NotNull
    public static String getPrettyDateTimeString() {
        return myPrettyDateFormat.get().format(new Date());
    }

    @NotNull
    public static String getSolidDateTimeString() {
        return mySolidDateFormat.get().format(new Date());
    }
}
