/*
 * Lists why a device connection ended and sends the reason through a Parcel as its ordinal.
 * readFromParcel indexes values() with that int, so both sides need the same constant order, and a
 * number outside 0 to 2 throws ArrayIndexOutOfBoundsException.
 */
package com.ralritix.tv.mediadevices;

import android.os.Parcel;
import android.os.Parcelable;

public enum DeviceDisconnectReason implements Parcelable {
  DISCONNECTED,
  PREEMPTED,
  UNPAIRED;

  @Override
  public int describeContents() {
    return 0;
  }

  private static DeviceDisconnectReason readFromParcel(Parcel parcel) {
    return values()[parcel.readInt()];
  }

  public static final Creator<DeviceDisconnectReason> CREATOR = new Creator<DeviceDisconnectReason>() {
    @Override
    public DeviceDisconnectReason createFromParcel(Parcel source) {
      return readFromParcel(source);
    }

    @Override
    public DeviceDisconnectReason[] newArray(int size) {
      return new DeviceDisconnectReason[size];
    }
  };

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(ordinal());
  }
}
