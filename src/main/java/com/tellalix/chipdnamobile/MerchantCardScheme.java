/*
 * Holds one card scheme entry of a merchant account: the element text as its name, plus scheme and
 * card type ids taken from the id and type attributes. Through a Parcel it travels as the two ids
 * as ints and then the name.
 */
package com.tellalix.chipdnamobile;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.HashMap;

class MerchantCardScheme implements Parcelable, Serializable
{
    private static final long serialVersionUID = 478421153328987839L;
    private class MerchantCardSchemeKeys {
        static final String ID = "id";
        static final String TYPE = "type";
    }

    private CardSchemeID cardSchemeId;
    private CardTypeID cardTypeId;
    private String name;

    /**
     * Both attributes go through Integer.parseInt, so a missing or non-numeric id or type throws
     * NumberFormatException, which parseMerchantAccount does not catch.
     */
    MerchantCardScheme(String name, HashMap<String, String> attributes)
    {
        this.name = name;
        this.cardSchemeId = CardSchemeID.fromSchemeId(Integer.parseInt(attributes.get(MerchantCardSchemeKeys.ID)));
        this.cardTypeId = CardTypeID.fromValue(Integer.parseInt(attributes.get(MerchantCardSchemeKeys.TYPE)));
    }

    // Getters
    CardSchemeID getCardSchemeId()  { return this.cardSchemeId; }
    CardTypeID getCardTypeId()      { return this.cardTypeId; }
    String getName() { return this.name; }

    // Parcelable Implementation
    public final static Parcelable.Creator<MerchantCardScheme> CREATOR =  new Parcelable.Creator<MerchantCardScheme>()
    {
        @Override
        public MerchantCardScheme createFromParcel(Parcel in)
        {
            return new MerchantCardScheme(in);
        }

        @Override
        public MerchantCardScheme[] newArray(int size)
        {
            return new MerchantCardScheme[size];
        }
    };

    /**
     * Reads the scheme id, card type id and name in the order writeToParcel writes them; changing
     * one side without the other mixes up the fields.
     */
    private MerchantCardScheme(Parcel in)
    {
        this.cardSchemeId = CardSchemeID.fromSchemeId(in.readInt());
        this.cardTypeId = CardTypeID.fromValue(in.readInt());
        this.name = in.readString();
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeInt(cardSchemeId.getCardSchemeID());
        out.writeInt(cardTypeId.getCardTypeID());
        out.writeString(name);
    }
}
