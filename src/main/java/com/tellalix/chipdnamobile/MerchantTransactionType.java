/*
 * Pairs a transaction type's numeric id with its label, built either from a TransactionType
 * element (label from its text, id from its id attribute) or from values given directly, and sent
 * through a Parcel as the id and then the label.
 */
package com.tellalix.chipdnamobile;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.HashMap;

public class MerchantTransactionType implements Parcelable, Serializable
{
    private static final long serialVersionUID = -6310915141883442938L;
    private class MerchantTransactionTypeKeys { static final String ID = "id"; }

    private String label;
    private int id;

    /**
     * A missing or non-numeric id attribute makes Integer.parseInt throw NumberFormatException.
     */
    MerchantTransactionType(String label, HashMap<String, String> attributes)
    {
        this.label = label;
        this.id = Integer.parseInt(attributes.get(MerchantTransactionTypeKeys.ID));
    }

    /**
     * Sets both values as given, with no parsing.
     */
    MerchantTransactionType(String label, int id)
    {
        this.label = label;
        this.id = id;
    }

    // Getters
    public int getTransactionTypeId()   { return this.id; }
    public String getTransactionTypeLabel()   { return this.label; }

    // Parcelable Implementation
    public static final Parcelable.Creator<MerchantTransactionType> CREATOR =  new Parcelable.Creator<MerchantTransactionType>()
    {

        @Override
        public MerchantTransactionType createFromParcel(Parcel in)
        {
            return new MerchantTransactionType(in);
        }

        @Override
        public MerchantTransactionType[] newArray(int size)
        {
            return new MerchantTransactionType[size];
        }
    };

    /**
     * Reads the int before the string, matching writeToParcel; swapping either side would misread
     * the data.
     */
    private MerchantTransactionType(Parcel in)
    {
        this.id = in.readInt();
        this.label = in.readString();
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeInt(id);
        out.writeString(label);
    }
}
