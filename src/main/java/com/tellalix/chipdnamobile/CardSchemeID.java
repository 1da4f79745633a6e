package com.tellalix.chipdnamobile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Regional card schemes support various types of card, identified by RID or BIN range.
 */
public class CardSchemeID {
    /**
     * Each scheme's range arrays are declared before its constant because the constructor reads
     * them through loadRanges. Static fields initialize in text order, so an array declared later
     * would still be null at that point. The int IDs are compile-time constants, so they also work
     * as case labels.
     */
    private static final int visaId = 1;
    private static final SchemeRange[] visaRanges = { new SchemeRange(400000, 499999) };
    /**
     * Card Scheme ID for Visa.
     */
    public static final CardSchemeID Visa = new CardSchemeID(visaId);
    private static final int masterCardId = 2;
    private static final SchemeRange[] masterCardRanges = { new SchemeRange(222100, 272099), new SchemeRange(510000, 559999) };
    /**
     * Card Scheme ID for Mastercard.
     */
    public static final CardSchemeID MasterCard = new CardSchemeID(masterCardId);
    private static final int maestroId = 3;
    private static final SchemeRange[] maestroRanges = { new SchemeRange(500000, 509999), new SchemeRange(560000, 699999) };
    /**
     * These are checked before maestroRanges in matches, so these numbers are never Maestro, even
     * inside 560000–699999. For example, 601100 is rejected here and fromCardNumber then resolves
     * it to Discover.
     */
    private static final SchemeRange[] maestroExcludedRanges = { new SchemeRange(300000, 305999),
                                                                new SchemeRange(308800, 310299),
                                                                new SchemeRange(311200, 312099),
                                                                new SchemeRange(315800, 315999),
                                                                new SchemeRange(333700, 334999),
                                                                new SchemeRange(352800, 358999),
                                                                new SchemeRange(360000, 369999),
                                                                new SchemeRange(380000, 399999),
                                                                new SchemeRange(601100, 601109),
                                                                new SchemeRange(601120, 601149),
                                                                new SchemeRange(601174, 601174),
                                                                new SchemeRange(601177, 601179),
                                                                new SchemeRange(601186, 601199),
                                                                new SchemeRange(621094, 621094),
                                                                new SchemeRange(644000, 659999),
                                                                new SchemeRange(810000, 817199),
                                                                new SchemeRange(622126, 622925),
                                                                new SchemeRange(624000, 626999),
                                                                new SchemeRange(628200, 628899),
                                                                new SchemeRange(675924, 675924),
                                                                new SchemeRange(675938, 675938),
                                                                new SchemeRange(675940, 675940),
                                                                new SchemeRange(675963, 675970),
                                                                new SchemeRange(675976, 675976) };
    /**
     * Card Scheme ID for Maestro.
     */
    public static final CardSchemeID Maestro = new CardSchemeID(maestroId);
    private static final int amexId = 4;
    private static final SchemeRange[] amexRanges = { new SchemeRange(340000, 349999), new SchemeRange(370000, 379999) };
    /**
     * Card Scheme ID for Amex.
     */
    public static final CardSchemeID Amex = new CardSchemeID(amexId);
    private static final int jcbId = 5;
    /**
     * 300000–305999 also lies in dinersRanges. JCB is constructed before Diners, so fromCardNumber
     * returns JCB for those numbers.
     */
    private static final SchemeRange[] jcbRanges = { new SchemeRange(300000, 305999),
                                                    new SchemeRange(308800, 310299),
                                                    new SchemeRange(311200, 312099),
                                                    new SchemeRange(315800, 315999),
                                                    new SchemeRange(333700, 334999),
                                                    new SchemeRange(352800, 358999) };
    /**
     * Card Scheme ID for JCB.
     */
    public static final CardSchemeID JCB = new CardSchemeID(jcbId);
    private static final int dinersId = 6;
    private static final SchemeRange[] dinersRanges = { new SchemeRange(300000, 305999),
                                                       new SchemeRange(309500, 309599),
                                                       new SchemeRange(360000, 369999),
                                                       new SchemeRange(380000, 399999) };
    /**
     * Card Scheme ID for Diners.
     */
    public static final CardSchemeID Diners = new CardSchemeID(dinersId);
    private static final int discoverId = 7;
    /**
     * 360000–369999 and 380000–399999 are shared with Diners. Diners is constructed first, so
     * fromCardNumber returns Diners for them.
     */
    private static final SchemeRange[] discoverRanges = { new SchemeRange(360000, 369999),
                                                         new SchemeRange(380000, 399999),
                                                         new SchemeRange(601100, 601109),
                                                         new SchemeRange(601120, 601149),
                                                         new SchemeRange(601174, 601174),
                                                         new SchemeRange(601177, 601179),
                                                         new SchemeRange(601186, 601199),
                                                         new SchemeRange(621094, 621094),
                                                         new SchemeRange(644000, 659999),
                                                         new SchemeRange(810000, 817199),
                                                         new SchemeRange(622126, 622925),
                                                         new SchemeRange(624000, 626999),
                                                         new SchemeRange(628200, 628899) };
    /**
     * Card Scheme ID for Discover.
     */
    public static final CardSchemeID Discover = new CardSchemeID(discoverId);

    /**
     * Card Scheme ID for Carte Bleue.
     */
    public static final CardSchemeID Carte_Bleue = new CardSchemeID(8);
    /**
     * Card Scheme ID for Carte Blanche.
     */
    public static final CardSchemeID Carte_Blanc = new CardSchemeID(9);
    /**
     * Card Scheme ID for Voyager.
     */
    public static final CardSchemeID Voyager = new CardSchemeID(10);
    /**
     * Card Scheme ID for WEX.
     */
    public static final CardSchemeID WEX = new CardSchemeID(11);

    private static final int chinaUnionPayId = 12;
    private static final SchemeRange[] chinaUnionPayRanges = { new SchemeRange(621094, 621094),
                                                              new SchemeRange(816399, 816399),
                                                              new SchemeRange(817199, 817199) };
    /**
     * Card Scheme ID for China Union Pay.
     */
    public static final CardSchemeID ChinaUnionPay = new CardSchemeID(chinaUnionPayId);

    /**
     * Card Scheme ID for Style.
     */
    public static final CardSchemeID Style = new CardSchemeID(0x64);
    /**
     * Card Scheme ID for Value Link.
     */
    public static final CardSchemeID ValueLink = new CardSchemeID(0x65);
    /**
     * Card Scheme ID for Interac.
     */
    public static final CardSchemeID Interac = new CardSchemeID(0x4D9);
    /**
     * Card Scheme ID for Laser.
     */
    public static final CardSchemeID Laser = new CardSchemeID(0xE89);

    /**
     * Dummy Scheme ID for identifying cash transactions
     */
    public static final CardSchemeID Cash = new CardSchemeID(0x24C9);

    /**
     * Dummy Scheme ID for identifying cheques
     */
    public static final CardSchemeID Cheque = new CardSchemeID(0x24CA);


    /**
     * This is null for schemes without a case in ridFor. MasterCard and Maestro share one RID.
     */
    private String rid;                                 // RID of the card scheme
    private int cardSchemeId;                           // ID of the card scheme.
    /**
     * Field initializers run before the constructor body. Schemes without a case in loadRanges
     * keep these empty lists and never match in fromCardNumber.
     */
    private ArrayList<SchemeRange> includedRanges = new ArrayList<SchemeRange>();   // List of ranges which match the Card Scheme.
    private ArrayList<SchemeRange> excludedRanges = new ArrayList<SchemeRange>();   // List of ranges which match the Card Scheme, but should be blacklisted.

    /**
     * Returns the card scheme's RID.
     * 
     * @return the rid
     */
    public String getRid() {
        return rid;
    }

    /**
     * This runs once per constant during static initialization, in declaration order. That order
     * is the order fromCardNumber tries schemes.
     */
    private CardSchemeID(int schemeId) {
        cardSchemeId = schemeId;
        rid = ridFor(schemeId);
        loadRanges(schemeId);

        // allSchemes is declared below the constants, so it is still null when the first constant
        // is built; the list is created here on first use.
        if (allSchemes == null) {
            allSchemes = new ArrayList<CardSchemeID>();
        }
        allSchemes.add(this);
    }

    /**
     * Load the Included/Excluded Ranges for this card scheme.
     * 
     * @param schemeId
     *            ID of the card scheme.
     */
    private void loadRanges(int schemeId) {
        // Each array is copied into a fresh ArrayList, so the list is not backed by the static
        // array. Unlisted IDs keep the empty lists.
        switch (schemeId) {
        case visaId:
            includedRanges = new ArrayList<SchemeRange>(Arrays.asList(visaRanges));
            break;
        case masterCardId:
            includedRanges = new ArrayList<SchemeRange>(Arrays.asList(masterCardRanges));
            break;
        case maestroId:
            includedRanges = new ArrayList<SchemeRange>(Arrays.asList(maestroRanges));
            excludedRanges = new ArrayList<SchemeRange>(Arrays.asList(maestroExcludedRanges));
            break;
        case amexId:
            includedRanges = new ArrayList<SchemeRange>(Arrays.asList(amexRanges));
            break;
        case jcbId:
            includedRanges = new ArrayList<SchemeRange>(Arrays.asList(jcbRanges));
            break;
        case dinersId:
            includedRanges = new ArrayList<SchemeRange>(Arrays.asList(dinersRanges));
            break;
        case discoverId:
            includedRanges = new ArrayList<SchemeRange>(Arrays.asList(discoverRanges));
            break;
        case chinaUnionPayId:
            includedRanges = new ArrayList<SchemeRange>(Arrays.asList(chinaUnionPayRanges));
            break;
        }
    }

    /**
     * Returns a card scheme object based on the given scheme ID.
     * 
     * Use getCardSchemeID() to get the schemeID from a Card Scheme object.
     * 
     * @param schemeId
     *            ID of the scheme to return.
     * @return The Card Scheme matching the given ID, or null if not found.
     */
    static CardSchemeID fromSchemeId(int schemeId) {
        // The search covers every public constant; any other ID returns null.
        final CardSchemeID[] schemes = { Visa, MasterCard, Maestro, Amex, JCB, Diners, Discover, Carte_Bleue,
                                        Carte_Blanc, Voyager, WEX, ChinaUnionPay, Style, ValueLink,
                                        Interac, Laser, Cash, Cheque };

        for (CardSchemeID scheme : schemes) {
            if (schemeId == scheme.getCardSchemeID()) {
                return scheme;
            }
        }

        return null;
    }

    /**
     * Returns a card scheme object based on the given RID.
     * 
     * @param rid
     *            RID of the card scheme to identify.
     * @return The Card Scheme matching the given RID, or null if not found.
     */
    static CardSchemeID fromRid(String rid) {
        if (rid == null) {
            return null;
        }

        // Locale.US keeps the uppercasing of hex letters independent of the device locale.
        rid = rid.toUpperCase(Locale.US);

        // Matching is by prefix, so full AIDs longer than the RID also match.
        if (rid.startsWith("A000000003") ||
                rid.startsWith("A000000098") ||
                rid.startsWith("A000000241")) {
            return CardSchemeID.Visa;
        }

        // MasterCard and Maestro share the RID A000000004, so they are told apart by the longer
        // prefix that follows it.
        if (rid.startsWith("A0000000041010")) {
            return CardSchemeID.MasterCard;
        }

        if (rid.startsWith("A0000000043060") ||
                rid.startsWith("A0000000042203")) {
            return CardSchemeID.Maestro;
        }

        if (rid.startsWith("A000000025")) {
            return CardSchemeID.Amex;
        }

        if (rid.startsWith("A000000065")) {
            return CardSchemeID.JCB;
        }

        if (rid.startsWith("A000000324")) {
            return CardSchemeID.Discover;
        }

        if (rid.startsWith("A000000152") ||
                rid.startsWith("A000000188")) {
            return CardSchemeID.Diners;
        }
        
        if (rid.startsWith("A0000003330101")) {
            return CardSchemeID.ChinaUnionPay;
        }

        // Schemes without a check above, such as Carte_Bleue or Cash, are never returned from
        // here.
        return null;
    }

    /**
     * This must stay without an initializer. An initializer here would run after the constants
     * above and replace the list they filled.
     */
    private static ArrayList<CardSchemeID> allSchemes;

    /**
     * Returns a card scheme object based on the given card number.
     * 
     * @param track2Data
     *            Card number to identify.
     * @return The Card Scheme matching the given card number, or null if not found.
     */
    static CardSchemeID fromCardNumber(String track2Data) {
        // Short-circuit if we haven't finished loading the card schemes yet.
        if ((allSchemes == null) || (track2Data == null)) {
            return null;
        }

        // Only the first six characters are used. For example, "4111111111111111" gives 411111,
        // which lies in the Visa range.
        int primaryAccountNumber = 0;
        try {
            final String stripBinStr = track2Data.substring(0, 6);
            if (ChipDnaMobileUtils.isDigitsOnly(stripBinStr)) {
                primaryAccountNumber = Integer.parseInt(stripBinStr);
            } else {
                return null;
            }
        } catch (final NumberFormatException nfexception) {
            return null;
        } catch (final IndexOutOfBoundsException ioobexception) {
            return null;
        }

        // The first match in construction order wins.
        for (CardSchemeID scheme : allSchemes) {
            if (scheme.matches(primaryAccountNumber)) {
                return scheme;
            }
        }

        return null;
    }

    /**
     * Returns the Card Scheme ID of this object.
     * 
     * Note: Use the static properties to get valid card scheme objects, such as
     * CardSchemeID.MasterCard.
     * 
     * @return Card Scheme ID of this object.
     */
    public int getCardSchemeID() {
        return cardSchemeId;
    }

    /**
     * Returns true if the given primary account number falls within defined ranges for the card scheme.
     * 
     * @param primaryAccountNumber
     *            Primary Account Number to check.
     * @return True if the given primary account number falls within defined ranges for the card scheme.
     */
    boolean matches(int primaryAccountNumber) {
        // Exclusions are checked first, so a value in both lists does not match.
        for (SchemeRange range : excludedRanges) {
            if (range.contains(primaryAccountNumber)) {
                return false;
            }
        }

        for (SchemeRange range : includedRanges) {
            if (range.contains(primaryAccountNumber)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks if the given Card Scheme is the same as the current object.
     * 
     * @param cardScheme
     *            Card Scheme to check against.
     * @return True if the given object is the same card scheme. False in all other cases.
     */
    boolean isSameScheme(CardSchemeID cardScheme) {
        // This compares IDs, not references.
        if ((cardScheme == null) || (getCardSchemeID() != cardScheme.getCardSchemeID())) {
            return false;
        }

        return true;
    }

    /**
     * Returns the RID for a given card scheme ID.
     * 
     * @param schemeId
     *            ID of the card scheme to get the RID for.
     * @return RID of the card scheme, or null if the RID is not known.
     */
    private String ridFor(int schemeId) {
        switch (schemeId) {
        case visaId:
            return "A000000003";
        case masterCardId:
        case maestroId:
            return "A000000004";
        case amexId:
            return "A000000025";
        case jcbId:
            return "A000000065";
        case dinersId:
            return "A000000152";
        case discoverId:
            return "A000000324";
        case chinaUnionPayId:
            return "A000000333";
        }

        return null;
    }

    /**
     * Stores a range of numerical values, to allow details such as primary account number, etc.
     * to be checked for containment within that range.
     */
    private static class SchemeRange {
        int min;
        int max;

        /**
         * SchemeRange Constructor.
         * 
         * @param min
         *            Lowest value in the range.
         * @param max
         *            Highest value in the range.
         */
        SchemeRange(int min, int max) {
            // This runs while CardSchemeID is initializing, so a reversed pair in any table makes
            // class initialization fail. Equal bounds are allowed and match a single value.
            if (min > max) {
                throw new AssertionError("Range Min is greater than Range Max");
            }

            this.min = min;
            this.max = max;
        }

        /**
         * Checks if the given value lies within the range.
         * 
         * @param value
         *            Value to check.
         * @return True if the value falls within the range, otherwise False.
         */
        boolean contains(int value) {
            // Both bounds are inclusive.
            return ((value >= min) && (value <= max));
        }
    }
}
