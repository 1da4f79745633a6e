/*
 * Holds one labelled receipt line (label, value, inclusion setting and a numeric priority) and
 * carries it across Android component boundaries as a Parcelable. The Parcel constructor must read
 * fields in exactly the order writeToParcel writes them: value, label, inclusion, priority.
 */
package com.tellalix.chipdnamobile;

import android.os.Parcel;
import android.os.Parcelable;

public class ReceiptField implements Parcelable {
    private String value;
    private String label;
    private ReceiptFieldInclusion inclusion;
    private int priority;


    /**
     * Leaves priority at its default of 0 until the four-argument constructor or setPriority sets
     * it.
     */
    ReceiptField(String label, String value, ReceiptFieldInclusion inclusion)
    {
        this.label = label;
        this.value = value;
        this.inclusion = inclusion;
    }

    ReceiptField(String label, String value, ReceiptFieldInclusion inclusion, int priority) {
        this(label, value, inclusion);
        this.priority = priority;
    }


    public String getValue() { return value; }

    public String getLabel() {
        return label;
    }

    public int getPriority() {
        return priority;
    }

    public ReceiptFieldInclusion getInclusion() {
        return inclusion;
    }


    /**
     * The reads must mirror writeToParcel one for one; swapping the first two would silently swap
     * value and label. readValue gives back null for a value written as null.
     */
    private ReceiptField(Parcel in) {
        value = (String) in.readValue(String.class.getClassLoader());
        label = (String) in.readValue(String.class.getClassLoader());
        inclusion = (ReceiptFieldInclusion) in.readSerializable();
        priority = in.readInt();
    }

    public static final Creator<ReceiptField> CREATOR = new Creator<ReceiptField>() {
        @Override
        public ReceiptField createFromParcel(Parcel in) {
            return new ReceiptField(in);
        }

        @Override
        public ReceiptField[] newArray(int size) {
            return new ReceiptField[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeValue(value);
        parcel.writeValue(label);
        parcel.writeSerializable(inclusion);
       // The priority written here is the current one, so a change made through setPriority before
       // parcelling survives the trip.
       parcel.writeInt(priority);
    }

    void setPriority(int priority) {
        this.priority = priority;
    }
}
