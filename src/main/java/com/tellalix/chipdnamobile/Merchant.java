/*
 * Public, read-only view of one merchant's name, number, category code and supported currencies,
 * transaction types and card schemes; only code in this package can fill it, through the
 * package-private setters.
 */
package com.tellalix.chipdnamobile;

import java.util.ArrayList;

public class Merchant
{
    private String        name;
    private String        number;
    private String        categoryCode;
    private ArrayList<Currency> currencies;
    private ArrayList<TransactionTypeID> transactionTypes;
    private ArrayList<CardSchemeID> cardSchemes;

    public String     getNumber()       { return this.number; }
    public String     getName()         { return this.name; }

    /**
     * The list getters return the stored list objects themselves, so changes a caller makes to
     * them show up in this Merchant.
     */
    public ArrayList<Currency> getCurrencies()         { return this.currencies; }
    public ArrayList<TransactionTypeID> getTransactionTypes()   { return this.transactionTypes; }
    public ArrayList<CardSchemeID> getCardSchemes()        { return this.cardSchemes; }

    public String     getCategoryCode(){ return this.categoryCode; }

    /**
     * Each setter keeps the given reference as is, so a null argument leaves the matching getter
     * returning null.
     */
    void setCardSchemes(ArrayList<CardSchemeID> cardSchemes) {
        this.cardSchemes = cardSchemes;
    }
    void setTransactionTypes(ArrayList<TransactionTypeID> transTypes) {
        this.transactionTypes = transTypes;
    }
    void setCurrencies(ArrayList<Currency> currencies) {
        this.currencies = currencies;
    }
    void setName(String name) {
        this.name = name;
    }
    void setNumber(String number) {
        this.number = number;
    }
    void setCategoryCode(String categoryCode) {
        this.categoryCode = categoryCode;
    }
}
