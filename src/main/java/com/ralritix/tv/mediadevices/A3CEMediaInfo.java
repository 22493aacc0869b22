/*
 * Builds and reads a size-prefixed record of typed key/value entries inside an Android Parcel,
 * starting at the position saved in mBegin. Writers call appendSize for the header, add entries
 * with the append methods, then call updateSize to store the total length in the header. The
 * getters walk entries using that stored length, so updateSize must run before reading. Each entry
 * starts with a size word, key and type tag. Lookups save and restore the parcel's data position
 * so later appends continue at the end.
 */
package com.ralritix.tv.mediadevices;

import android.os.Parcel;
import android.util.Log;

public class A3CEMediaInfo {
	private static final String LOG_TAG = "A3CEMediaInfo-java";
	private static final int kMediaHeaderSize = 4;
	private static final int kInt32Size = 4;
	private static final int kChar16Size = 2;

	private static final int INTEGER_VAL = 2;
	private static final int STRING_VAL = 1;
	private static final int BOOLEAN_VAL = 3;
	private static final int LONG_VAL = 4;
	private static final int DOUBLE_VAL = 5;
	private static final int DATE_VAL = 6;
	private static final int BYTE_ARRAY_VAL = 7;

	protected Parcel mData = null;
	protected int mBegin = -1;

	public A3CEMediaInfo() {
		mData = Parcel.obtain();
		mBegin = mData.dataPosition();
	}

	public A3CEMediaInfo(Parcel p) {
		mData = p;
		mBegin = mData.dataPosition();
	}

	public Parcel getParcel() {
		return mData;
	}

	/**
	 * After this the parcel belongs back to the pool and mBegin is -1, so the object must not be
	 * used again.
	 */
	public void recycle() {
		mData.recycle();
		mBegin = -1;
	}

	public void appendSize() {
		// Placeholder length of 4 counts only the header itself, which is right for a record with
		// no entries yet.
		mData.writeInt(kMediaHeaderSize);
	}

	/**
	 * With the header plus one int entry, currPos - mBegin is 4 + 16 = 20.
	 */
	public void updateSize() {
		int currPos = mData.dataPosition();

		mData.setDataPosition(mBegin);
		mData.writeInt(currPos - mBegin);

		mData.setDataPosition(currPos);
	}

	/**
	 * Returns true when the key is not yet present, so the append methods write only new keys.
	 */
	protected boolean checkKey(int key) {
		boolean foundKey = false;
		int currPos;
		int currSize;
		int bytesLeft;

		currPos = mData.dataPosition();

		// skip header
		mData.setDataPosition(mBegin + kMediaHeaderSize);

		// Bounded by the current write position rather than the stored size, because updateSize
		// may not have run yet.
		bytesLeft = currPos - mBegin - kMediaHeaderSize;
		while (bytesLeft > 0) {
			int pos = mData.dataPosition();
			currSize = mData.readInt();

			// A size running past the written data is treated as a hit, which blocks the append
			// instead of reading beyond the end.
			if (currSize > bytesLeft) {
				foundKey = true;
				break;
			}

			int compKey = mData.readInt();
			if (compKey == key) {
				foundKey = true;
				break;
			}

			// not matching just keep going
			mData.setDataPosition(pos + currSize);
			bytesLeft -= currSize;
		}

		mData.setDataPosition(currPos);
		return !foundKey;

	}

	/**
	 * Rounds up to a multiple of 4, e.g. 5 becomes 8 and 8 stays 8.
	 */
	protected int pad_size(int s) {
		return (s + 3) & ~3;
	}

	public boolean appendBoolean(int key, boolean val) {
		boolean appended = false;

		if (checkKey(key)) {
			// 16 bytes: size, key, type and value words.
			mData.writeInt(kMediaHeaderSize + 3 * kInt32Size);
			mData.writeInt(key);
			mData.writeInt(BOOLEAN_VAL);

			mData.writeInt(val ? 1 : 0);
			appended = true;
		}

		return appended;
	}

	public boolean appendInt(int key, int value) {
		boolean appended = false;

		if (checkKey(key)) {
			mData.writeInt(kMediaHeaderSize + 3 * kInt32Size);
			mData.writeInt(key);
			mData.writeInt(INTEGER_VAL);

			mData.writeInt(value);
			appended = true;
		}

		return appended;
	}

	public boolean appendString(int key, String value) {
		boolean appended = false;

		if (checkKey(key)) {
			// For "ab", 2 * 2 + 2 = 6 pads to 8, so the recorded size is 16 + 8 = 24.
			int aligned = pad_size(value.length() * kChar16Size + 2);
			int size = kMediaHeaderSize + 3 * kInt32Size + aligned;
			mData.writeInt(size);
			mData.writeInt(key);
			mData.writeInt(STRING_VAL);

			mData.writeString(value);
			appended = true;
		}

		return appended;
	}

	public boolean getBoolean(int key) {
		boolean val = false;
		int currPos = mData.dataPosition();

		int valPos = getPos(key, BOOLEAN_VAL);
		if (valPos != -1) {
			mData.setDataPosition(valPos);
			val = (mData.readInt() == 1);
			mData.setDataPosition(currPos);
		}
		return val;
	}

	public int getInt(int key) {
		// -1 is returned both when the key is missing and when -1 was stored.
		int val = -1;
		int currPos = mData.dataPosition();

		int valPos = getPos(key, INTEGER_VAL);
		if (valPos != -1) {
			mData.setDataPosition(valPos);
			val = mData.readInt();
			mData.setDataPosition(currPos);
		}

		return val;
	}

	public String getString(int key) {
		String result = null;
		int currPos = mData.dataPosition();

		int valPos = getPos(key, STRING_VAL);
		if (valPos != -1) {
			mData.setDataPosition(valPos);
			result = mData.readString();
			mData.setDataPosition(currPos);
		}

		return result;
	}

	private int getPos(int key, int valType) {
		int totalSize, bytesLeft;
		int valPos = -1;
		int foundType;

		int currPos = mData.dataPosition();
		// Unlike checkKey, the walk is bounded by the size stored in the header.
		mData.setDataPosition(mBegin);
		totalSize = mData.readInt();

		// skip header
		mData.setDataPosition(mBegin + kMediaHeaderSize);

		bytesLeft = totalSize - kMediaHeaderSize;
		while (bytesLeft > 0) {

			int pos = mData.dataPosition();
			int currSize = mData.readInt();
			if (currSize > bytesLeft) {
				break;
			}

			int compKey = mData.readInt();
			if (compKey == key) {
				// the first entry with this key ends the search
				foundType = mData.readInt();
				switch (foundType) {
				case BOOLEAN_VAL:
				case INTEGER_VAL:
				case STRING_VAL:
					// Skips the size, key and type words, so the position points at the value.
					valPos = pos + 3 * kInt32Size;
					break;
				default:
					break;
				}
				break;
			}

			mData.setDataPosition(pos + currSize);
			bytesLeft -= currSize;
		}

		mData.setDataPosition(currPos);
		return valPos;
	}

	/**
	 * Logs the header size, then each following 4-byte word, one per log line.
	 */
	public void dump() {
		int currPos = mData.dataPosition();
		mData.setDataPosition(mBegin);
		int size = mData.readInt();
		Log.d(LOG_TAG, "" + size);
		size -= kInt32Size;
		while (size > 0) {
			int data = mData.readInt();
			Log.d(LOG_TAG, "" + data);
			size -= kInt32Size;
		}
		mData.setDataPosition(currPos);
	}
}
