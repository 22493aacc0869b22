/*
 * Groups the enums used for analog TV settings: video and audio standards, audio output modes,
 * application events, channel-change and no-signal screens, and scan modes. The final class
 * declares no members other than these nested types.
 */
package com.ralritix.tv.mediadevices;

public final class ATVUtils {

    public enum AtvVideoStd {
        ATV_VIDEO_STD_NONE,
        ATV_VIDEO_STD_AUTO,
        ATV_VIDEO_STD_NTSC_M,
        ATV_VIDEO_STD_NTSC_J,
        ATV_VIDEO_STD_NTSC_443,
        ATV_VIDEO_STD_PAL,
        ATV_VIDEO_STD_SECAM,
        /**
         * INVALID and the MAX entries in the other enums come last, so each one's ordinal equals
         * the number of constants declared before it.
         */
        ATV_VIDEO_STD_INVALID
    }

    public enum AtvAudioStd {
        ATV_AUDIO_STD_NONE,
        ATV_AUDIO_STD_AUTO,
        ATV_AUDIO_STD_M,
        ATV_AUDIO_STD_DK,
        ATV_AUDIO_STD_BG,
        ATV_AUDIO_STD_I,
        ATV_AUDIO_STD_L,
        ATV_AUDIO_STD_INVALID
    }

    public enum AudioOutMode {
        ATV_AUDIO_MODE_NONE,
        ATV_AUDIO_MODE_FM_MONO,
        ATV_AUDIO_MODE_FM_STEREO,
        ATV_AUDIO_MODE_NICAM_MONO,
        ATV_AUDIO_MODE_NICAM_STEREO,
        ATV_AUDIO_MODE_NICAM_DUAL,
        ATV_AUDIO_MODE_NICAM_DUAL1,
        ATV_AUDIO_MODE_NICAM_DUAL2,
        ATV_AUDIO_MODE_NICAM_DUAL12,
        ATV_AUDIO_MODE_AUTO,
        ATV_AUDIO_MODE_MAX

    }

    public enum AppEvent {
        ATV_APP_EVENT_LOCKED,
        ATV_APP_EVENT_UNLOCKED,
        ATV_APP_EVENT_VIDEO_STD,
        ATV_APP_EVENT_AUDIO_STD,
        ATV_APP_EVENT_AUDIO_MODE,
        ATV_APP_EVENT_SECOND_AUDIO_CARRIER_MODE,
        ATV_APP_EVENT_MAX
    }

    public enum ChannelChangeAnimation {
        ATV_CHANNEL_CHANGE_ANIMATION_NONE, ATV_CHANNEL_CHANGE_ANIMATION_BLACK,
        ATV_CHANNEL_CHANGE_ANIMATION_BLUE, ATV_CHANNEL_CHANGE_ANIMATION_FROZEN,
        ATV_CHANNEL_CHANGE_ANIMATION_MAX
    }

    public enum NoSignalScreen {
        ATV_NO_SIGNAL_SCREEN_NONE, ATV_NO_SIGNAL_SCREEN_BLACK,
        ATV_NO_SIGNAL_SCREEN_BLUE, ATV_NO_SIGNAL_SCREEN_FROZEN,
        ATV_NO_SIGNAL_SCREEN_SNOW, ATV_NO_SIGNAL_SCREEN_MAX
    }

    public enum ScanMode {
        /**
         * Each scan kind comes in a BY_MAP and a BY_BLIND form, for auto, update and manual.
         */
        ATV_SCAN_MODE_NONE, ATV_SCAN_MODE_AUTO_BY_MAP,
        ATV_SCAN_MODE_AUTO_BY_BLIND,
        ATV_SCAN_MODE_UPDATE_BY_MAP,
        ATV_SCAN_MODE_UPDATE_BY_BLIND,

        ATV_SCAN_MODE_MANUAL_BY_MAP,
        ATV_SCAN_MODE_MANUAL_BY_BLIND,

        ATV_SCAN_MODE_MAX
    }

}
