/*
 * Bridges Java and a native media player loaded through JNI, and draws that player's closed
 * captions over the video. Native code reports events through postEventFromNative, and HandleEvent
 * turns each event code into a call on the playback's callback. Caption events are packed into
 * JSON, parsed again in renderClosedCaptions, and scheduled on the video view with a delay taken
 * from the caption time minus the media time. The overlay view, the ring of pending caption tasks,
 * its index, the subtitle option and the last media time are static, so all instances share them.
 * prepare4CC builds and attaches that overlay, and has to run before a posted caption task draws
 * rows or captions are turned off.
 */
package com.symerex.client.sys.media.mrvl;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.symerex.client.mediaEngine.MobiSubtitleOpt;
import com.symerex.client.mediaEngine.MobiVideoView;
import com.symerex.client.mediaEngine.utils.Config;
import com.symerex.client.sys.Media;
import com.symerex.client.sys.media.AndroidMediaPlayerManager;

import org.json.JSONException;
import org.json.JSONObject;

public class nativeplayer {

    //
    // Static data
    //

    static {
        // These run when the class is first initialised, so the native methods are bound before
        // any instance exists; the player library is loaded ahead of the JNI bridge library.
        System.loadLibrary("ralritix_player");
        System.loadLibrary("nativeplayer-jni");
    }

    // State
    static final int NP_BUFFER = 1;
    /**
     * These are the event codes native code passes as `event`. NP_STARTED has no case in
     * HandleEvent and ends in default; NP_PROTOCOL_ERROR has a case but calls nothing.
     */
    static final int NP_DURATION = 2;
    static final int NP_ERROR = 3;
    static final int NP_PLAYING = 4;
    static final int NP_PAUSED = 5;
    static final int NP_STARTED = 6;
    static final int NP_STOPPED = 7;
    static final int NP_CLOSED = 8;
    static final int NP_MEDIA_END = 9;
    static final int NP_PROTOCOL_ERROR = 10;
    static final int NP_SIZE = 11;
    static final int NP_PARENTAL = 12;
    static final int NP_CAPTION = 13;
    static final int NP_ITEMSTART = 14;
    static final int NP_FRAGEND = 15;

    private static final String TAG = "CC DEBUG";

    //
    // Instance data
    //

    private AndroidMediaPlayerManager.AndroidPlayback mPlayback;
    private int mNativeContext;

    //
    // Captions data
    //
    static final int CAPTION_BUFFER_SIZE = 40;
    /**
     * This is static, so one overlay is shared by every instance and rebuilt by each prepare4CC
     * call. Its children are 15 TextViews, and caption row n is drawn into child n.
     */
    static private LinearLayout mCCView = null;
    /**
     * Holds the last 40 scheduled caption tasks so that a seek can cancel them. rCount moves on
     * for every non-null caption string, even when no task is stored, so a slot can still hold an
     * older runnable.
     */
    static private Runnable[] pendingCaptionTasks = new Runnable[CAPTION_BUFFER_SIZE];
    static private int rCount = 0;
    /**
     * Static subtitle switch set by toggleClosedCaptions; when it is false, renderClosedCaptions
     * clears the rows instead of scheduling text.
     */
    static private MobiSubtitleOpt m_ccOpt = new MobiSubtitleOpt();
    private Media.Notification mCallbacks;
    private Context mContext;
    /**
     * Set to true on each NP_PLAYING event. It is read both when a caption event arrives and again
     * when the scheduled task runs.
     */
    private boolean mCCState = true;
    private long maxMediaTime = -1;
    /**
     * Timestamp of the previous caption event. The media time is sampled again only when this
     * changes, so rows sent with the same timestamp share one media time.
     */
    private long lastCaptionTime = -1;
    private long deltaCaptionTime = -1;
    /**
     * Static, so the media time sampled for one caption timestamp is reused for the next rows that
     * carry the same timestamp.
     */
    private static long currentMediaTime = -1;
    private boolean isChildViewAdded = false;
    private LinearLayout captionLayout;

    /**
     * Added to the caption time before the media time is subtracted; at 0 the delay is just time
     * minus mediaTime.
     */
    private static final int captionOffset = 0;

    //
    // Constructors
    //

    public nativeplayer(AndroidMediaPlayerManager.AndroidPlayback player, Context context)
    {
    	 // The playback object supplies the callback for every event and the video view that
    	 // captions attach to. The context is used later by prepare4CC for views and the main
    	 // looper.
    	 mPlayback = player;
         mContext=context;
    }

    //
    // Native methods
    //

    public native long nativecreate(String url, String dll, String cls, String opt, String debug, long flags);
    public native long nativeclose();
    public native long nativedestroy();
    public native long nativeopen(String url, long offset);
    public native long nativerun();
    public native long nativepause();
    public native long nativestop();
    public native long nativegetStatus();
    public native long nativeseek(long pos);
    public native long nativeMKSetOptions(String cmd);
    public native long nativeMKSetOptionF(String format);
    public native long nativeMKSetOption(String format, String arg);

    public native long nativeQueuePlaylist(String playlist);
    public native long nativegetDuration();
    public native long nativegetPos();
    public native long nativesetParam(long type, long arg1);
    public native long nativegetParam(long type);

    public native Point nativeGetOutputResolution();
    public native void nativeSetScreenCoordinates(int windowX, int windowY, int windowWidth, int windowHeight);

    public native String nativeMKGetInfo(String format);

    public native int nativeTestSourceConnected();
    public native void nativeClearScreen();
    public native void nativeVideoSetScaling(Rect destRect, Rect outputRect);

    /**
     * Static, so it can be called without an instance.
     */
    public native static boolean nativeIsHDCPConnected();

    //
    // Callbacks from the native side
    //

    private static void postEventFromNative(Object ref, int event, int data1, int data2, int scale, int pos, String extra) {
        // `ref` must be the nativeplayer instance handed to the native side, or this cast throws;
        // the event is then handled on whatever thread the native code calls from.
        nativeplayer np = (nativeplayer)ref;
        np.HandleEvent(event, data1, data2, scale, pos, extra);
    }

    private void HandleEvent(int what, int arg1, int arg2, int scale, int pos, String extra) {
        switch (what) {
            // arg1 is passed through as the buffering value.
            case NP_BUFFER:         // 1
            
                { mPlayback.getCallback().onBuffering(mPlayback, arg1); }
                break;
            case NP_DURATION:       // 2
            { mPlayback.getCallback().onMediaDuration(mPlayback, arg1);
               System.out.println(" MediaCallback: ON MEDIA DURATION 9: mCallbacks= "+ mPlayback.getCallback());

            }
                break;
            case NP_ERROR:          // 3
            {
                    // The code is shown as 8 zero-padded lowercase hex digits, for example 255
                    // gives "000000ff" and -1 gives "ffffffff", and the raw int is passed as well.
                    mPlayback.getCallback().onProtocolError(mPlayback, String.format("%08x", arg1), arg1);
                  }
                break;
            case NP_MEDIA_END:      // 9
            { mPlayback.getCallback().onEndOfMedia(mPlayback); }
                break;
            case NP_PROTOCOL_ERROR: // 10
                break;
            // Both arguments are forwarded in order.
            case NP_SIZE:          // 11
            { mPlayback.getCallback().onSizeAvailable(mPlayback, arg1, arg2); }
                break;
            // The extra string is forwarded as the metadata text.
            case NP_PARENTAL:       // 12
            { mPlayback.getCallback().onMediaMetadata(mPlayback, extra); }
                break;
            case NP_CAPTION:        // 13
            {
                try {
                    // Builds {"caption":{"time":arg1,"row":arg2,"text":extra}}, for example
                    // {"caption":{"time":12000,"row":14,"text":"HELLO"}}. sub is attached before
                    // it is filled, which works because cc holds the same object. A null extra
                    // leaves "text" unset, since org.json's put with a null value removes the key,
                    // and renderClosedCaptions then reads it as "".
                    JSONObject cc = new JSONObject();
                    JSONObject sub = new JSONObject();
                    cc.put("caption", (JSONObject)sub);
                    sub.put("time", (int)arg1);
                    sub.put("row",  (int)arg2);
                    sub.put("text", extra);

                    // Either flag lets the event through; if the subtitle switch is off,
                    // renderClosedCaptions clears the rows and returns.
                    if (m_ccOpt.mShowSubtitle || getCurrentCCState() == true) {
                        renderClosedCaptions(cc.toString());
                    }

                }catch (JSONException e) {
                    e.printStackTrace();
                }
            }   break;
            case NP_ITEMSTART:      // 14
            {
            	try{
	                // extra must be a JSON object with a "Url" string. If parsing fails or the key
	                // is missing, the error is printed and no callback is made.
	                JSONObject jObject = new JSONObject(extra);
	                mPlayback.getCallback().onUrlChanged(mPlayback, jObject.getString("Url"), 0);
            	}catch(Exception e){
            		e.printStackTrace();
            	}
            }
                break;
            case NP_FRAGEND:        // 15
            {
                // Any exception thrown by the callback is caught here, so it does not return to
                // the native caller.
                try {
                	//passing the stats string to onMediaStats
                    mPlayback.getCallback().onMediaStats(mPlayback, extra);
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
            
            break;
        case NP_PAUSED:       // 5
            {
                // The rows are blanked and hidden before onPaused, so caption text does not stay
                // on a paused frame.
                clearClosedCaptionsonPause();
                mPlayback.getCallback().onPaused(mPlayback); }
                break;
            case NP_CLOSED:        // 8
            {
                mPlayback.getCallback().onClosed(mPlayback); }
                break;
            case NP_PLAYING:       // 4
            {
                mPlayback.getCallback().onPlaying(mPlayback);
                
                // Nothing in this class sets the state back to false; it is only reset to true on
                // each play.
                updateCurrentCCState(true);
            }
                break;
        case NP_STOPPED:       // 7
            { mPlayback.getCallback().onStopped(mPlayback); }
                break;
            default:
                break;
        }
    }

    //
    // Remaining methods
    //

    /**
     * Builds the closed caption overlay: a vertical layout holding 15 caption rows.
     */
    private static LinearLayout createCCoverlay(Context context) {
        // Child index i is CCRow_(i+1), so caption rows 0 to 14 map onto these views. The rows
        // come out blank, and setCaptionsStyle styles them when the overlay is attached.
        Log.d(TAG, "Creating CC overlay");

        final LinearLayout ccView = new LinearLayout(context);
        
        ccView.setVisibility(View.VISIBLE);
        ccView.setOrientation(LinearLayout.VERTICAL);
        ccView.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
        ccView.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);

        // One params object is shared by all 15 rows. Rows 3 to 15 are added without params, and
        // addView then uses the params already set on each row.
        ActionBar.LayoutParams params  = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.WRAP_CONTENT, Gravity.FILL_HORIZONTAL);


        TextView CCRow_1 = new TextView(context);
        TextView CCRow_2 = new TextView(context);
        TextView CCRow_3 = new TextView(context);
        TextView CCRow_4 = new TextView(context);
        TextView CCRow_5 = new TextView(context);
        TextView CCRow_6 = new TextView(context);
        TextView CCRow_7 = new TextView(context);
        TextView CCRow_8 = new TextView(context);
        TextView CCRow_9 = new TextView(context);
        TextView CCRow_10 = new TextView(context);
        TextView CCRow_11 = new TextView(context);
        TextView CCRow_12 = new TextView(context);
        TextView CCRow_13 = new TextView(context);
        TextView CCRow_14 = new TextView(context);
        TextView CCRow_15 = new TextView(context);


        CCRow_1.setVisibility(View.VISIBLE);
        CCRow_2.setVisibility(View.VISIBLE);
        CCRow_3.setVisibility(View.VISIBLE);
        CCRow_4.setVisibility(View.VISIBLE);
        CCRow_5.setVisibility(View.VISIBLE);
        CCRow_6.setVisibility(View.VISIBLE);
        CCRow_7.setVisibility(View.VISIBLE);
        CCRow_8.setVisibility(View.VISIBLE);
        CCRow_9.setVisibility(View.VISIBLE);
        CCRow_10.setVisibility(View.VISIBLE);
        CCRow_11.setVisibility(View.VISIBLE);
        CCRow_12.setVisibility(View.VISIBLE);
        CCRow_13.setVisibility(View.VISIBLE);
        CCRow_14.setVisibility(View.VISIBLE);
        CCRow_15.setVisibility(View.VISIBLE);

        CCRow_1.setLayoutParams(params);
        CCRow_2.setLayoutParams(params);
        CCRow_3.setLayoutParams(params);
        CCRow_4.setLayoutParams(params);
        CCRow_5.setLayoutParams(params);
        CCRow_6.setLayoutParams(params);
        CCRow_7.setLayoutParams(params);
        CCRow_8.setLayoutParams(params);
        CCRow_9.setLayoutParams(params);
        CCRow_10.setLayoutParams(params);
        CCRow_11.setLayoutParams(params);
        CCRow_12.setLayoutParams(params);
        CCRow_13.setLayoutParams(params);
        CCRow_14.setLayoutParams(params);
        CCRow_15.setLayoutParams(params);

        // add the textviews to linearlayout viz CC view
        ccView.addView(CCRow_1, params);
        ccView.addView(CCRow_2, params);
        ccView.addView(CCRow_3);
        ccView.addView(CCRow_4);
        ccView.addView(CCRow_5);
        ccView.addView(CCRow_6);
        ccView.addView(CCRow_7);
        ccView.addView(CCRow_8);
        ccView.addView(CCRow_9);
        ccView.addView(CCRow_10);
        ccView.addView(CCRow_11);
        ccView.addView(CCRow_12);
        ccView.addView(CCRow_13);
        ccView.addView(CCRow_14);
        ccView.addView(CCRow_15);

        return ccView;
        
        
      }
    
   

    private void addCCView(Context context)
    {
        // The video view must be a SurfaceView whose parent is a MobiVideoView; anything else throws
        // ClassCastException.
        final SurfaceView mSurfaceView = (SurfaceView) mPlayback.getVideoView();
        // With no video view the overlay is never attached, and later caption tasks draw into a
        // detached layout.
        if (mSurfaceView!=null) {
            final MobiVideoView mVideoView = (MobiVideoView) mSurfaceView.getParent();
            Log.d(TAG, "current mVideoView = " +mVideoView);
            // Resets all 15 rows to blank, white-on-black monospace text before the overlay is
            // attached.
            setCaptionsStyle(mCCView);

            // add caption textview on to the video view
            Log.d(TAG, "CC view is newly added \n");
            // Changes to the view tree are posted to the main looper, because Android only allows
            // them on the UI thread. They therefore happen after this method returns.
            Handler mainHandler =new Handler(context.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A view can have only one parent, and addView throws if mCCView is still
                        // attached elsewhere, so it is detached first. That old parent must be a
                        // FrameLayout for this cast to succeed.
                        FrameLayout parent = (FrameLayout) mCCView.getParent();
                        Log.d(TAG, "old Parent of mCCView = " + parent);
                        if( parent != null )
                        {
                            parent.removeView(mCCView);
                        }

                        Log.d(TAG, "new Parent of mCCView = " + String.valueOf(mVideoView));

                        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                                ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);
                        int height = mVideoView.getHeight();
                        int width = mVideoView.getWidth();

                        Log.d(TAG, "height = " + height + "width= " + width);

                        // Both values come from the height. For a height of 1080: top = 216, left
                        // = 356 and captionSpacing = 72, giving padding (356, 72, 356, 72). top is
                        // used only to derive the spacing.
                        int top = ((height * 20) / 100); // 20% of the video view height
                        int left = ((height * 33 )/ 100); // 33% of the video view height
                            int right = left;
                            int captionSpacing = top/3; // vertical padding
                            Log.d(TAG, "left= "+top+ "right= "+right);
                            mCCView.setPadding(right,captionSpacing ,right , captionSpacing );
                            mVideoView.addView(mCCView, params);
                            mVideoView.bringChildToFront(mCCView);
                            mVideoView.setVisibility(View.VISIBLE);

                    }catch (Exception e){
                            Log.d(TAG, "CC view already present \n");
                        }
                }
            });
        }

    }
    /**
     * Styles the static mCCView, whatever overlay is passed in, and expects it to have 15 TextView
     * children. setTextSize(20) uses scaled pixels, Android's default unit.
     */
    private void setCaptionsStyle(LinearLayout ccview){
        LinearLayout layout = mCCView;

            for (int i = 0; i < 15; i++) {
                TextView row = (TextView) layout.getChildAt(i);
                row.setText("");
                row.setTextColor(Color.WHITE);
                row.setBackgroundColor(Color.BLACK);
                row.setTextSize(20);
                row.setTypeface(Typeface.MONOSPACE);
                    row.setVisibility(View.VISIBLE);
            }
        layout.setVisibility(View.VISIBLE);
    }
    /**
     * This is a no-op before the overlay exists, and it blanks the text without changing
     * visibility. It touches views, so callers post it to the UI thread.
     */
    private void clearCaptions() {
        LinearLayout layout = mCCView;
        if(layout != null) {
            Log.d(TAG, "turnoffCaptions: mCCView= " + mCCView);
            for (int i = 0; i < 15; i++) {
                TextView row = (TextView) layout.getChildAt(i);
                row.setText("");
            }
        }
    }
    /**
     * Writes the test text "......Caption Testing........." followed by the row index into each of
     * the 15 rows.
     */
    private void fillCaptions() {
            LinearLayout layout = mCCView;
            for (int i = 0; i < 15; i++) {
                TextView row = (TextView) layout.getChildAt(i);
                row.setText("......Caption Testing........."+i);
            }
    }

    /**
     * Hides the overlay and then blanks every row. There is no null check, so prepare4CC must have
     * built mCCView first.
     */
    private void turnoffCaptions() {

        LinearLayout ccLayout = mCCView;
        Log.d(TAG, "turnoffCaptions: mCCView= "+mCCView);

        mCCView.setVisibility(View.INVISIBLE);

        for (int i = 0; i < 15; i++) {
            TextView row = (TextView) ccLayout.getChildAt(i);
            row.setText("");
        }
    }

    /**
     * Expects the JSON built in HandleEvent. It schedules one row update on the video view's
     * message queue and records it in the pending-task ring.
     */
    public void renderClosedCaptions(final String captionstring){
        SurfaceView mSurfaceView = (SurfaceView) mPlayback.getVideoView();
        if(mSurfaceView != null) {
            Log.d(TAG, "rCount= " + rCount);
            final MobiVideoView mVideoView = (MobiVideoView) mSurfaceView.getParent();
            if (mVideoView != null) {
                // Returning here skips the rCount step, so no ring slot is used.
                if (!m_ccOpt.mShowSubtitle) {
                    mVideoView.post(new Runnable() {
                        @Override
                        public void run() {
                            clearCaptions();
                        }
                    });
                    return;
                }

                if (Config.DEBUG)
                    Log.d(TAG, "renderClosedCaptions: jsonString = " + captionstring);

                if (captionstring != null) {
                    try {
                        //converting the Json string to json object type
                        JSONObject jsonObject = new JSONObject(captionstring);
                        JSONObject captionstatus = jsonObject.optJSONObject("caption");
                        //Obtaining string from JSON object
                        String text = null;
                        // A caption without "text" is treated as empty, which on row 0 clears the
                        // screen.
                        try {
                            if (captionstatus != null) {
                                text = captionstatus.getString("text");
                            }
                        } catch (JSONException e) {
                            text = "";
                        }
                        int time = captionstatus.getInt("time");
                        final int row = captionstatus.getInt("row");
                        long mediaTime = currentMediaTime;
                        // For example, rows 13 and 14 both stamped 12000 sample mediaTime once,
                        // for row 13, and row 14 reuses the stored value.
                        if (time != lastCaptionTime) {
                            mediaTime = mPlayback.getMediaTime();
                            if (mediaTime > maxMediaTime) {
                                maxMediaTime = mediaTime;
                            }
                            currentMediaTime = mediaTime;
                        }
                        lastCaptionTime = time;
                        if (Config.DEBUG)
                            Log.d(TAG, "Caption time (" + time + ") + offset (" + captionOffset + ") - mediaTime (" + mediaTime + ") = " + (time + captionOffset - mediaTime));
                        // postDelayed reads this as milliseconds. Time 12000 with media time 10500
                        // gives 1500; time 9000 with media time 10500 gives -1500, which the next
                        // line turns into 4500.
                        int delay = (int) ((time + captionOffset) - mediaTime);
                        // a negative delay or an unknown media time falls back to a fixed delay
                        if (delay < 0 || mediaTime == 0) delay = 4500;

                        // A delay of 30000 or more is dropped without scheduling, but rCount still
                        // moves on below.
                        if (delay < 30000) {
                            final String text_str = text;
                            Runnable runnable = new Runnable() {
                                public void run() {
                                    // The state is checked when the task runs, not when it was
                                    // scheduled, so a change made in between still applies.
                                    if (getCurrentCCState()) {
                                        LinearLayout layout = mCCView;
                                        Log.d(TAG, "Inside renderCC layout = " + layout);
                                        layout.setVisibility(View.VISIBLE);
                                        // an empty text on the first row clears the screen
                                        if (row == 0 && text_str.isEmpty()) {
                                            clearCaptions();
                                        } else {
                                            // getChildAt returns null for an index outside 0 to
                                            // 14, so out-of-range rows are skipped.
                                            TextView row_txt = (TextView) layout.getChildAt(row);
                                            if (Config.DEBUG)
                                                Log.d(TAG, "Caption Row Number (" + row + ") TexView: " + row_txt);

                                            if (row_txt != null) {
                                                row_txt.setVisibility(View.VISIBLE);
                                                // Spaces become &nbsp; so HTML rendering keeps runs
                                                // of spaces and the monospace columns stay aligned;
                                                // the padding &nbsp; at each end widens the black
                                                // background by one cell on each side.
                                                row_txt.setText(Html.fromHtml("&nbsp;" + text_str.replace(" ","&nbsp;") + "&nbsp;"));
                                            }
                                        }
                                    } else {
                                        clearCaptions();
                                    }
                                }
                            };
                            // Posted on the same view that removeClosedCaptionsOnSeek calls
                            // removeCallbacks on, so the cancel reaches this task.
                            mVideoView.postDelayed(runnable, delay);
                            pendingCaptionTasks[rCount] = runnable;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Wraps around the ring, so after slot 39 the next task goes into slot 0 and
                    // overwrites the runnable stored there.
                    rCount = (rCount + 1) % CAPTION_BUFFER_SIZE;
                }
            }
        }
    }

    /**
     * Requires a video view inside a MobiVideoView. turnoffCaptions is posted because it hides and
     * edits views.
     */
    public void clearClosedCaptionsonPause(){
        SurfaceView mSurfaceView = (SurfaceView) mPlayback.getVideoView();
        final MobiVideoView mVideoView = (MobiVideoView) mSurfaceView.getParent();
        Log.d(TAG, " on Pause: Captions are cleared.. \n"  );

        mVideoView.post(new Runnable() {
            @Override
            public void run() {

                turnoffCaptions();
            }
        });
    }

    public void removeClosedCaptionsOnSeek()
    {
        SurfaceView mSurfaceView = (SurfaceView) mPlayback.getVideoView();
        final MobiVideoView mVideoView = (MobiVideoView) mSurfaceView.getParent();
        Log.d(TAG, " on Pause: Captions are cleared.. \n"  );

        // Cancels every stored task that has not run yet. Rows already drawn stay on screen.
        for ( int i = 0; i < CAPTION_BUFFER_SIZE; i++ )
        {
            mVideoView.removeCallbacks(pendingCaptionTasks[i]);
        }
        // The next scheduled caption task is stored in slot 0.
        rCount = 0;

    }

    /**
     * Turning captions on only sets the flag, and the overlay becomes visible again when the next
     * caption task runs. Turning them off also posts turnoffCaptions, which hides the rows at
     * once.
     */
    public void toggleClosedCaptions(boolean caption_status) {
        if (caption_status) {
            m_ccOpt.mShowSubtitle = caption_status;
        }else {
            m_ccOpt.mShowSubtitle = caption_status;
            SurfaceView mSurfaceView = (SurfaceView) mPlayback.getVideoView();
            final MobiVideoView mVideoView = (MobiVideoView) mSurfaceView.getParent();
            Log.d(TAG, " on Pause: Captions are cleared.. \n"  );

            mVideoView.post(new Runnable() {
                @Override
                public void run() {

                    turnoffCaptions();
                }
            });
        }
    }


    public boolean getCurrentCCState(){
        return mCCState;
    }

    public void updateCurrentCCState(boolean currentCCState){
        mCCState = currentCCState;
    }
    /**
     * Each call builds a new static overlay, replacing it for every instance. It is attached to
     * the video view later, on the main thread.
     */
    public void prepare4CC() {
        mCCView = createCCoverlay(mContext);
        addCCView(mContext);
    }
}
