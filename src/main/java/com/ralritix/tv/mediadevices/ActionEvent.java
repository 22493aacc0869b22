/*
 * Models a remote-control or command key press as an immutable, parcelable value made of a
 * VirtualKey, a press State, an integer extra and a pointer position. Events come from the public
 * constructors, from fromKeyEvent, which turns an Android KeyEvent's action into a State, or from
 * forAction, which makes a DOWN press. writeToParcel and readFromParcel must keep the same field
 * order (key ordinal, state ordinal, extra, x, y) for an event to survive a round trip through a
 * Parcel.
 */
package com.ralritix.tv.mediadevices;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.KeyEvent;

public final class ActionEvent implements Parcelable {
  /**
   * Marks "no extra value"; fromKeyEvent stores it for every key except GENERIC.
   */
  public static final int NOT_SET = -1;

  /**
   * Ordinals are the parcel encoding, so adding, removing or reordering constants changes what a
   * parcel written by the other side decodes to.
   */
  public enum VirtualKey {
    GENERIC,
    POINTER,
    CHANNEL_DOWN,
    CHANNEL_UP,
    PAGE_UP,
    PAGE_DOWN,
    NUM_0,
    NUM_1,
    NUM_2,
    NUM_3,
    NUM_4,
    NUM_5,
    NUM_6,
    NUM_7,
    NUM_8,
    NUM_9,
    SYMBOL_ASTERISK,
    SYMBOL_POUND,
    DELIMITER_PERIOD,
    DELIMITER_DASH,
    GUIDE,
    DVR,
    SETTINGS,
    LIVE,
    INFO,
    RECALL,
    SELECT,
    CANCEL,
    UP,
    DOWN,
    LEFT,
    RIGHT,
    PLAY_PAUSE,
    PLAY,
    PAUSE,
    FAST_FORWARD,
    REWIND,
    SKIP_BACK,
    SKIP_FORWARD,
    RECORD,
    STOP,
    AUDIO,
    CAPTIONS,
    EJECT,
    TOP_MENU,
    POPUP_MENU,
    PROG_BLUE,
    PROG_GREEN,
    PROG_RED,
    PROG_YELLOW,
    DELETE,
    SET_ANIMATION,
    GET_ANIMATION,
    SET_NO_SCREEN,
    GET_NO_SCREEN,
    SET_CHANNEL,
    GET_CURR_CHANNEL,
    GET_LAST_CHANNEL,
    GET_CHANNEL_NUM,
    GET_CHANNEL_LIST,
    ADD_FAVORITE,
    RM_FAVORITE,
    GET_FAVORITE,
    LOCK_CHANNEL,
    UNLOCK_CHANNEL,
    SWAP_CHANNEL,
    GET_CHANNEL_INFO,
    SET_CHANNEL_INFO,
    DEL_CHANNEL,
    LOAD_MAP,
    ENABLE_GFX,
    GET_GFX,
    SET_COUNTRY_CODE,
    GET_COUNTRY_CODE,
    RESET_DEAULT,
    RESET_FACTORY,
    CAPTURE,
    SET_AUDIO_PRE,
    GET_AUDIO_PRE,
    SET_AUDIO_MODE,
    GET_AUDIO_MODE,
    GET_AUDIO_INFO,
    GET_VIDEO_INFO,
    GET_FREQ_ITEM_NUM,
    GET_FREQ_ITEM,
    AUTO_SCAN_START,
    AUTO_SCAN_STOP,
    AUTO_SCAN_PAUSE,
    AUTO_SCAN_RESUME,
    MANU_SCAN_START,
    MANU_SCAN_STOP,
    MANU_SCAN_PAUSE,
    MANU_SCAN_RESUME
  }

  /**
   * Also sent by ordinal, so both sides need the same order.
   */
  public enum State {
    DOWN, UP, MULTIPLE
  }

  private final VirtualKey mKey;
  private final State mState;
  /**
   * Holds the scan code for GENERIC events built by fromKeyEvent, the caller's value from the
   * three-argument constructor, and NOT_SET otherwise.
   */
  private final int mExtra;
  /**
   * Every public constructor and factory sets both coordinates to -1; only readFromParcel can set
   * other values.
   */
  private final float mPointerX;
  private final float mPointerY;


  public ActionEvent(VirtualKey key, State state) {
    this(key, state, NOT_SET, -1, -1);
  }

  public ActionEvent(VirtualKey key, State state, int extra) {
    this(key, state, extra, -1, -1);
  }
  private ActionEvent(VirtualKey key, State state, int extra, float pointerX, float pointerY) {
    this.mKey = key;
    this.mState = state;
    this.mExtra = extra;
    this.mPointerX = pointerX;
    this.mPointerY = pointerY;
  }

  /**
   * Throws IllegalArgumentException for any action other than DOWN, UP or MULTIPLE. Example: an
   * ACTION_UP event with scan code 105 mapped to GENERIC gives (GENERIC, UP, 105), while the same
   * event mapped to SELECT gives (SELECT, UP, -1).
   */
  public static ActionEvent fromKeyEvent(KeyEvent event, VirtualKey virtualKey) {
    final int eventAction = event.getAction();
    // GENERIC names no particular key, so the scan code is the only way to tell such presses
    // apart.
    final int extra = virtualKey == VirtualKey.GENERIC ? event.getScanCode() : NOT_SET;

    State state;

    if (eventAction == KeyEvent.ACTION_DOWN) {
      state = State.DOWN;
    } else if (eventAction == KeyEvent.ACTION_MULTIPLE) {
      state = State.MULTIPLE;
    } else if (eventAction == KeyEvent.ACTION_UP) {
      state = State.UP;
    } else {
      throw new IllegalArgumentException(
          "Key Event action is not a supported state: " + eventAction);
    }

    return new ActionEvent(virtualKey, state, extra);
  }

  /**
   * Every event from here has State DOWN, extra NOT_SET and pointer (-1, -1); no matching UP is
   * produced.
   */
  public static ActionEvent forAction(VirtualKey virtualKey) {
    return new ActionEvent(virtualKey, State.DOWN);
  }

  /**
   * Needs the exact constant name, for example "PLAY_PAUSE". Enum.valueOf throws
   * IllegalArgumentException for an unknown or differently cased name and NullPointerException for
   * null.
   */
  public static VirtualKey VirtualKeyFormString(String virtualkey){
    return VirtualKey.valueOf(VirtualKey.class,virtualkey);
  }
  public VirtualKey getKey() {
    return mKey;
  }

  public State getState() {
    return mState;
  }

  public int getExtra() {
    return mExtra;
  }

  public float getPointerX() {
    return mPointerX;
  }

  public float getPointerY() {
    return mPointerY;
  }

  @Override
  public String toString() {
    // For example, forAction(SELECT) prints "VirtualKey(SELECT/DOWN/-1/-1.0/-1.0)".
    return "VirtualKey(" + mKey + "/" + mState + "/" + mExtra + "/" + mPointerX + "/" + mPointerY + ")";
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Reads the fields in the order writeToParcel wrote them. An ordinal outside either enum's range
   * throws ArrayIndexOutOfBoundsException.
   */
  private static ActionEvent readFromParcel(Parcel parcel) {
    VirtualKey key = VirtualKey.values()[parcel.readInt()];
    State state = State.values()[parcel.readInt()];
    int extra = parcel.readInt();
    float pointerX = parcel.readFloat();
    float pointerY = parcel.readFloat();
    return new ActionEvent(key, state, extra, pointerX, pointerY);
  }

  public static final Creator<ActionEvent> CREATOR = new Creator<ActionEvent>() {

    @Override
    public ActionEvent createFromParcel(Parcel source) {
      return readFromParcel(source);
    }

    @Override
    public ActionEvent[] newArray(int size) {
      return new ActionEvent[size];
    }
  };

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Enums are written as ordinals rather than names, which keeps the parcel compact but ties it
    // to the enum order.
    dest.writeInt(mKey.ordinal());
    dest.writeInt(mState.ordinal());
    dest.writeInt(mExtra);
    dest.writeFloat(mPointerX);
    dest.writeFloat(mPointerY);
  }
}
