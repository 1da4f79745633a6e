package com.tellalix.chipdnamobile;

/**
 * Enumeration values that provide unique identifiers for supported card schemes.
 */
public enum CardSchemeIdEnum {
    /**
     * Dummy scheme to use if the card scheme cannot be identified
     */
    OTHER (0),
    /**
     * Card scheme ID for Visa cards.
     */
    VISA (1),
    /**
     * Card scheme ID for MasterCard cards.
     */
    MASTERCARD (2),
    /**
     * Card scheme ID for Maestro cards.
     */
    MAESTRO (3),
    /**
     * Card scheme ID for Amex cards.
     */
    AMEX (4),
    /**
     * Card scheme ID for JCB cards.
     */
    JCB (5),
    /**
     * Card scheme ID for Diners cards.
     */
    DINERS (6),
    /**
     * Card scheme ID for Discover cards.
     */
    DISCOVER (7),
    /**
     * Card scheme ID for Carte Bleue cards.
     */
    CARTE_BLEUE (8),
    /**
     * Card scheme ID for Carte Blanc cards.
     */
    CARTE_BLANC (9),
    /**
     * Card scheme ID for Voyager cards.
     */
    VOYAGER (10),
    /**
     * Card scheme ID for WEX cards.
     */
    WEX (11),
    /**
     * Card scheme ID for China Union Pay cards.
     */
    CHINA_UNION_PAY (12),
    /**
     * Card scheme ID for Style cards.
     */
    STYLE (100),
    /**
     * Card scheme ID for Value Link cards.
     */
    VALUE_LINK (101),
    /**
     * Card scheme ID for Interac cards.
     */
    INTERAC (1241),
    /**
     * Card scheme ID for Laser cards.
     */
    LASER (3721);

    /**
     * Values match the IDs in CardSchemeID, where 100, 101, 1241 and 3721 are written as 0x64,
     * 0x65, 0x4D9 and 0xE89. OTHER (0) has no CardSchemeID counterpart.
     */
    private int cardSchemeId;

    /**
     * Constructor
     * @param schemeId numeric scheme ID
     */
    private CardSchemeIdEnum(int schemeId) {
        cardSchemeId = schemeId;
    }

    /**
     * Returns the int value for the enumerated value
     */
    int getValue() {
        return cardSchemeId;
    }

    /**
     * Returns a CardSchemeIdEnum for a given int value, or OTHER if the value is not known
     */
    static CardSchemeIdEnum fromInt(int scheme) {
        // default falls through to case 0. Any unlisted value, including CardSchemeID.Cash and
        // Cheque (0x24C9, 0x24CA), maps to OTHER.
        switch( scheme ) {
            default:
            case 0:
                return CardSchemeIdEnum.OTHER;
            case 1:
                return CardSchemeIdEnum.VISA;
            case 2:
                return CardSchemeIdEnum.MASTERCARD;
            case 3:
                return CardSchemeIdEnum.MAESTRO;
            case 4:
                return CardSchemeIdEnum.AMEX;
            case 5:
                return CardSchemeIdEnum.JCB;
            case 6:
                return CardSchemeIdEnum.DINERS;
            case 7:
                return CardSchemeIdEnum.DISCOVER;
            case 8:
                return CardSchemeIdEnum.CARTE_BLEUE;
            case 9:
                return CardSchemeIdEnum.CARTE_BLANC;
            case 10:
                return CardSchemeIdEnum.VOYAGER;
            case 11:
                return CardSchemeIdEnum.WEX;
            case 12:
                return CardSchemeIdEnum.CHINA_UNION_PAY;
            case 100:
                return CardSchemeIdEnum.STYLE;
            case 101:
                return CardSchemeIdEnum.VALUE_LINK;
            case 1241:
                return CardSchemeIdEnum.INTERAC;
            case 3721:
                return CardSchemeIdEnum.LASER;
        }
    }
}
