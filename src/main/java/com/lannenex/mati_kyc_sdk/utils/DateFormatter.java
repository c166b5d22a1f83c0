/*
 * Static helpers that format and parse dates in two fixed patterns. One is an ISO-8601-style
 * timestamp with milliseconds in GMT; the other is a short US-English form with abbreviated month,
 * day and year.
 */
package com.lannenex.mati_kyc_sdk.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateFormatter {

    private DateFormatter() {

    }

    /**
     * SimpleDateFormat is not thread-safe, so each thread lazily gets its own instance on its
     * first get().
     */
    private static ThreadLocal<SimpleDateFormat> sDateFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            // The quoted 'Z' is only a literal, so the zone must be set here; format writes GMT
            // and parse reads the text as GMT.
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            return simpleDateFormat;
        }
    };

    private static ThreadLocal<SimpleDateFormat> sDateFormatShort = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            // No zone is set here, so the short form uses the device's default zone, unlike the
            // long form.
            return new SimpleDateFormat("MMM dd, yyyy", Locale.US);
        }
    };

    public static String format(Date pDate) {
        return sDateFormat.get().format(pDate);
    }

    public static Date parse(String pDateStr) throws ParseException {
        return sDateFormat.get().parse(pDateStr);
    }

    public static String formatShort(Date pDate) {
        return sDateFormatShort.get().format(pDate);
    }

    public static Date parseShort(String pDateStr) throws ParseException {
        return sDateFormatShort.get().parse(pDateStr);
    }
}
