/*
 * Parses merchant accounts from an XML document and chooses among them for a payment.
 * parseMerchantAccounts, reached through fromXml, fills merchantAccounts by handing each
 * MerchantAccount element to MerchantAccount.parseMerchantAccount. The find methods then scan that
 * list in order and return the first account that matches, so list order decides ties.
 * selectAccount combines the finders with a fallback to the first account, and
 * getCurrenciesByMethod folds every account's currencies into one list per payment method.
 */
package com.tellalix.chipdnamobile;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

class MerchantAccountList {

    /**
     * Kept in document order; every finder scans from the front, so an earlier account wins when
     * several match.
     */
    ArrayList<MerchantAccount> merchantAccounts;

    MerchantAccountList() {
        merchantAccounts = new ArrayList<>();
    }

    boolean parseMerchantAccounts(final String inputStringXml) {
        try {
            // Cleared first, so a second parse replaces rather than appends; on failure the list
            // keeps whatever accounts were read before the error.
            merchantAccounts = new ArrayList<>();
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xmlReader = factory.newPullParser();

            xmlReader.setInput(new StringReader(inputStringXml));

            int eventType = xmlReader.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // Element names match case-insensitively. The reader is handed over while
                // positioned on the start tag, and next() then continues from wherever
                // parseMerchantAccount left it.
                if ((eventType == XmlPullParser.START_TAG)
                        && (xmlReader.getName().equalsIgnoreCase("MerchantAccount"))) {
                    MerchantAccount result = new MerchantAccount();

                    boolean readSuccessful = result.parseMerchantAccount(xmlReader);
                    if (readSuccessful) {
                        merchantAccounts.add(result);
                    } else {
                        // One unreadable account fails the whole parse.
                        return false;
                    }
                }
                eventType = xmlReader.next();
            }
        } catch (XmlPullParserException | IOException ignored) {
            // Malformed XML or a read error also yields false.
            return false;
        }
        return true;
    }

    /**
     * Returns null instead of a partly filled list when parsing fails.
     */
    static MerchantAccountList fromXml(String xml) {
        MerchantAccountList res = new MerchantAccountList();
        boolean readSuccessful = res.parseMerchantAccounts(xml);
        if (readSuccessful) {
            return res;
        } else {
            return null;
        }
    }

    /**
     * Returns the first account that supports paymentMethod and, when currency is non-null, also
     * supports that currency; a null currency skips the currency check. Returns null if none
     * match.
     */
    MerchantAccount findAccountByMethod(PaymentMethod paymentMethod, Currency currency) {
        MerchantAccount result = null;
        for (MerchantAccount merchantAccount : merchantAccounts) {
            final boolean supportsPaymentMethod = merchantAccount.supportsPaymentMethod(paymentMethod);
            if (supportsPaymentMethod) {
                /* Optional supports requested currency */
                if (currency == null) {
                    return merchantAccount;
                }
                final boolean supportsCurrency = merchantAccount.supportsCurrency(currency);
                if (supportsCurrency) {
                    return merchantAccount;
                }
            }
        }
        return result;
    }

    MerchantAccount findAccountById(String accountId) {
        MerchantAccount result = null;
        for (MerchantAccount merchantAccount : merchantAccounts) {
            // accountId is matched as a card scheme name.
            final boolean supportsAccountId = merchantAccount.supportsCardSchemeName(accountId);
            if (supportsAccountId) {
                return merchantAccount;
            }
        }
        return result;
    }

    MerchantAccount findAccountByCardBin(String cardBin) {
        MerchantAccount result = null;
        for (MerchantAccount merchantAccount : merchantAccounts) {
            // Only the first six characters of cardBin are compared, so cardBin must be at least
            // six characters long or substring throws StringIndexOutOfBoundsException.
            final boolean supportsCardBin = merchantAccount.supportsCardSchemeCode(cardBin.substring(0, 6));
            if (supportsCardBin) {
                return merchantAccount;
            }
        }
        return result;
    }

    MerchantAccount findAccountByScheme(CardSchemeID cardSchemeId) {
        MerchantAccount result = null;
        for (MerchantAccount merchantAccount : merchantAccounts) {
            final boolean supportsCardScheme = merchantAccount.supportsCardScheme(cardSchemeId);
            if (supportsCardScheme) {
                return merchantAccount;
            }
        }
        return result;
    }

    /**
     * Matches on either accountId as a scheme name or the full cardBin as a scheme code, and stops
     * at the first match that also supports currency, or at any match when currency is null. A
     * match that fails the currency check stays in result and is replaced by any later match, so
     * if none supports the currency the last matching account is returned; with no match at all it
     * returns null.
     */
    MerchantAccount findAccountByIdentifiers(String accountId, String cardBin, Currency currency) {
        MerchantAccount result = null;
        for (MerchantAccount merchantAccount : merchantAccounts) {
            if (merchantAccount.supportsCardSchemeName(accountId) || merchantAccount.supportsCardSchemeCode(cardBin)) {
                result = merchantAccount;
            }
            if (result != null) {
                if (currency == null || result.supportsCurrency(currency)) {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * With exactly one account it is returned without any checks. Card payments are looked up by
     * accountId or cardBin, other methods by paymentMethod, with currency applied as in those
     * finders. When nothing matches the first account is returned, and null only when the list is
     * empty.
     */
    MerchantAccount selectAccount(String accountId, String cardBin, PaymentMethod paymentMethod, Currency currency) {
        /* One account it is */
        if (merchantAccounts.size() == 1) {
            return merchantAccounts.get(0);
        }

        MerchantAccount result = null;
        for (int i = 0; i < merchantAccounts.size(); i++) {
            if (paymentMethod == PaymentMethod.Card) {
                result = findAccountByIdentifiers(accountId, cardBin, currency);
            } else {
                result = findAccountByMethod(paymentMethod, currency);
            }
            if (result != null) {
                if (currency == null || result.supportsCurrency(currency)) {
                    break;
                }
            }
        }

        /* Default to list first */
        return result == null && !merchantAccounts.isEmpty() ? merchantAccounts.get(0) : result;
    }

    MerchantCardScheme findCardScheme(CardSchemeID cardSchemeId) {
        for (MerchantAccount merchantAccount : merchantAccounts) {
            final boolean supportsCardScheme = merchantAccount.supportsCardScheme(cardSchemeId);
            if (supportsCardScheme) {
                return merchantAccount.findCardScheme(cardSchemeId);
            }
        }

        return null;
    }

    /**
     * Builds, for Card, Cash and Cheque, the combined currencies of every account that offers that
     * method; all three keys are always present, with empty lists when nothing qualifies. Accounts
     * with no currencies or no card schemes add nothing. For example, account A with currency X
     * and schemes Cash plus one card scheme, and account B with currency Y and one card scheme,
     * give Card {X, Y}, Cash {X} and Cheque empty.
     */
    public Map<PaymentMethod, ArrayList<Currency>> getCurrenciesByMethod() {
        EnumMap<PaymentMethod, ArrayList<Currency>> result = new EnumMap<>(PaymentMethod.class);
        result.put(PaymentMethod.Card, new ArrayList<Currency>());
        result.put(PaymentMethod.Cash, new ArrayList<Currency>());
        result.put(PaymentMethod.Cheque, new ArrayList<Currency>());
        if (merchantAccounts != null && !merchantAccounts.isEmpty()) {
            for (MerchantAccount merchantAccount : merchantAccounts) {
                if (merchantAccount.currencies != null && !merchantAccount.currencies.isEmpty()) {
                    if (merchantAccount.cardSchemes != null && !merchantAccount.cardSchemes.isEmpty()) {
                        boolean foundCash = false;
                        boolean foundCard = false;
                        boolean foundCheque = false;

                        // The found flags make each method merge an account's currencies at most
                        // once, however many of its schemes map to that method.
                        for (int cardSchemeIndex = 0; cardSchemeIndex < merchantAccount.cardSchemes.size(); cardSchemeIndex++) {
                            MerchantCardScheme scheme = merchantAccount.cardSchemes.get(cardSchemeIndex);
                            HashSet<Currency> currencies;

                            if (scheme.getCardSchemeId() == CardSchemeID.Cash) {
                                if (!foundCash) {
                                    foundCash = true;
                                    currencies = collectCurrencies(PaymentMethod.Cash, merchantAccount, result);
                                    // The list is rebuilt from a HashSet, so duplicates across
                                    // accounts collapse and the order of currencies is not kept.
                                    result.put(PaymentMethod.Cash, new ArrayList<>(currencies));
                                }
                            } else if (scheme.getCardSchemeId() == CardSchemeID.Cheque) {
                                if (!foundCheque) {
                                    foundCheque = true;
                                    currencies = collectCurrencies(PaymentMethod.Cheque, merchantAccount, result);
                                    result.put(PaymentMethod.Cheque, new ArrayList<>(currencies));
                                }
                            } else {
                                // Any scheme other than Cash or Cheque counts as a card scheme.
                                if (!foundCard) {
                                    foundCard = true;
                                    currencies = collectCurrencies(PaymentMethod.Card, merchantAccount, result);
                                    result.put(PaymentMethod.Card, new ArrayList<>(currencies));
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns the union of the currencies already gathered for method and this account's
     * currencies; the map itself is not changed here, the caller stores the result.
     */
    private HashSet<Currency> collectCurrencies(PaymentMethod method, MerchantAccount merchantAccount, EnumMap<PaymentMethod, ArrayList<Currency>> currenciesByMethod) {
        ArrayList<Currency> currencies = currenciesByMethod.get(method);
        HashSet<Currency> temp = new HashSet<>(currencies);

        temp.addAll(merchantAccount.currencies);
        return temp;
    }
}
