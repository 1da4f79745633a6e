/*
 * A parcelable value made of a hash string, a scope and a source. writeToParcel writes three
 * strings in the order hash, scope name, source name. The private Parcel constructor reads them
 * back in that same order, so the two must change together. CREATOR is the hook Android uses to
 * rebuild instances from a parcel.
 */
package com.tellalix.chipdnamobile;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A hash of the card number, with the scope it is unique in and where it came from.
 */
public class CardHash implements Parcelable {

    public enum Scope {
        Platform
    }

    public enum Source {
        Platform
    }

    private final String hash;
    private final Scope scope;
    private final Source source;

    public CardHash(String hash, Scope scope, Source source) {
        this.hash = hash;
        this.scope = scope;
        this.source = source;
    }

    private CardHash(Parcel in) {
        hash = in.readString();
        // valueOf throws IllegalArgumentException if the parcelled name matches no constant.
        scope = Scope.valueOf(in.readString());
        source = Source.valueOf(in.readString());
    }

    public String getHash() {
        return hash;
    }

    public Scope getScope() {
        return scope;
    }

    public Source getSource() {
        return source;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(hash);
        // scope and source must be non-null when parcelling, since name() on null throws
        // NullPointerException.
        dest.writeString(scope.name());
        dest.writeString(source.name());
    }

    public static final Creator<CardHash> CREATOR = new Creator<CardHash>() {
        @Override
        public CardHash createFromParcel(Parcel in) {
            return new CardHash(in);
        }

        @Override
        public CardHash[] newArray(int size) {
            return new CardHash[size];
        }
    };
}
