/*
 * Wraps one string value in an immutable object that can be passed through an Android Parcel.
 * writeToParcel and the Parcel constructor write and read that single string, so both must keep
 * the same order if fields are added.
 */
package com.tellalix.chipdnamobile;

import android.os.Parcel;
import android.os.Parcelable;

public class FeatureToken implements Parcelable {

    private final String value;

    public FeatureToken(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Reads back the string written by writeToParcel; a null value comes back as null.
     */
    public FeatureToken(Parcel in){
        this.value = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(value);
    }

    public static final Parcelable.Creator<FeatureToken> CREATOR = new Parcelable.Creator<FeatureToken>() {
        public FeatureToken createFromParcel(Parcel in) {
            return new FeatureToken(in);
        }

        public FeatureToken[] newArray(int size) {
            return new FeatureToken[size];
        }
    };

}
