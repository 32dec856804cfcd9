/*
 * Carries one name string between Android components as a Parcelable. writeToParcel writes only
 * the name, and the Parcel constructor reads it back in the same order. Any added field must be
 * written and read in matching order in both places.
 */
package com.drarovo.ice.network.models;

import android.os.Parcel;
import android.os.Parcelable;

public class CustomObject implements Parcelable {
    private String name;

    public CustomObject(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
    }

    public CustomObject(Parcel in) {
        this.name = in.readString();
    }

    /**
     * Android looks up the static CREATOR field to rebuild instances from a Parcel. newArray only
     * allocates the array and leaves its slots null.
     */
    public static final Parcelable.Creator<CustomObject> CREATOR = new Parcelable.Creator<CustomObject>() {
        @Override
        public CustomObject createFromParcel(Parcel source) {
            return new CustomObject(source);
        }

        @Override
        public CustomObject[] newArray(int size) {
            return new CustomObject[size];
        }
    };

    @Override
    public String toString() {
        return "CustomObject{" +
                "name='" + name + '\'' +
                '}';
    }
}
