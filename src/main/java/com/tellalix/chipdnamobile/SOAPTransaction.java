package com.tellalix.chipdnamobile;

/**
 * An instance of this class represents the information tied to a single ChipDNA transaction.<br />
 * This and the {@link SOAPExtendedTransaction} are linked via the GUID.<br />
 * Instances of this class are contained in the list returned to the ISOAPListener.
 */
public class SOAPTransaction {
    /**
     * Summary record of one transaction; SOAPExtendedTransaction adds the full details for the
     * same guid.
     */
    private String guid;
    private String dateAndTimeUtc;
    private String currencyAlpha;
    private int currencyCode;
    /**
     * Held as a binary double, so decimal amounts such as 0.10 are not exact.
     */
    private double amount;
    private String cardDigits;
    private String dateAndTimeLocal;



    /**
     * Leaves strings null and the numbers at 0, so every getter returns null or 0.
     */
    SOAPTransaction() {
    }

    SOAPTransaction(String guid, String dtuUtc, String currencyAlpha,
                    int currencyCode, double amount, String cardDigits, String dateAndTimeLocal) {
        this.guid = guid;
        this.dateAndTimeUtc = dtuUtc;
        this.currencyAlpha = currencyAlpha;
        this.currencyCode = currencyCode;
        this.amount = amount;
        this.cardDigits = cardDigits;
        this.dateAndTimeLocal = dateAndTimeLocal;
    }

    public String getGUID() {
        return this.guid;
    }

    public String getDateAndTimeUtc() {
        return this.dateAndTimeUtc;
    }

    public String getCurrencyAlpha() {
        return this.currencyAlpha;
    }

    public int getCurrencyCode() {
        return this.currencyCode;
    }

    public double getAmount() {
        return this.amount;
    }

    public String getCardDigits() {
        return this.cardDigits;
    }

    public String getDateAndTimeLocal() { return this.dateAndTimeLocal; }


}
