package com.tellalix.chipdnamobile;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Contains helper methods for parsing dates and evaluating expiry.
 */
class DateUtil {

    /**
     * The slash pattern is formatted and parsed in the device's default time zone. The hyphen
     * pattern always uses UTC.
     */
    static final String SLASH_DATE_PATTERN = "dd/MM/yyyy HH:mm:ss";

    private static final String HYPHEN_DATE_PATTERN = "yyyy-MM-dd-HH-mm-ss";

    private static final TimeZone UTC_ZONE = TimeZone.getTimeZone("UTC");

    private static final Locale US_LOCALE = Locale.US;


    /**
     * Formats a {@link Date} in the same format as the rest of the API.
     * @param date The date to format.
     * @return A string value of the presented date.
     */
    static String formatSlashDate(final Date date) {
        // A new SimpleDateFormat per call, since instances are not thread-safe.
        SimpleDateFormat slashDateFormat = new SimpleDateFormat(SLASH_DATE_PATTERN, US_LOCALE);
        return slashDateFormat.format(date);
    }

    /**
     * Formats a {@link Date} in the same format as the rest of the API.
     * @param date The date to format.
     * @return A string value of the presented date.
     */
    static String formatHyphenDate(final Date date) {
        SimpleDateFormat hyphenDateFormat = new SimpleDateFormat(HYPHEN_DATE_PATTERN, US_LOCALE);
        hyphenDateFormat.setTimeZone(UTC_ZONE);
        return hyphenDateFormat.format(date);
    }
    
	/**
	 * Parse a date time of format dd/MM/yyyy HH:mm:ss.
	 * @param dateAndTime A date time in format dd/MM/yyyy HH:mm:ss
	 * @return A {@link Date} object.
	 * @throws IllegalArgumentException if the DateTime is not in correct format dd/MM/yyyy HH:mm:ss
	 */
	static Date parseSlashDate(final String dateAndTime) {
		Date result = null;
		try {
            // SimpleDateFormat is lenient by default, so out-of-range fields roll over instead of
            // failing.
            SimpleDateFormat slashDateFormat = new SimpleDateFormat(SLASH_DATE_PATTERN, US_LOCALE);
			result = slashDateFormat.parse(dateAndTime);
		} catch (ParseException e) {
			throw new IllegalArgumentException("Date string must be in \"" + SLASH_DATE_PATTERN + "\" format, could not parse: " + dateAndTime, e);
		}
		return result;
	}

	/**
	 * Parse a UTC date time of format yyyy-MM-dd-HH-mm-ss.
	 * @param dateAndTime A date time in format yyyy-MM-dd-HH-mm-ss
	 * @return A {@link Date} object.
	 * @throws IllegalArgumentException if the DateTime is not in correct format yyyy-MM-dd-HH-mm-ss
	 */
	static Date parseHyphenDate(final String dateAndTime) {
		Date result = null;
		try {
            SimpleDateFormat hyphenDateFormat = new SimpleDateFormat(HYPHEN_DATE_PATTERN, US_LOCALE);
            hyphenDateFormat.setTimeZone(UTC_ZONE);
            result = hyphenDateFormat.parse(dateAndTime);
		} catch (ParseException e) {
			throw new IllegalArgumentException("Date string must be in \"" + HYPHEN_DATE_PATTERN + "\" format, could not parse: " + dateAndTime, e);
		}
		return result;
	}


    /**
     * Swaps the date value from slash to hyphen.
     * @param inputDate The date as a String in "dd/MM/yyyy HH:mm:ss" format.
     * @return The date as a String in "yyyy-MM-dd-HH-mm-ss" format.
     */
    static String slashToHyphen(final String inputDate) {
        Date date = parseSlashDate(inputDate);
        // Reads local time and writes UTC. On a UTC+1 device "01/06/2020 12:00:00" becomes
        // "2020-06-01-11-00-00".
        return formatHyphenDate(date);
    }


    /**
     * Swaps the date value from hyphen to slash
     * @param inputDate The date as a String in "yyyy-MM-dd-HH-mm-ss" format.
     * @return The date as a String in "dd/MM/yyyy HH:mm:ss" format.
     */
    static String hyphenToSlash(final String inputDate) {
        // Reads UTC and writes local time, the reverse of slashToHyphen.
        Date date = parseHyphenDate(inputDate);
        return formatSlashDate(date);
    }


    /**
     * Swaps the date value to UTC.
     * @param inputDate The date as a String in "dd/MM/yyyy HH:mm:ss" format.
     * @return The date as a String in UTC "dd/MM/yyyy HH:mm:ss" format.
     */
    static String toUtcSlash(final String inputDate) {
        Date date = parseSlashDate(inputDate);
        SimpleDateFormat utcFormat = new SimpleDateFormat(SLASH_DATE_PATTERN, US_LOCALE);
        utcFormat.setTimeZone(UTC_ZONE);
        return utcFormat.format(date);
    }

    /**
     * Builds a checked code.
     *
     * @param nut The Near Unique Time stamp.
     * @param ust The Unique Sequence Number, read from the smart-card.
     * @param pan The PAN as a string.
     * @return A 4 digit checked code in a String.
     * @throws NumberFormatException If the input parameters are not an expected format.
     */
    static String buildCheckedCode(final String nut, final String ust, final String pan) {

        String checked = "";
        int checkedNumber = 0;

        // Minutes and seconds of the UTC stamp as a number: "2020-06-01-11-07-45" gives 745.
        int nutMinuteSeconds = Integer.parseInt(formatMinuteSecond(nut));
        // Keeps only the last four characters of ust. "12345" gives 2345.
        int ustMaxFourDigits = Integer.parseInt(ust.length() > 4 ? ust.substring(ust.length() - 4) : ust);
        // The sum can reach 5959 + 9999 = 15958, so it is trimmed to its last 4 digits below. 745
        // + 2345 gives "3090".
        checkedNumber = nutMinuteSeconds + ustMaxFourDigits;

        checked = checked + checkedNumber;

        if(checked.length() < 4) {
            while(checked.length() < 4) {
                checked = "0" + checked;
            }
        }
        else if(checked.length() > 4) {
            checked = checked.substring(checked.length() - 4);
        }

        // For "3090" the check digit is 8, giving "30908", or "08" for a PAN starting 34 or 37.
        String checkDigit = luhnCheckDigit(checked);

        //if the PAN is an "American Express" card.
        if(pan != null && pan.length() > 0 && (pan.startsWith("34") || pan.startsWith("37"))) {
            checked = checked.substring(checked.length() - 1) + checkDigit;
        }

        else {
            checked = checked + checkDigit;
        }

        return checked;
    }

    /**
     * Generate a Luhn Check Digit
     * @param number The number to validate
     * @return A single digit check digit.
     */
    private static String luhnCheckDigit(final String number)
    {
        int[] digits = toDigits(number);

        int sum = 0;
        // Doubles every second digit starting at the rightmost, because the check digit will be
        // appended on the right. A doubled 7 adds 1 + 4.
        for (int i = digits.length - 1; i >= 0; i -= 2) {
            int temp = digits[i];
            temp = temp * 2;
            int[] digits2 = toDigits("" + temp);

            for (int j = 0; j < digits2.length; j++) {
                sum += digits2[j];
            }
            if (i > 0) {
                sum += digits[i - 1];
            }
        }
        if (sum % 10 == 0) {
            return "0";
        }
        // sum - (sum / 10) * 10 is sum % 10, so this gives 1 to 9. The next line then adds 0.
        sum = 10 - (sum - ((sum / 10) * 10));
        sum = sum + ((sum / 10) * 10);

        return "" + sum;
    }

    private static int[] toDigits(final String number) {
        int[] digits = new int[number.length()];
        for (int i = 0; i < number.length(); i++) {
            // A non-digit character throws NumberFormatException.
            digits[i] = Integer.parseInt("" + number.charAt(i));
        }
        return digits;
    }

    private static String formatMinuteSecond(String dateTime)
    {
        Date date = parseHyphenDate(dateTime);
        Calendar calendar = Calendar.getInstance(UTC_ZONE, US_LOCALE);
        calendar.setTime(date);
        // The "mmss" pattern yields four digits, minute then second, in UTC.
        SimpleDateFormat hhmmss = new SimpleDateFormat("mmss", US_LOCALE);
        hhmmss.setTimeZone(UTC_ZONE);

        return hhmmss.format(calendar.getTime());
    }

    /**
     * Compares the numeric value: "0042" against 100 is true. A non-numeric value throws
     * NumberFormatException.
     */
    static boolean isValueBelow(String value, int minDigits)
    {
        long lValue = Long.parseLong(value);
        return (lValue < minDigits);
    }

    /**
     * Checks the window period against the DateAndTime value.
     * @param offlineQueueEntry The {@link OfflineQueueEntry} to check against.
     * @return {@code true} if the offline voucher has expired (i.e. outside of the VoucherTTL window).
     */
    static boolean isExpired(OfflineQueueEntry offlineQueueEntry) {
        String dateTime = offlineQueueEntry.getDateTime();
        if (dateTime == null) {
            throw new IllegalArgumentException("dateAndTime should not be null");
        }
        // The date-time must be a UTC hyphen date. Otherwise IllegalArgumentException is thrown.
        Date entryDateTime = parseHyphenDate(dateTime);
        Date nowDateTime = new Date();
        // calculate the time elapsed since the processed date on the multiple operation, in seconds
        long timeElapsed = (nowDateTime.getTime() - entryDateTime.getTime()) / 1000;

        // the TTL can either be for an auth, or a deferred auth so we need to check the request type
        // in the offline queue entry
        long timeToLive = ChipDnaMobileProperties.getInstance().getOfflineTimeToLive();

        // Deferred auths use their own TTL. Elapsed seconds equal to the TTL are not yet expired.
        if (offlineQueueEntry.getRequestType() == OfflineRequest.OfflineRequestType.DeferredAuth) {
            timeToLive = ChipDnaMobileProperties.getInstance().getDeferredAuthTimeToLive();
        }

        return timeElapsed > timeToLive;
    }

    /**
     * Checks the multiples against the last-retry value.
     * @param offlineQueueEntry The {@link OfflineQueueEntry} to check against.
     * @return {@code true} if the offline voucher is outside of the VoucherLifetime window, or if it
     * has no last-retry value.
     */
    static boolean isStale(OfflineQueueEntry offlineQueueEntry) {

        String multipleDateTime = offlineQueueEntry.getLastRetry();

        // A missing or empty last retry always counts as stale.
        if(multipleDateTime == null || multipleDateTime.length() == 0) {
            return true;
        }
        Date multipleDateObject = parseHyphenDate(multipleDateTime);
        Date nowDateTime = new Date();
        long timeElapsed = (nowDateTime.getTime() - multipleDateObject.getTime()) / 1000;

        // use the deferred auth lifetime if it's a deferred auth
        long lifetime = ChipDnaMobileProperties.getInstance().getOfflineVoucherLifetime();

        if (offlineQueueEntry.getRequestType() == OfflineRequest.OfflineRequestType.DeferredAuth) {
            lifetime = ChipDnaMobileProperties.getInstance().getDeferredAuthVoucherLifetime();
        }

        return timeElapsed > lifetime;

    }


    /**
     * Checks whether the current merchant config allows offline transactions for the given amount.
     * @param transactionAmount The amount for the offline transaction.
     * @return {@code true} if the transaction is allowed otherwise {@code false}.
     * @throws ChipDnaMobileException Throws if there is a problem accessing the pending vouchers in the queue.
     */
    static boolean isOfflineAllowed(final String transactionAmount) throws ChipDnaMobileException {

        final ChipDnaMobileProperties merchantConfig = ChipDnaMobileProperties.getInstance();
        final ChipDnaDatabase database = ChipDnaDatabase.getInstance();

        int maxPendingVouchersAllowed = merchantConfig.getMaxPendingVouchers();
        long currentPendingVouchers = 0;
        // -1 means no voucher cap, and the database is then not queried.
        if (maxPendingVouchersAllowed != -1) {
            currentPendingVouchers = database.getPendingCount();
        }

        // With a cap of 5, a fifth pending voucher refuses a new one and a fourth still allows it.
        // The amount limit applies afterwards.
        if (maxPendingVouchersAllowed != -1 && maxPendingVouchersAllowed - currentPendingVouchers < 1) {
            return false;
        }

        return isBelowLimit(transactionAmount);
    }

    /**
     * Determines if an amount is below the OfflineLimitAmount as defined in the merchant config.
     * @param transactionAmount The amount as a String.
     * @return {@code true} if below.
     * @throws ChipDnaMobileException If there are issues calculating the sum of all the offline vouchers.
     */
    static boolean isBelowLimit(final String transactionAmount) throws ChipDnaMobileException {

        final ChipDnaMobileProperties merchantConfig = ChipDnaMobileProperties.getInstance();
        final ChipDnaDatabase database = ChipDnaDatabase.getInstance();

        final int offlineTotalLimit = merchantConfig.getOfflineTotalLimit();
        // -1 disables the total amount limit.
        if(offlineTotalLimit == -1) {
            return true;
        }

        long totalPendingAmount = database.getPendingTotal();
        // With limit 10000 and 7000 pending, 3000 remains. An amount of 3000 is allowed and 3001
        // is refused.
        long calculatedTotal = offlineTotalLimit - totalPendingAmount;

        long lTransactionAmount = Long.parseLong(transactionAmount);

        return !(calculatedTotal < lTransactionAmount);

    }

    /**
     * Determines if a {@link RequestResponse} indicates that a transaction has already voided.
     *
     * @param requestResponse The response to analyse.
     * @return {@code true} or {@code false}.
     */
    static boolean isAlreadyVoided(final RequestResponse requestResponse) {
        if (requestResponse != null && !requestResponse.getErrorCodes().isEmpty()) {
            for (AbstractChipDnaMobileErrorCode errorCode : requestResponse.getErrorCodes()) {
                // Matches by error string, so any code carrying the same string counts.
                if (errorCode.getErrorString().equals(TransactionErrorCode.TransactionAlreadyVoided.getErrorString())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Determines if a {@link RequestResponse} indicates itself as unallowed.
     * @param requestResponse The response to analyse.
     * @return {@code true} or {@code false}.
     */
    static boolean isNotAllowed(final RequestResponse requestResponse) {
        if (requestResponse != null && !requestResponse.getErrorCodes().isEmpty()) {
            for (AbstractChipDnaMobileErrorCode errorCode : requestResponse.getErrorCodes()) {
                // Matches by identity with the enum constant, unlike isAlreadyVoided.
                if (errorCode == TransactionErrorCode.NotAllowed) {
                    return true;
                }
            }
        }

        return false;
    }
}
