package com.tellalix.chipdnamobile;

/**
 * Supported card types, for identifying different card types/characteristics.
 */
public class CardTypeID {
    /**
     * Card Type ID for Unknown cards.
     */
    public static final CardTypeID Unknown = new CardTypeID(0);
    /**
     * Card Type ID for Credit cards.
     */
    public static final CardTypeID Credit = new CardTypeID(1);
    /**
     * Card Type ID for Credit Restricted cards.
     */
    public static final CardTypeID CreditRestricted = new CardTypeID(2);
    /**
     * Card Type ID for Debit cards.
     */
    public static final CardTypeID Debit = new CardTypeID(10);
    /**
     * Card Type ID for Debit Restricted cards.
     */
    public static final CardTypeID DebitRestricted = new CardTypeID(11);
    /**
     * Card Type ID for Purchasing cards.
     */
    public static final CardTypeID Purchasing = new CardTypeID(100);
    /**
     * Card Type ID for Corporate cards.
     */
    public static final CardTypeID Corporate = new CardTypeID(110);
    /**
     * Card Type ID for Corporate Purchasing cards, or Business Purchasing cards.
     */
    public static final CardTypeID CorporatePurchasing = new CardTypeID(111);
    /**
     * Card Type ID for Fleet cards.
     */
    public static final CardTypeID Fleet = new CardTypeID(120);
    /**
     * Card Type ID for Commercial cards.
     */
    public static final CardTypeID Commercial = new CardTypeID(130);
    /**
     * Card Type ID for Consumer cards.
     */
    public static final CardTypeID Consumer = new CardTypeID(140);
    /**
     * Card Type ID for Business Credit cards.
     */
    public static final CardTypeID BusinessCredit = new CardTypeID(150);
    /**
     * Card Type ID for Business Debit cards.
     */
    public static final CardTypeID BusinessDebit = new CardTypeID(151);
    /**
     * Card Type ID for Electronic cards.
     */
    public static final CardTypeID Electronic = new CardTypeID(200);
    /**
     * Card Type ID for Electronic Business cards.
     */
    public static final CardTypeID ElectronicBusinessCard = new CardTypeID(201);
    /**
     * Card Type ID for Stored Value cards.
     */
    public static final CardTypeID StoredValue = new CardTypeID(300);

    private int value;

    /**
     * This is package-private, so only this package creates IDs; fromValue still returns only the
     * constants above.
     */
    CardTypeID(int value) {
        this.value = value;
    }

    /**
     * Maps a raw value to its constant by comparing getCardTypeID. Values with no constant, such
     * as 3 or 12, return null rather than Unknown; Unknown is returned only for 0. All values are
     * distinct, so the order of checks does not change the result.
     */
    static CardTypeID fromValue(int value) {
        if (value == Credit.getCardTypeID()) {
            return Credit;
        }
        if (value == CreditRestricted.getCardTypeID()) {
            return CreditRestricted;
        }
        if (value == Debit.getCardTypeID()) {
            return Debit;
        }
        if (value == DebitRestricted.getCardTypeID()) {
            return DebitRestricted;
        }
        if (value == Purchasing.getCardTypeID()) {
            return Purchasing;
        }
        if (value == Corporate.getCardTypeID()) {
            return Corporate;
        }
        if (value == CorporatePurchasing.getCardTypeID()) {
            return CorporatePurchasing;
        }
        if (value == Fleet.getCardTypeID()) {
            return Fleet;
        }
        if (value == Commercial.getCardTypeID()) {
            return Commercial;
        }
        if (value == Consumer.getCardTypeID()) {
            return Consumer;
        }
        if (value == BusinessCredit.getCardTypeID()) {
            return BusinessCredit;
        }
        if (value == BusinessDebit.getCardTypeID()) {
            return BusinessDebit;
        }
        if (value == Electronic.getCardTypeID()) {
            return Electronic;
        }
        if (value == ElectronicBusinessCard.getCardTypeID()) {
            return ElectronicBusinessCard;
        }
        if (value == StoredValue.getCardTypeID()) {
            return StoredValue;
        }
        if (value == Unknown.getCardTypeID()) {
            return Unknown;
        }

        return null;
    }

    /**
     * Returns the ID of the card type for this object.
     * @return ID of the card type for this object.
     */
    public int getCardTypeID() {
        return value;
    }
}
