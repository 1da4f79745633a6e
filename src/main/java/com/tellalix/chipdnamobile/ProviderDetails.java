/*
 * Holds a provider's name and id, so they can be passed between Android components as a Parcel or
 * stored through Java serialization.
 */
package com.tellalix.chipdnamobile;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.HashMap;

class ProviderDetails implements Parcelable, Serializable {
    private static final long serialVersionUID = -1992015582666400103L;

    private class ProviderKeys {
        static final String ID_KEY = "id";
    }

    private String name;
    private String providerId;

    /**
     * The id comes from the map's "id" entry. It is null when that key is absent, and a null map
     * throws.
     */
    ProviderDetails(String name, HashMap<String, String>details) {
        this.name = name;
        this.providerId = details.get(ProviderKeys.ID_KEY);
    }

    String getName() {
        return name;
    }

    String getId() {
        return providerId;
    }

    /**
     * Reads in the same order writeToParcel writes, name then id; changing either order alone
     * swaps the two values.
     */
    ProviderDetails(Parcel in) {
        this.name = in.readString();
        this.providerId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.providerId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this public static field by the exact name CREATOR to rebuild instances
     * from a Parcel.
     */
    public static final Parcelable.Creator<ProviderDetails> CREATOR = new Parcelable.Creator() {
        @Override
        public Object createFromParcel(Parcel parcel) {
            return readFromParcel(parcel);
        }

        @Override
        public Object[] newArray(int i) {
            return newProviderArray(i);
        }

        public ProviderDetails readFromParcel(Parcel in) {
            return new ProviderDetails(in);
        }

        public ProviderDetails[] newProviderArray(int size){
            return new ProviderDetails[size];
        }
    };
}
