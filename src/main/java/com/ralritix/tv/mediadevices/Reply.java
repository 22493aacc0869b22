package com.ralritix.tv.mediadevices;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Represents the common reply object used to carry data object between service and client side.
 */
public final class Reply implements Parcelable {
    private Bundle mBundle;

    /**
     * Create a reply object.
     */
    public Reply() {
        // Starts with an empty bundle, so getBundle() never returns null for a locally created
        // reply.
        mBundle = new Bundle();
    }

    private Reply(Parcel parcel) {
        mBundle = parcel.readBundle();
    }

    /**
     * Get the bundle carrying the reply data.
     *
     */
    public Bundle getBundle() {
        // Returns the live bundle rather than a copy. Callers fill in the reply by writing into
        // it.
        return mBundle;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Reply> CREATOR = new Parcelable.Creator<Reply>() {

        @Override
        public Reply createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        @Override
        public Reply[] newArray(int size) {
            return new Reply[size];
        }
    };

    private static Reply readFromParcel(Parcel parcel) {
        return new Reply(parcel);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes only the bundle, and the private constructor reads it back. Adding a field means
        // changing both in the same order.
        dest.writeBundle(mBundle);
    }
}
