/*
 * Payment application name with a priority, passed between Android components as a Parcelable and
 * ordered by that priority.
 */
package com.tellalix.chipdnamobile;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Application implements Parcelable, Serializable, Comparable<Application> {

    /**
     * Reads in the same order that writeToParcel writes: name first, then priority.
     */
    protected Application(Parcel in) {
        this.name = in.readString();
        this.priority = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeInt(this.priority);
    }

    public static final Parcelable.Creator<Application> CREATOR = new Parcelable.Creator<Application>() {
        @Override
        public Application createFromParcel(Parcel source) {
            return new Application(source);
        }

        @Override
        public Application[] newArray(int size) {
            return new Application[size];
        }
    };

    private String name;
    private int priority;

    Application(String name, int priority) {
        this.name = name;
        this.priority = priority;
    }

    public String getName() {
        return this.name;
    }

    public int getPriority() {
        return this.priority;
    }

    @Override
    public int compareTo(Application app) {
        return this.priority - app.getPriority();
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
