/*
 * Stand-in for com.symerex.client.sys.media.mrvl.VideoControl, the set-top box's video plane scaling
 * (vendor code of the box, not in the first commit and not served by any registry). Only the members
 * MobiMKPlayerRalritix and MobiMKPlayerRalritixAMP call. There is no video plane here: scaling is
 * logged, and a view's scaling rectangle is where the view lies on the screen.
 */
package com.symerex.client.sys.media.mrvl;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.SurfaceView;

public class VideoControl {

    private static final String TAG = "VideoControl";

    public static void SetVideoScaling(Context context, Rect rect) {
        Log.d(TAG, "SetVideoScaling " + rect);
    }

    public static Rect GetScalingRectForView(Context context, SurfaceView view) {
        if (view == null) {
            return new Rect();
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }
}
