package com.ralritix.tv.mediadevices;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Represents the common request object used to carry data object between service and client side.
 */
public final class Request implements Parcelable {
    private Bundle mBundle;

    /**
     * Create a request object.
     */
    public Request() {
        // Starts with an empty bundle, so getBundle() never returns null for a locally created
        // request.
        mBundle = new Bundle();
    }

    private Request(Parcel parcel) {
        mBundle = parcel.readBundle();
    }

    /**
     * Get the bundle carrying the request data.
     *
     */
    public Bundle getBundle() {
        // Returns the live bundle rather than a copy. Callers build the request by writing into
        // it.
        return mBundle;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Request> CREATOR = new Parcelable.Creator<Request>() {

        @Override
        public Request createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        @Override
        public Request[] newArray(int size) {
            return new Request[size];
        }
    };

    private static Request readFromParcel(Parcel parcel) {
        return new Request(parcel);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes only the bundle, and the private constructor reads it back. Adding a field means
        // changing both in the same order.
        dest.writeBundle(mBundle);
    }
}
