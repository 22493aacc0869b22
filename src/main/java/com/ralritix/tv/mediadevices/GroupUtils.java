package com.ralritix.tv.mediadevices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Utility class to help devices implement group event listening and reporting.
 */
public final class GroupUtils {

  public static final String ACTION_GROUP_EVENT =
      "com.ralritix.tv.mediadevices.GROUP_EVENT";
  public static final String ACTION_GROUP_DEFAULT_EVENT =
      "com.ralritix.tv.mediadevices.GROUP_DEFAULT_EVENT";
  public static final String EXTRA_GROUP_PAIRED = "group_paired";
  public static final String EXTRA_GROUP_ID = "group_id";
  public static final String EXTRA_GROUP_SUMMARY = "group_summary";
  public static final String EXTRA_GROUP_URI = "group_uri";
  public static final String EXTRA_GROUP_DEFAULT = "group_default";
  public static final String EXTRA_GROUP_DEFAULT_URI = "group_default_uri";
  public static final String GENERIC_GROUP = "-1";

  /**
   * Listener class for use with the {@link GroupUtils}.
   */
  public interface Listener {
    void onDefaultGroupChanged(String groupId, String sourceUri);
    void onGroupPaired(String groupId, String sourceUri, String summary);
    void onGroupUnpaired(String groupId, String sourceUri, String summary);
  }

  private final Context mContext;
  private final Listener mListener;
  private BroadcastReceiver mReceiver;

  /**
   * Static utility class which provides group event support for devices.
   * Group event listening and reporting are provided, and the device is
   * ultimately responsible for informing this class of group events.
   *
   * @param context the android context for this device.
   * @param listener the listener that will be notified of group events.
   */
  public GroupUtils(Context context, Listener listener) {
    mContext = context;
    mListener = listener;
  }

  /**
   * Report an available group.
   *
   * @param context the Android context for the calling device (not the media device).
   */
  public static void reportGroup(Context context, String groupId,
      String groupSummary, String sourceUri, boolean online) {
    Intent intent = new Intent(ACTION_GROUP_EVENT);
    intent.putExtra(EXTRA_GROUP_PAIRED, online);
    intent.putExtra(EXTRA_GROUP_ID, groupId);
    intent.putExtra(EXTRA_GROUP_SUMMARY, groupSummary);
    intent.putExtra(EXTRA_GROUP_URI, sourceUri);
    context.sendBroadcast(intent);
  }

  /**
   * Report the default group with the source uri for all media devices.
   *
   * @param context the android context for the calling device (not the media device).
   * @param groupId the default group id.
   * @param sourceUri the source uri for all media devices.
   */
  public static void reportDefaultGroup(Context context, String groupId,
      String sourceUri) {
    Intent intent = new Intent(ACTION_GROUP_DEFAULT_EVENT);
    intent.putExtra(EXTRA_GROUP_DEFAULT, groupId);
    intent.putExtra(EXTRA_GROUP_DEFAULT_URI, sourceUri);
    context.sendBroadcast(intent);
  }

  /** Start group event listening. */
  public synchronized void start() {
    if (mReceiver == null) {
      IntentFilter filter = new IntentFilter();
      filter.addAction(ACTION_GROUP_EVENT);
      filter.addAction(ACTION_GROUP_DEFAULT_EVENT);
      mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          if (intent.getAction().equals(ACTION_GROUP_EVENT)) {
            final String groupId = intent.getStringExtra(EXTRA_GROUP_ID);
            final boolean paired = intent.getBooleanExtra(EXTRA_GROUP_PAIRED, false);
            final String groupSummary = intent.getStringExtra(EXTRA_GROUP_SUMMARY);
            final String sourceUri = intent.getStringExtra(EXTRA_GROUP_URI);
            if (paired) {
              mListener.onGroupPaired(groupId, sourceUri, groupSummary);
            } else {
              mListener.onGroupUnpaired(groupId, sourceUri, groupSummary);
            }
          } else {
            final String groupId =
                intent.getStringExtra(EXTRA_GROUP_DEFAULT);
            final String sourceUri =
                intent.getStringExtra(EXTRA_GROUP_DEFAULT_URI);
            mListener.onDefaultGroupChanged(groupId, sourceUri);
          }
        }
      };
      mContext.registerReceiver(mReceiver, filter);
    }
  }

  /** Stop group event listening. */
  public synchronized void stop() {
    if (mReceiver != null) {
      mContext.unregisterReceiver(mReceiver);
      mReceiver = null;
    }
  }

}
