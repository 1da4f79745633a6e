package com.tellalix.chipdnamobile;

import com.tellalix.CredentialOnFile;
import com.tellalix.ICCTag;
import com.tellalix.TransactionFirstStore;
import com.tellalix.TransactionInitiatedBy;
import com.tellalix.TransactionReason;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Amount, card data and date helpers shared by the transaction code. Amounts are whole minor units
 * held as strings; a gratuity (the "base amount" of PinPad) is added on top of the sale amount.
 * Dates reach the caller as dd/MM/yyyy HH:mm:ss; the gateway sends yyyyMMddHHmmss.
 */
class AmountCalculator {

    private static final String GATEWAY_DATE_PATTERN = "yyyyMMddHHmmss";

    /**
     * A partial approval divides the authorised amount between sale amount and gratuity.
     */
    static class AmountSplit {
        private final long amount;
        private final long baseAmount;
        private final long authorisedAmount;

        AmountSplit(long amount, long baseAmount, long authorisedAmount) {
            this.amount = amount;
            this.baseAmount = baseAmount;
            this.authorisedAmount = authorisedAmount;
        }

        long getAmount() {
            return amount;
        }

        long getBaseAmount() {
            return baseAmount;
        }
    }

    /**
     * The sale amount is covered first and the gratuity gets what is left of the authorised amount.
     */
    static AmountSplit splitPartialApproval(AmountSplit requested) {
        long amount = Math.min(requested.amount, requested.authorisedAmount);
        long base = Math.max(0, Math.min(requested.baseAmount, requested.authorisedAmount - amount));
        return new AmountSplit(amount, base, requested.authorisedAmount);
    }

    /**
     * The register entry keeps the amounts of its transaction details, which hold the approved
     * part after a partial approval.
     */
    static TransactionRegisterEntry applyPartialApproval(TransactionRegisterEntry entry) {
        TransactionDetails details = entry.getTransactionDetails();
        if (details != null) {
            entry.setAmount(details.getFormattedAmount());
            entry.setGratuity(String.valueOf(details.getAmount()));
        }
        return entry;
    }

    /**
     * Sale amount plus gratuity, in minor units.
     */
    static String getTotalAmount(String amountValue, long baseAmount) {
        if (amountValue == null) return null;
        return String.valueOf(Long.parseLong(amountValue) + baseAmount);
    }

    static String calculateTotalAmount(String amountValue, long tipAmount) {
        return getTotalAmount(amountValue, tipAmount);
    }

    static String formatAmount(long amount) {
        return String.valueOf(amount);
    }

    static String formatAmount(String amountValue, long baseAmount) {
        return getTotalAmount(amountValue, baseAmount);
    }

    /**
     * Sale amount plus gratuity in major units with the exponent's decimals: "1250" and 0 with
     * exponent 2 give "12.50".
     */
    static String formatAmountWithExponent(String amountValue, int exponent, long baseAmount) {
        String total = getTotalAmount(amountValue, baseAmount);
        return total == null ? null : formatExponentAmount(exponent, Long.parseLong(total));
    }

    static String formatExponentAmount(int exponent, long amount) {
        return BigDecimal.valueOf(amount, exponent).toPlainString();
    }

    static long multiplierForExponent(int exponent) {
        return BigDecimal.TEN.pow(exponent).longValue();
    }

    static long minorUnitFactor(int exponent) {
        return multiplierForExponent(exponent);
    }

    /**
     * The account verification amount the TMS configured (major units) in minor units; 0 when
     * none is configured.
     */
    static double getVerificationAmount(int exponent) {
        String configured = ChipDnaMobileProperties.getInstance().get("accountVerificationAmount");
        if (configured == null || configured.trim().isEmpty()) return 0;
        return new BigDecimal(configured.trim()).movePointRight(exponent).doubleValue();
    }

    /**
     * A stored credential used for the first time by the card holder, for the given reason
     * (unknown or missing reasons count as Empty).
     */
    static CredentialOnFile createCredentialOnFile(String reason) {
        TransactionReason transactionReason = TransactionReason.Empty;
        for (TransactionReason r : TransactionReason.values()) {
            if (r.name().equalsIgnoreCase(reason)) transactionReason = r;
        }
        return new CredentialOnFile(TransactionInitiatedBy.CardHolder, transactionReason, null, TransactionFirstStore.True);
    }

    /**
     * Tipping values are a comma-separated list of whole numbers (amounts in minor units or
     * percentages of at most 100); anything else gives null.
     */
    static int[] parseTippingValues(String values, boolean percentages) {
        if (values == null || values.trim().isEmpty()) return null;
        String[] parts = values.split(",");
        int[] result = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            try {
                result[i] = Integer.parseInt(parts[i].trim());
            } catch (NumberFormatException e) {
                return null;
            }
            if (result[i] < 0 || (percentages && result[i] > 100)) return null;
        }
        return result;
    }

    static boolean isValidTippingPrompt(String prompt) {
        return prompt != null && !prompt.trim().isEmpty() && ChipDnaMobileUtils.isPrintableAscii(prompt);
    }

    static boolean isValidTippingHeader(String header) {
        return header != null && !header.trim().isEmpty() && ChipDnaMobileUtils.isPrintableAscii(header);
    }

    /**
     * The tip a contactless card reports in Amount, Other (0x9F03, whole minor units); null when
     * absent.
     */
    static String getTipAmount(List<ICCTag> iccTags) {
        String value = findTag(iccTags, "0x9f03");
        if (value == null) return null;
        try {
            return String.valueOf(Long.parseLong(value));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Track 2 as the card gives it in EMV data (separator 'D', padded with 'F') in its printed
     * form: "4761...D2512..F" becomes "4761...=2512..".
     */
    static String formatTrack2(String track2) {
        if (track2 == null) return null;
        String result = track2.replace('D', '=').replace('d', '=');
        while (result.endsWith("F") || result.endsWith("f"))
            result = result.substring(0, result.length() - 1);
        return result;
    }

    /**
     * The card number with its first length digits (the BIN) and last four kept, the rest '*':
     * PinPad.getMaskedPan hands it to the details as their masked card number.
     */
    static String getBinFromPan(String pan, int length) {
        return maskCardNumber(pan, length);
    }

    static String getBinFromTrack2(String track2, int length) {
        if (track2 == null) return null;
        String pan = track2.startsWith(";") ? track2.substring(1) : track2;
        int separator = pan.indexOf('=');
        if (separator < 0) separator = pan.toUpperCase(Locale.US).indexOf('D');
        if (separator >= 0) pan = pan.substring(0, separator);
        return getBinFromPan(pan, length);
    }

    /**
     * The card's application id: 0x4F, else 0x84, else 0x9F06.
     */
    static String getAid(List<ICCTag> iccTags) {
        String aid = findTag(iccTags, "0x4f");
        if (aid == null) aid = findTag(iccTags, "0x84");
        if (aid == null) aid = findTag(iccTags, "0x9f06");
        return aid;
    }

    /**
     * The registered application provider id: the first 5 bytes of the AID.
     */
    static String getRid(List<ICCTag> iccTags) {
        String aid = getAid(iccTags);
        if (aid == null) return null;
        return aid.length() > 10 ? aid.substring(0, 10) : aid;
    }

    static CardSchemeID getCardScheme(List<ICCTag> iccTags, String cardNumber) {
        CardSchemeID scheme = CardSchemeID.fromRid(getRid(iccTags));
        if (scheme == null && cardNumber != null)
            scheme = CardSchemeID.fromCardNumber(cardNumber);
        return scheme;
    }

    static Config.InterfaceType toConfigurationInterface(PinPad.InterfaceType interfaceType) {
        for (Config.InterfaceType type : Config.InterfaceType.values()) {
            if (type.name().equals(interfaceType.name())) return type;
        }
        return Config.InterfaceType.Unknown;
    }

    /**
     * The terminal capabilities (0x9F33) the tags already carry, or null.
     */
    static String getTerminalCapabilities(List<ICCTag> tags, ChipDnaMobileProperties properties) {
        return findTag(tags, "0x9f33");
    }

    /**
     * Keeps the first showDigits digits and the last four; the rest become '*'.
     */
    static String maskCardNumber(String cardNumber, int showDigits) {
        if (cardNumber == null) return null;
        int length = cardNumber.length();
        if (length <= showDigits + 4) return cardNumber;
        StringBuilder masked = new StringBuilder(cardNumber.substring(0, showDigits));
        for (int i = showDigits; i < length - 4; i++) masked.append('*');
        return masked.append(cardNumber.substring(length - 4)).toString();
    }

    /**
     * The card number the gateway returned, masked; the caller's masked number when it returned
     * none.
     */
    static String resolveMaskedPan(AuthResponse authResponse, String maskedPan) {
        if (authResponse != null && authResponse.getPan() != null)
            return maskCardNumber(authResponse.getPan(), 0);
        return maskedPan;
    }

    /**
     * The server's local time, else the given date.
     */
    static String getTransactionDateTime(AuthResponse authResponse, Date date) {
        if (authResponse != null) {
            String local = getLocalDateTime(authResponse, null);
            if (local != null) return local;
        }
        return date == null ? null : DateUtil.formatSlashDate(date);
    }

    /**
     * The gateway's local time of the response in dd/MM/yyyy HH:mm:ss, or the fallback date
     * when it sent none or an unreadable one (null fallback gives null).
     */
    static String getLocalDateTime(RequestResponse response, Date fallback) {
        String local = null;
        if (response != null && response.getLocalDateTime() != null) {
            String format = response.getLocalDateTimeFormat() != null ? response.getLocalDateTimeFormat() : GATEWAY_DATE_PATTERN;
            local = reformat(response.getLocalDateTime(), format, null, null);
        }
        if (local == null && fallback != null) local = DateUtil.formatSlashDate(fallback);
        return local;
    }

    /**
     * The gateway's UTC time of the response in dd/MM/yyyy HH:mm:ss, or null.
     */
    static String getUtcDateTime(RequestResponse response) {
        if (response == null || response.getUtc() == null) return null;
        TimeZone utc = TimeZone.getTimeZone("UTC");
        return reformat(response.getUtc(), GATEWAY_DATE_PATTERN, utc, utc);
    }

    /**
     * A gateway time (yyyyMMddHHmmss) in dd/MM/yyyy HH:mm:ss, or null.
     */
    static String parseDateTime(String gatewayDateTime) {
        return gatewayDateTime == null ? null : reformat(gatewayDateTime, GATEWAY_DATE_PATTERN, null, null);
    }

    static String formatDate(Date date) {
        return new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(date);
    }

    static String formatTime(Date date) {
        return new SimpleDateFormat("HH:mm:ss", Locale.US).format(date);
    }

    /**
     * Auth codes are shown trimmed and upper-case.
     */
    static String formatAuthCode(String authCode) {
        return authCode == null ? null : authCode.trim().toUpperCase(Locale.US);
    }

    /**
     * A customer reference from the transaction's gateway (CardEase) reference, which the details
     * keep; null when it has none.
     */
    static String buildCustomerReference(TransactionDetails details, ChipDnaMobileProperties properties) {
        return details.getCardEaseReference();
    }

    /**
     * The supported currency with that three-letter code, for any payment method; null if none.
     */
    static Currency toCurrency(String currencyCode) {
        Map<PaymentMethod, ArrayList<Currency>> currencies = ChipDnaMobileProperties.getInstance().getSupportedCurrencies();
        if (currencies == null) return null;
        for (ArrayList<Currency> list : currencies.values()) {
            Currency found = ChipDnaMobileUtils.findCurrencyByCode(currencyCode, list);
            if (found != null) return found;
        }
        return null;
    }

    private static String reformat(String value, String pattern, TimeZone from, TimeZone to) {
        try {
            SimpleDateFormat in = new SimpleDateFormat(pattern, Locale.US);
            in.setLenient(false);
            if (from != null) in.setTimeZone(from);
            SimpleDateFormat out = new SimpleDateFormat(DateUtil.SLASH_DATE_PATTERN, Locale.US);
            if (to != null) out.setTimeZone(to);
            return out.format(in.parse(value));
        } catch (ParseException | IllegalArgumentException e) {
            return null;
        }
    }

    private static String findTag(List<ICCTag> tags, String id) {
        if (tags == null) return null;
        for (ICCTag tag : tags) {
            if (tag.getID() != null && tag.getID().equalsIgnoreCase(id)) return tag.getValue();
        }
        return null;
    }
}
