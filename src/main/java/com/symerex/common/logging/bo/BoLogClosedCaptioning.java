/*
 * Logs the user's closed-caption settings as a single cc_status record at INFO level. LogCCOptions
 * wraps the options in an instance and logs its toString output, which writes either only
 * cc_switch=off or the seven style values taken from the MobiSubtitleOpt fields. ccOpts must be
 * non-null, because toString reads it without a check.
 */
package com.symerex.common.logging.bo;

import com.symerex.client.mediaEngine.MobiSubtitleOpt;

public class BoLogClosedCaptioning extends BoLog {
    private static final String CC_LOGLEVEL = LEVEL.INFO.toString();
    private static final String CC_STATUS = "cc_status";
    private static final String CC_SWITCH = "cc_switch";
    protected MobiSubtitleOpt ccOpts;

    public BoLogClosedCaptioning(MobiSubtitleOpt ccOpts) {
        this.ccOpts = ccOpts;
        this.level = CC_LOGLEVEL;
        this.event = CC_STATUS;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        // When subtitles are hidden, no style keys are written, so a record contains either the
        // switch pair or the style pairs, never both.
        if (!this.ccOpts.mShowSubtitle) {
            result.append(createKeyValuePair(CC_SWITCH, "off"));
        } else {
            result.append(createKeyValuePair("fontsize", String.valueOf(this.ccOpts.mFontSizeScale)));
            // %H formats the argument's hashCode as uppercase hex; for an int or Integer color
            // that is the value itself, so 0xFF00FF00 becomes FF00FF00.
            result.append(createKeyValuePair("fontcolor", String.format("%H", this.ccOpts.mFontColor)));
            result.append(createKeyValuePair("fontstyle", String.valueOf(this.ccOpts.mFontStyle)));
            result.append(createKeyValuePair("bkcolor", String.format("%H", this.ccOpts.mBackgroundColor)));
            result.append(createKeyValuePair("bkopacity", String.valueOf(this.ccOpts.mBackgroundOpacity)));
            result.append(createKeyValuePair("edgecolor", String.format("%H", this.ccOpts.mEdgeColor)));
            result.append(createKeyValuePair("edgetype", String.valueOf(this.ccOpts.mEdgeType)));
        }
        return String.format("%s%s", super.toString(), result.toString());
    }

    public static void LogCCOptions(MobiSubtitleOpt ccOpts) {
        BoLogClosedCaptioning result = new BoLogClosedCaptioning(ccOpts);
        BoLog.Log(result.toString());
    }

}
