package com.ralritix.tv.mediadevices;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Represents the state of a source or an active device, together with a timestamp.
 *
 */
public final class StateBundle implements Parcelable {
    private Bundle mBundle;
    private long mTimestamp;

    /**
     * Create the state object.
     */
    public StateBundle() {
        mBundle = new Bundle();
        // -1 marks a state whose timestamp has never been set.
        mTimestamp = -1;
    }

    private StateBundle(Parcel parcel) {
        mBundle = parcel.readBundle();
        // Reads the fields in the order writeToParcel writes them, bundle first and then the
        // timestamp. A mismatch corrupts every later field.
        mTimestamp = parcel.readLong();
    }

    /**
     * Get the bundle carrying the state data.
     *
     */
    public Bundle getBundle() {
        // Returns the live bundle, so changes made through it are carried when the state is
        // parcelled.
        return mBundle;
    }

    /**
     * Get the timestamp time.
     *
     */
    public long getTimestamp() {
        return mTimestamp;
    }

    /**
     * Set the timestamp time.
     *
     */
    public void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<StateBundle> CREATOR = new Parcelable.Creator<StateBundle>() {

        @Override
        public StateBundle createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        @Override
        public StateBundle[] newArray(int size) {
            return new StateBundle[size];
        }
    };

    private static StateBundle readFromParcel(Parcel parcel) {
        return new StateBundle(parcel);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(mBundle);
        // Written after the bundle. The private constructor must read it in that same position.
        dest.writeLong(mTimestamp);
    }
}
