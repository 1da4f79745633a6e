/*
 * Holds fixed build metadata as static fields, with both dates parsed once when the class loads.
 */
package com.tellalix.chipdnamobile;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import timber.log.Timber;

class BuildInfo {
    static String versionName = "2139.65537";
    static String buildId = "213965537";
    static String commitHash = "5fc7706";
    static boolean debugEnabled;
    public static Date expiryDate = parseUtcDate("2026-03-11 15:13:05");
    public static Date buildDate = parseUtcDate("2026-03-09 09:52:17");

    private static Date parseUtcDate(String date) {
        Date result = null;
        // The US locale and UTC are fixed so the parsed instant does not depend on the phone's
        // settings. A malformed string is logged and leaves the field null.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            result = simpleDateFormat.parse(date);
        }
        catch (ParseException e) {
            Timber.wtf(e);
        }
        return result;
    }
}
