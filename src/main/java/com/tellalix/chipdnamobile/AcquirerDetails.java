package com.tellalix.chipdnamobile;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Identifier, name and code of an acquirer.
 */
class AcquirerDetails implements Parcelable, Serializable {

    private static final long serialVersionUID = -4999084117480016263L;

    /**
     * The acquirer identifier.
     */
    private String id;

    /**
     * The acquirer name.
     */
    private String name;

    /**
     * The acquirer code.
     */
    private String code;

    static Parcelable.Creator<AcquirerDetails> creator = new Creator() {
        @Override
        public AcquirerDetails createFromParcel(Parcel source) {
            return new AcquirerDetails(source);
        }

        @Override
        public AcquirerDetails[] newArray(int size) {
            return new AcquirerDetails[size];
        }
    };

    public static final Parcelable.Creator<AcquirerDetails> CREATOR = creator;

    /**
     * AcquirerDetails requires a 'name' and a map containing the id and code.
     * @param name - name of the acquirer
     * @param data - map containing both id and code
     */
    AcquirerDetails(String name, HashMap<String, String> data)
    {
        this.name = name;
        // id and code come from the "id" and "code" entries. A missing entry leaves that field
        // null. data must not be null.
        this.id = data.get(LookupKeys.ID_KEY);
        this.code = data.get(LookupKeys.CODE_KEY);
    }

    String getId() {
        return id;
    }

    void setId(String id) {
        this.id = id;
    }

    String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    String getCode() {
        return code;
    }

    void setCode(String code) {
        this.code = code;
    }

    private class LookupKeys {
        static final String ID_KEY = "id";
        static final String CODE_KEY = "code";
    }

    /**
     * Reads id, name, code in the order writeToParcel writes them. Change both sides together.
     */
    AcquirerDetails(Parcel in){
        id = in.readString();
        name = in.readString();
        code = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(code);
    }
}
