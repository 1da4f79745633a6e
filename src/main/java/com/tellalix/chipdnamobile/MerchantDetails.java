/*
 * Keeps the Merchant element's text together with its id, ref, number, alternative-number and
 * category-code attributes, all as strings. It is built either from parsed XML attributes or
 * rebuilt from a Parcel, and the six values pass through the Parcel in one fixed order.
 */
package com.tellalix.chipdnamobile;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.HashMap;

class MerchantDetails implements Parcelable, Serializable
{
    private static final long serialVersionUID = 6054055857125023801L;
    private class MerchantDetailsKeys {
        static final String ID = "id";
        static final String REF = "ref";
        static final String NUMBER = "number";
        static final String ALTERNATIVE_NUMBER = "alternative-number";
        static final String CATEGORY_CODE = "category-code";
    }

    private String id;
    private String content;
    private String ref;
    private String number;
    private String alternativeNumber;
    private String categoryCode;

    /**
     * An attribute absent from the map is stored as null, since HashMap.get returns null for a
     * missing key; an element with no attributes gives an empty map and so five null fields
     * besides content.
     */
    MerchantDetails(String content, HashMap<String, String> attributes)
    {
        this.content = content;
        this.id = attributes.get(MerchantDetailsKeys.ID);
        this.ref = attributes.get(MerchantDetailsKeys.REF);
        this.number = attributes.get(MerchantDetailsKeys.NUMBER);
        this.alternativeNumber = attributes.get(MerchantDetailsKeys.ALTERNATIVE_NUMBER);
        this.categoryCode = attributes.get(MerchantDetailsKeys.CATEGORY_CODE);
    }

    // Getters
    String getId()                  { return this.id; }
    String getContent()             { return this.content; }
    String getRef()                 { return this.ref; }
    String getNumber()              { return this.number; }
    String getAlternativeNumber()   { return this.alternativeNumber; }
    String getCategoryCodeValue()   { return this.categoryCode; }

    // Parcelable Implementation
    public final static Parcelable.Creator<MerchantDetails> CREATOR =  new Parcelable.Creator<MerchantDetails>()
    {
        @Override
        public MerchantDetails createFromParcel(Parcel in)
        {
            return new MerchantDetails(in);
        }

        @Override
        public MerchantDetails[] newArray(int size)
        {
            return new MerchantDetails[size];
        }
    };

    /**
     * Must read id, content, ref, number, alternative number and category code in the same order
     * writeToParcel writes them, because Parcel values carry no names. Null strings survive the
     * round trip, as writeString and readString accept null.
     */
    private MerchantDetails(Parcel in)
    {
        this.id = in.readString();
        this.content = in.readString();
        this.ref = in.readString();
        this.number = in.readString();
        this.alternativeNumber = in.readString();
        this.categoryCode = in.readString();
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(id);
        out.writeString(content);
        out.writeString(ref);
        out.writeString(number);
        out.writeString(alternativeNumber);
        out.writeString(categoryCode);
    }
}
