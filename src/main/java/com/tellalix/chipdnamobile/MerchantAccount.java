/*
 * Builds one merchant account from a MerchantAccount XML element and answers which payment
 * methods, currencies and card schemes it supports. parseMerchantAccount walks the element and
 * hands each child start tag to readElement, which sets the merchant, acquirer and provider
 * details or appends to the card scheme, transaction type and currency lists; the supports methods
 * then search those lists. writeToParcel and the private Parcel constructor carry the same fields
 * in the same order.
 */
package com.tellalix.chipdnamobile;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class MerchantAccount implements Parcelable, Serializable
{
    private static final long serialVersionUID = 6204085571128427604L;
    private MerchantDetails merchantDetails;
    private AcquirerDetails acquirerDetails;
    private ProviderDetails providerDetails;
    ArrayList<MerchantCardScheme> cardSchemes;
    ArrayList<MerchantTransactionType> transactionTypes;
    ArrayList<Currency> currencies;

    /**
     * Starts with empty lists so readElement can append and the supports methods can iterate
     * before any XML has been read.
     */
    MerchantAccount()
    {
        cardSchemes = new ArrayList<MerchantCardScheme>();
        transactionTypes =  new ArrayList<MerchantTransactionType>();
        currencies = new ArrayList<Currency>();
    }

    /**
     * Expects the parser to sit on the MerchantAccount start tag and returns false otherwise. It
     * passes each start tag to readElement, including the opening one, which matches no child name
     * and is ignored. It stops on the matching end tag or at the end of the document. An XML or
     * I/O error returns false, but whatever was read before it stays in the fields.
     */
    boolean parseMerchantAccount(XmlPullParser parser)
    {
        try {
            int event = parser.getEventType();
            if (!parser.getName().equalsIgnoreCase("MerchantAccount")) return false;
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.END_TAG
                        && parser.getName().equalsIgnoreCase("MerchantAccount"))
                    break;
                if (event == XmlPullParser.START_TAG)
                    readElement(parser);
                event = parser.next();
            }
            return true;
        } catch (XmlPullParserException xppe) {
            return false;
        } catch (IOException ioe) {
            return false;
        }
    }

    HashMap<String, String> readAttributes(XmlPullParser parser)
    {
        HashMap<String, String> attributes = new HashMap<String, String>();
        for (int i = 0; i < parser.getAttributeCount(); i++)
            attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        return attributes;
    }

    /**
     * Attributes are copied first because nextText moves the parser off the start tag, where
     * attributes can be read. Elements with other names are skipped, yet the loop in
     * parseMerchantAccount still visits their children. Currency reads only attributes, so its
     * text is left for that loop to step over.
     */
    void readElement(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        HashMap<String, String> attributes = new HashMap<String, String>();
        if (parser.getAttributeCount() > 0) attributes = readAttributes(parser);
        if (parser.getName().equalsIgnoreCase("Merchant"))
            this.merchantDetails = new MerchantDetails(parser.nextText(), attributes);
        else if (parser.getName().equalsIgnoreCase("Acquirer"))
            this.acquirerDetails = new AcquirerDetails(parser.nextText(), attributes);
        else if (parser.getName().equalsIgnoreCase("Provider"))
            this.providerDetails = new ProviderDetails(parser.nextText(), attributes);
        else if (parser.getName().equalsIgnoreCase("TransactionType"))
            this.transactionTypes.add(new MerchantTransactionType(parser.nextText(), attributes));
        else if (parser.getName().equalsIgnoreCase("CardScheme"))
            this.cardSchemes.add(new MerchantCardScheme(parser.nextText(), attributes));
        else if (parser.getName().equalsIgnoreCase("Currency"))
            this.currencies.add(new Currency(attributes));
    }

    /**
     * Cash and Cheque schemes answer their own method at once and are counted as special; Card is
     * supported only when at least one scheme is neither. Example: with Cash plus one other
     * scheme, Card gives true because 2 > 1, while Cash and Cheque alone give false for Card
     * because 2 > 2 fails. An empty list supports nothing.
     */
    boolean supportsPaymentMethod(PaymentMethod paymentMethod)
    {
        int specialSchemeCount = 0;
        for (MerchantCardScheme scheme : cardSchemes) {
            if (scheme.getCardSchemeId() == CardSchemeID.Cash) {
                if (paymentMethod == PaymentMethod.Cash) return true;
                specialSchemeCount++;
            }
            if (scheme.getCardSchemeId() == CardSchemeID.Cheque) {
                if (paymentMethod == PaymentMethod.Cheque) return true;
                specialSchemeCount++;
            }
        }
        if (cardSchemes.size() > specialSchemeCount) {
            if (paymentMethod == PaymentMethod.Card)
                return true;
        }
        return false;
    }

    /**
     * Matches on the currency's character code, so a different Currency object with the same code
     * still counts as supported.
     */
    boolean supportsCurrency(Currency currency)
    {
        if (currency == null) return false;
        return (ChipDnaMobileUtils.findCurrencyByCode(currency.getCharCode(), currencies) != null);
    }

    boolean supportsCardSchemeName(String rid)
    {
        return supportsCardScheme(CardSchemeID.fromRid(rid));
    }

    boolean supportsCardSchemeCode(String cardNumber)
    {
        return supportsCardScheme(CardSchemeID.fromCardNumber(cardNumber));
    }

    boolean supportsCardScheme(CardSchemeID cardSchemeId)
    {
        return (findCardScheme(cardSchemeId) != null);
    }

    /**
     * Returns the first scheme in list order with the given id, so with duplicates the earlier one
     * wins; a null id returns null.
     */
    MerchantCardScheme findCardScheme(CardSchemeID cardSchemeId)
    {
        if (cardSchemeId == null) return null;
        for (MerchantCardScheme scheme : cardSchemes){
            if (scheme.getCardSchemeId() == cardSchemeId)
                return scheme;
        }
        return null;
    }

    // Getters
    MerchantDetails getMerchantDetails() { return this.merchantDetails; }
    AcquirerDetails getAcquirerDetails() { return this.acquirerDetails; }
    ProviderDetails getProviderDetails() { return this.providerDetails; }

    // Parcelable Implementation
    public static final Parcelable.Creator<MerchantAccount> CREATOR = new Parcelable.Creator<MerchantAccount>()
    {
        @Override
        public MerchantAccount createFromParcel(Parcel in)
        {
            return new MerchantAccount(in);
        }

        @Override
        public MerchantAccount[] newArray(int size)
        {
            return new MerchantAccount[size];
        }
    };

    /**
     * Reads in exactly the order writeToParcel writes: the three details objects, then card
     * schemes, transaction types and currencies. Fresh lists are made first because readList adds
     * into the list it is given.
     */
    private MerchantAccount(Parcel in)
    {
        this.merchantDetails = in.readParcelable(MerchantDetails.class.getClassLoader());
        this.acquirerDetails = in.readParcelable(AcquirerDetails.class.getClassLoader());
        this.providerDetails = in.readParcelable(ProviderDetails.class.getClassLoader());
        this.cardSchemes = new ArrayList<MerchantCardScheme>();
        this.transactionTypes = new ArrayList<MerchantTransactionType>();
        this.currencies = new ArrayList<Currency>();
        in.readList(this.cardSchemes, null);
        in.readList(this.transactionTypes, null);
        in.readList(this.currencies, null);
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeParcelable(merchantDetails, flags);
        out.writeParcelable(acquirerDetails, flags);
        out.writeParcelable(providerDetails, flags);
        out.writeList(cardSchemes);
        out.writeList(transactionTypes);
        out.writeList(currencies);
    }
}
