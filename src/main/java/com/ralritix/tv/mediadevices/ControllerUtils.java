/*
 * Carries controller online and offline notices as broadcasts. The static reportController method
 * packs an id, a summary and an online flag into an ACTION_CONTROLLER_EVENT intent, and an
 * instance's start registers a receiver that unpacks those extras and calls the Listener's online
 * or offline method. start and stop share the single mReceiver field under the instance lock, so
 * repeated calls neither double-register nor double-unregister, and each start needs a later stop
 * to unregister. The class also holds extra keys and integer codes for ATV app events, scans,
 * channel data and return codes.
 */
package com.ralritix.tv.mediadevices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Utility class to help devices implement controller event listening and
 * reporting.
 */
public final class ControllerUtils {

  /**
   * Used both to address outgoing intents and in start's filter, so sender and receiver stay
   * matched only while they share this string.
   */
  public static final String ACTION_CONTROLLER_EVENT =
      "com.ralritix.tv.mediadevices.CONTROLLER_EVENT";
  /**
   * Sender and receiver must use these same keys; an extra put under any other key reads as false
   * or null on the receiving side.
   */
  public static final String EXTRA_CONTROLLER_ONLINE = "controller_online";
  public static final String EXTRA_CONTROLLER_ID = "controller_id";
  public static final String EXTRA_CONTROLLER_SUMMARY = "controller_summary";

  /**
   * Listener class for use with the {@link ControllerUtils}.
   */
  public interface Listener {
    public void onControllerOnline(String controllerId, String controllerSummary);
    public void onControllerOffline(String controllerId, String controllerSummary);
  }

  /**
   * The context used to both register and unregister the receiver, so stop has to run against the
   * same one start used.
   */
  private final Context mContext;
  private final Listener mListener;
  /**
   * Non-null exactly while listening; start and stop test it to decide whether to act.
   */
  private BroadcastReceiver mReceiver;

  /**
   * Static utility class which provides controller event support for devices
   * whose functionality can be exposed through controller events.  Controller
   * event listening and reporting are provided, and the device is ultimately
   * responsible for informing this class of controller events.
   *
   * @param context the android context for this device.
   * @param listener the listener that will be notified of controller events.
   */
  public ControllerUtils(Context context, Listener listener) {
    // Nothing is registered yet; listening begins only when start is called.
    mContext = context;
    mListener = listener;
  }

  /**
   * Report a controller event.
   *
   * @param context the Android context for the calling device (not the media device).
   */
  public static void reportController(Context context, String contollerId,
                                      String controllerSummary, boolean online) {
    // Delivered asynchronously to every receiver registered for the action, including this
    // process's own listeners, and nothing is returned to the caller.
    Intent intent = new Intent(ACTION_CONTROLLER_EVENT);
    intent.putExtra(EXTRA_CONTROLLER_ONLINE, online);
    intent.putExtra(EXTRA_CONTROLLER_ID, contollerId);
    intent.putExtra(EXTRA_CONTROLLER_SUMMARY, controllerSummary);
    context.sendBroadcast(intent);
  }

  /** Start controller event listening. */
  public synchronized void start() {
    // A second call while already listening does nothing, so the listener never receives duplicate
    // callbacks.
    if (mReceiver == null) {
      IntentFilter filter = new IntentFilter();
      filter.addAction(ACTION_CONTROLLER_EVENT);
      mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          final String contollerId = intent.getStringExtra(EXTRA_CONTROLLER_ID);
          // A missing online extra counts as offline because of the false default, and a missing
          // id or summary reaches the listener as null.
          final boolean online = intent.getBooleanExtra(EXTRA_CONTROLLER_ONLINE, false);
          final String controllerSummary = intent.getStringExtra(EXTRA_CONTROLLER_SUMMARY);
          if (online) {
            mListener.onControllerOnline(contollerId, controllerSummary);
          } else {
            mListener.onControllerOffline(contollerId, controllerSummary);
          }
        }
      };
      // Callbacks for a receiver registered without a handler run on the main thread, so listener
      // methods should return quickly.
      mContext.registerReceiver(mReceiver, filter);
    }
  }

  /** Stop controller event listening. */
  public synchronized void stop() {
    if (mReceiver != null) {
      mContext.unregisterReceiver(mReceiver);
      // Clearing the field lets a later start register a fresh receiver.
      mReceiver = null;
    }
  }
  /**
   * Extra key for the ATV event type, with ATV_EVENT_APP (1) and ATV_EVENT_SCAN (2) as its two
   * values.
   */
  public static final String ATV_EVENT_TYPE = "atv_event_type";
  public static final int ATV_EVENT_APP = 1;
  public static final int ATV_EVENT_SCAN = 2;
  public static final String ATV_APP_EVENT_SOURCE = "atv_app_event_source";
  public static final String ATV_APP_EVENT_PARAM = "atv_app_event_param";
  public static final String ATV_SCAN_EVENT_SOURCE = "atv_scan_event_source";
  /**
   * Scan progress extras: a percentage, the current frequency, and counts of channels found,
   * scanned and still to scan.
   */
  public static final String ATV_SCAN_EVENT_PROGRESS_PERCENT = "atv_scan_event_progress_percent";
  public static final String ATV_SCAN_EVENT_CUR_FREQ = "atv_scan_event_cur_freq";
  public static final String ATV_SCAN_EVENT_NUM_FOUND = "atv_scan_event_num_found";
  public static final String ATV_SCAN_EVENT_NUM_SCANNED = "atv_scan_event_num_scanned";
  public static final String ATV_SCAN_EVENT_NUM_TO_SCAN = "atv_scan_event_num_to_scan";



  /**
   * Parameter keys for a full channel scan, followed by those for a manual scan, which add a start
   * frequency, range, direction and id.
   */
  public static final String ATV_CHANNEL_SCAN_PARAM_MODE = "atv_channel_scan_param_mode";
  public static final String ATV_CHANNEL_SCAN_PARAM_VIDEO_STD = "atv_channel_scan_param_video_std";
  public static final String ATV_CHANNEL_SCAN_PARAM_AUDIO_STD = "atv_channel_scan_param_audio_std";
  public static final String ATV_CHANNEL_SCAN_PARAM_AFT_ENABLED = "atv_channel_scan_param_aft_enabled";
  public static final String ATV_MANUAL_SCAN_PARAM_MODE = "atv_manual_scan_param_mode";
  public static final String ATV_MANUAL_SCAN_PARAM_FREQ = "atv_manual_scan_param_freq";
  public static final String ATV_MANUAL_SCAN_PARAM_FREQ_RANGE = "atv_manual_scan_param_freq_range";
  public static final String ATV_MANUAL_SCAN_PARAM_VIDEO_STD = "atv_manual_scan_param_video_std";
  public static final String ATV_MANUAL_SCAN_PARAM_AUDIO_STD = "atv_manual_scan_param_audio_std";
  public static final String ATV_MANUAL_SCAN_PARAM_ISDOWN = "atv_manual_scan_param_isdown";
  public static final String ATV_MANUAL_SCAN_PARAM_ID = "atv_manual_scan_param_id";
  public static final String ATV_MANUAL_SCAN_PARAM_AFT_ENABLED = "atv_manual_scan_param_aft_enabled";
  public static final String ATV_CHANNEL_SWAP_PARAM1 = "atv_channel_swap_param1";
  public static final String ATV_CHANNEL_SWAP_PARAM2 = "atv_channel_swap_param2";
  public static final String ATV_CHANNEL_NUM = "atv_channel_num";

  /**
   * A negative code kept well clear of the valid index range 0 and above.
   */
  public static final int ATV_INIT_FAIL = -255;
  /**
   * 1<<31 is Integer.MIN_VALUE, and subtracting one wraps to 2147483647, so this equals
   * Integer.MAX_VALUE.
   */
  public static final int ATV_CHANNEL_INDEX_MAX = (int)((1<<31)-1);
  public static final int ATV_CHANNEL_INDEX_MIN = 0;
  public static final String ATV_CHANNEL_NAV_LOOP = "atv_channel_nav_loop";


  /**
   * Each channel field has a singular key and a matching _ARRAY key.
   */
  public static final String ATV_CHANNEL_INFO_ID = "atv_channel_info_id";

  public static final String ATV_CHANNEL_INFO_ID_ARRAY = "atv_channel_info_id_array";
  public static final String ATV_CHANNEL_INFO_FREQ ="atv_channel_info_freq";
  public static final String ATV_CHANNEL_INFO_FREQ_ARRAY = "atv_channel_info_freq_array";
  public static final String ATV_CHANNEL_INFO_OFFSET_FREQ = "atv_channel_info_offset_freq";
  public static final String ATV_CHANNEL_INFO_OFFSET_FREQ_ARRAY = "atv_channel_info_offset_freq_array";
  public static final String ATV_CHANNEL_INFO_NAME ="atv_channel_info_name";
  public static final String ATV_CHANNEL_INFO_NAME_ARRAY ="atv_channel_info_name_array";
  public static final String ATV_CHANNEL_INFO_VIDEO_STD ="atv_channel_info_video_std";
  public static final String ATV_CHANNEL_INFO_VIDEO_STD_ARRAY ="atv_channel_info_video_std_array";
  public static final String ATV_CHANNEL_INFO_AUDIO_STD = "atv_channel_info_audio_std";
  public static final String ATV_CHANNEL_INFO_AUDIO_STD_ARRAY = "atv_channel_info_audio_std_array";
  public static final String ATV_CHANNEL_INFO_LOCKED = "atv_channel_info_locked";
  public static final String ATV_CHANNEL_INFO_LOCKED_ARRAY = "atv_channel_info_locked_array";
  public static final String ATV_CHANNEL_INFO_SKIPPED = "atv_channel_info_skipped";
  public static final String ATV_CHANNEL_INFO_SKIPPED_ARRAY = "atv_channel_info_skipped_array";
  public static final String ATV_CHANNEL_INFO_AFT_ENABLED = "atv_channel_info_aft_enabled";
  public static final String ATV_CHANNEL_INFO_AFT_ENABLED_ARRAY = "atv_channel_info_aft_enabled_array";
  public static final String ATV_CHANNEL_FAV_LIST_NAME = "atv_channel_fav_list_name";
  public static final String ATV_VIDEO_INFO_STD = "atv_video_info_std";
  public static final String ATV_AUDIO_INFO_STD = "atv_audio_info_std";


  /**
   * Extra key under which an operation's integer result code is carried.
   */
  public static final String ATV_RET_CODE = "atv_ret_code";




}
