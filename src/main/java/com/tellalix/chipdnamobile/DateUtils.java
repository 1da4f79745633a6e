/*
 * Converts dates between a file-name form (yyyy-MM-dd-HH-mm-ss) and a display form (dd/MM/yyyy
 * HH:mm:ss), always in UTC with the US locale. It also checks that a display-form range is ordered
 * and spans at most 31 days. SOAP error names are mapped to ChipDnaMobileErrorCode values, with
 * SOAPError as the fallback. SOAP results are delivered to an ISOAPListener on a newly started
 * thread for each call.
 */
package com.tellalix.chipdnamobile;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date formatting helpers, SOAP error code mapping and SOAP result dispatch used in this package
 */
class DateUtils {
    private final static String FILE_FORMAT = "yyyy-MM-dd-HH-mm-ss";
    private final static String DISPLAY_FORMAT = "dd/MM/yyyy HH:mm:ss";
    private final static TimeZone UTC_ZONE = TimeZone.getTimeZone("UTC");
    private final static Locale US_LOCALE = Locale.US;

    /**
     * The Calendar step leaves the instant unchanged; the formatter's own UTC zone decides the
     * output fields, so a Date at 14:05:09 UTC formats with "-14-05-09" at the end.
     */
    static String formatFileDate(Date date) {
        Calendar cal = Calendar.getInstance(UTC_ZONE, US_LOCALE);
        cal.setTime(date);
        // A fresh SimpleDateFormat is built on each call rather than shared, as that class keeps
        // mutable state while formatting.
        DateFormat dateFormat = new SimpleDateFormat(FILE_FORMAT, US_LOCALE);
        dateFormat.setTimeZone(UTC_ZONE);
        return dateFormat.format(cal.getTime());
    }

    static String formatDisplayDate(Date date) {
        Calendar cal = Calendar.getInstance(UTC_ZONE, US_LOCALE);
        cal.setTime(date);
        DateFormat dateFormat = new SimpleDateFormat(DISPLAY_FORMAT, US_LOCALE);
        dateFormat.setTimeZone(UTC_ZONE);
        return dateFormat.format(cal.getTime());

    }

    /**
     * Parses as UTC. A failed parse becomes an IllegalArgumentException that names the expected
     * pattern and wraps the ParseException. SimpleDateFormat is lenient by default, so
     * out-of-range fields roll over instead of failing.
     */
    static Date parseFileDate(String dateString) {
        try {
            DateFormat dateFormat = new SimpleDateFormat(FILE_FORMAT,
                    US_LOCALE);
            dateFormat.setTimeZone(UTC_ZONE);
            return dateFormat.parse(dateString);
        } catch (ParseException e) {
            throw new IllegalArgumentException(
                    "Date string must be in \"" + FILE_FORMAT + "\" format, could not parse: " + dateString, e);
        }
    }

    /**
     * Same rules as parseFileDate, but for the display pattern.
     */
    static Date parseDisplayDate(String dateString) {
        try {
            DateFormat dateFormat = new SimpleDateFormat(DISPLAY_FORMAT, US_LOCALE);
            dateFormat.setTimeZone(UTC_ZONE);
            return dateFormat.parse(dateString);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Date string must be in \"" + DISPLAY_FORMAT + "\" format, could not parse: " + dateString, e);
        }
    }

    /**
     * Only reorders fields and changes separators; the time is not shifted, because both sides use
     * UTC.
     */
    static String fileToDisplay(String fileString) {
        return formatDisplayDate(parseFileDate(fileString));
    }

    /**
     * Inverse of fileToDisplay; an unparsable input throws IllegalArgumentException from
     * parseDisplayDate.
     */
    static String displayToFile(String displayString) {
        return formatFileDate(parseDisplayDate(displayString));
    }

    /**
     * Rejects null inputs, unparsable strings, a to-date earlier than or equal to the from-date,
     * and spans over 31 days.
     */
    public static void validateDateRange(String fromDate, String toDate) {
        if (fromDate == null) {
            throw new IllegalArgumentException("fromDate should not be null");
        }
        if (toDate == null) {
            throw new IllegalArgumentException("toDate should not be null");
        }
        Date parsedFromDate = DateUtils.parseDisplayDate(fromDate);
        Date parsedToDate = DateUtils.parseDisplayDate(toDate);

        if (parsedToDate.before(parsedFromDate)) {
            throw new IllegalArgumentException("fromDate should be before toDate");
        }

        if (parsedToDate.equals(parsedFromDate)) {
            throw new IllegalArgumentException("fromDate and toDate should be different");
        }

        // The span is measured in fractional days (milliseconds divided by 86,400,000). Exactly 31
        // days gives 31.0 and passes, while 31 days plus one second gives about 31.00001 and
        // fails.
        double days = (double) (parsedToDate.getTime() - parsedFromDate.getTime()) / (1000 * 60 * 60 * 24);
        if (days > 31) {
            throw new IllegalArgumentException("The range between fromDate and toDate cannot be longer than 31 days");
        }
    }


    /**
     * Names must match exactly, case included; any other string, empty included, maps to
     * SOAPError. A null errorCode throws NullPointerException.
     */
    static ChipDnaMobileErrorCode parseErrorCode(String errorCode) {
        if (errorCode.equals("InvalidTimeZoneOffset")) {
            return ChipDnaMobileErrorCode.InvalidTimeZoneOffset;
        }
        if (errorCode.equals("LogOnDenied")) {
            return ChipDnaMobileErrorCode.LogOnDenied;
        }
        if (errorCode.equals("LogOnManuallyDisabled")) {
            return ChipDnaMobileErrorCode.LogOnManuallyDisabled;
        }
        if (errorCode.equals("LogOnAutomaticallyDisabled")) {
            return ChipDnaMobileErrorCode.LogOnAutomaticallyDisabled;
        }
        if (errorCode.equals("LogOnLocked")) {
            return ChipDnaMobileErrorCode.LogOnLocked;
        }
        if (errorCode.equals("InvalidLoginPlatform")) {
            return ChipDnaMobileErrorCode.InvalidLoginPlatform;
        }
        return ChipDnaMobileErrorCode.SOAPError;
    }

    /**
     * Sends the error with a null result to the callback that matches the return type; any other
     * type produces no callback.
     */
    static void dispatchError(final ISOAPListener listener, SOAPService.SOAPReturnType type,
                              ChipDnaMobileErrorCode errorCode) {
        if (type == SOAPService.SOAPReturnType.TransactionStatistics) {
            notifyTransactionStatistics(listener, null, errorCode);
        } else if (type == SOAPService.SOAPReturnType.Transactions) {
            notifyTransactions(listener, (List<SOAPTransaction>) null, errorCode);
        } else if (type == SOAPService.SOAPReturnType.ExtendedTransaction) {
            notifyTransaction(listener, null, errorCode);
        }
    }

    /**
     * Each notify method starts its own thread, so callbacks run asynchronously, and their order
     * relative to other notifications is not fixed.
     */
    static void notifyTransactions(final ISOAPListener listener,
                                   final List<SOAPTransaction> transactions,
                                   final ChipDnaMobileErrorCode errorCode) {
        new Thread() {
            public void run() {
                listener.retrievedTransactions(transactions, errorCode);
            }
        }.start();
    }

    static void notifyTransactionStatistics(final ISOAPListener listener,
                                            final List<SOAPTransactionStatistics> transactions,
                                            final ChipDnaMobileErrorCode errorCode) {
        new Thread() {
            public void run() {
                listener.retrievedTransactionStatistics(transactions, errorCode);
            }
        }.start();
    }

    static void notifyTransaction(final ISOAPListener listener,
                                  final SOAPExtendedTransaction transaction,
                                  final ChipDnaMobileErrorCode errorCode) {
        new Thread() {
            public void run() {
                listener.retrievedTransaction(transaction, errorCode);
            }
        }.start();
    }


}
