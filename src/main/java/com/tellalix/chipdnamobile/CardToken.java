package com.tellalix.chipdnamobile;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Fields are immutable, and Parcel serialization writes and reads them in the same order.
 */
public class CardToken implements Parcelable {
    /**
     * Token algorithm used
     */
    private final String algorithm;
    /**
     * Token key
     */
    private final String key;
    /**
     * Token value
     */
    private final String value;

    /**
     * Get the Token algorithm used
     * @return Algorithm text
     */
    public String getAlgorithm() {
        return algorithm;
    }

    /**
     * Get the token key
     * @return key
     */
    public String getKey() {
        return key;
    }

    /**
     * Get the token value
     * @return value
     */
    public String getValue() {
        return value;
    }

    /**
     * Constructor
     * @param algorithm token algorithm used
     * @param key token key
     * @param value token value
     */
    CardToken(final String algorithm, final String key, final String value) {
        this.algorithm = algorithm;
        this.key = key;
        this.value = value;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        // The order must match the Parcel constructor: algorithm, key, value.
        out.writeString(this.algorithm);
        out.writeString(this.key);
        out.writeString(this.value);
    }

    /**
     * Constructor
     * @param in parcel to use
     */
    public CardToken(Parcel in) {
        // This reads in the order writeToParcel writes.
        this.algorithm = in.readString();
        this.key = in.readString();
        this.value = in.readString();
    }

    /**
     * Parcelable creator
     */
    public static final Parcelable.Creator<CardToken> CREATOR = new Parcelable.Creator<CardToken>() {
        // Android finds this creator through the static CREATOR field to rebuild tokens from a
        // Parcel.
        public CardToken createFromParcel(Parcel in) {
            return new CardToken(in);
        }

        public CardToken[] newArray(int size) {
            return new CardToken[size];
        }
    };

}
