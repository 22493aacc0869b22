package com.ralritix.tv.mediadevices;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Device information to be reported to the user.
 */
public final class DeviceInfo implements Parcelable {
  private String mType;
  private String mSummary;
  private String mManufacturer;
  private String mModel;
  private String mCodeset;
  private boolean mIsSource;
  private String mGroupId = String.valueOf(-1);

  /**
   * Set the type of the device for the user to see.
   */
  public void setType(String type) {
    mType = type;
  }

  /**
   * Set the semi-unique identifier for the user to realize which device is
   * which.
   */
  public void setSummary(String summary) {
    mSummary = summary;
  }

  /**
   * Set the manufacturer name.
   */
  public void setManufacturer(String manufacturer) {
    mManufacturer = manufacturer;
  }

  /**
   * Set the model name.
   */
  public void setModel(String model) {
    mModel = model;
  }

  /**
   * Set the device codeset.
   */
  public void setCodeset(String codeset) {
    mCodeset = codeset;
  }

  /**
   * Set if the device is a media source.
   */
  public void setSource(boolean value) {
    mIsSource = value;
  }

  /**
   * Set the group id.
   */
  public void setGroupId(String groupId) {
    mGroupId = groupId;
  }

  /**
   * Get the device type.
   */
  public String getType() {
    return mType;
  }

  /**
   * Get the device summary.
   */
  public String getSummary() {
    return mSummary;
  }

  /**
   * Get the device manufacturer.
   */
  public String getManufacturer() {
    return mManufacturer;
  }

  /**
   * Get the device model.
   */
  public String getModel() {
    return mModel;
  }

  /**
   * Get the device codeset.
   */
  public String getCodeset() {
    return mCodeset;
  }

  /**
   * Return true if the device is a media source.
   */
  public boolean isSource() {
    return mIsSource;
  }

  /**
   * Get the group id.
   */
  public String getGroupId() {
    return mGroupId;
  }

  public DeviceInfo(Parcel parcel) {
    mType = parcel.readString();
    mSummary = parcel.readString();
    mManufacturer = parcel.readString();
    mModel = parcel.readString();
    mCodeset = parcel.readString();
    mIsSource = parcel.readInt() == 1;
    mGroupId = parcel.readString();
  }

  public DeviceInfo(String type, String summary, String manufacturer, String model,
      String codeset, boolean isSource, String groupId) {
    mType = type;
    mSummary = summary;
    mManufacturer = manufacturer;
    mModel = model;
    mCodeset = codeset;
    mIsSource = isSource;
    mGroupId = groupId;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(mType);
    dest.writeString(mSummary);
    dest.writeString(mManufacturer);
    dest.writeString(mModel);
    dest.writeString(mCodeset);
    dest.writeInt(mIsSource ? 1 : 0);
    dest.writeString(mGroupId);
  }

  public static final Creator<DeviceInfo> CREATOR = new Parcelable.Creator<DeviceInfo>() {
    @Override
    public DeviceInfo createFromParcel(Parcel source) {
      return new DeviceInfo(source);
    }

    @Override
    public DeviceInfo[] newArray(int size) {
      return new DeviceInfo[size];
    }
  };

}
