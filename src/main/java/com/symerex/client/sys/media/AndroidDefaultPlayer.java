/*
 * Plays media through the Android MediaPlayer. AndroidDefaultPlayer keeps at most one live
 * PlaybackImpl in current, and closes the previous one whenever a new one is created or a call
 * arrives. Each PlaybackImpl holds two immutable PlayerState snapshots: actual, meaning what the
 * MediaPlayer has been told, and desired, meaning what callers want. Public controls and
 * MediaPlayer or SurfaceHolder callbacks update desired under the instance monitor and call
 * transition(), which moves the player one step toward desired per call. A background thread
 * started by the constructor waits on the same monitor and samples the play position to report
 * buffering and playing through the Notification callbacks.
 */
package com.symerex.client.sys.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.symerex.client.mediaEngine.utils.Config;
import com.symerex.client.sys.Media;

/*
 * Media implementation backed by the Android MediaPlayer.
 */
public class AndroidDefaultPlayer implements Media {
    /**
     * Delay in milliseconds between the first position sample after the poller wakes and the
     * second one; later samples use BUFFER_CHECK_INTERVAL, also in milliseconds.
     */
    public static final int BUFFER_CHECK_INITIAL = 5;
    public static final int BUFFER_CHECK_INTERVAL = 1000;

    /**
     * Writes to the Android log only when Config.DEBUG is set, so the string is still built but
     * nothing is printed otherwise.
     */
    public static void debugMsg(String msg) {
        if (Config.DEBUG) {
            Log.d("AndroidDefaultPlayer", msg);
        }
    }

    /**
     * Activity taken from the manager; transition() uses it for setDataSource and call() uses it
     * to look up the telephony service.
     */
    private final Context context;
    private final AndroidMediaPlayerManager.AndroidMediaScreenHooks screenHooks;
    private final Handler handler;
    private final AndroidMediaPlayerManager m_mediaManager;
    private PhoneStateListener phoneListener;
    /**
     * When true, transition() skips prepareAsync and start and only reports a status message;
     * checkResumable() also refuses to resume while it is set.
     */
    boolean callInProgress;

    /**
     * Immutable snapshot of player state; every setter returns a new copy. setUrl and
     * setSurfaceSize reset audioOnly to false, setAudioOnly zeroes the size, and removeUrl clears
     * url, prepared, started and mediaTime to 0 but keeps surface and size.
     */
    public final class PlayerState
    {
        public final String url;
        public final SurfaceHolder surface;
        public final int surfaceWidth;
        public final int surfaceHeight;
        public final boolean audioOnly;
        public final boolean prepared;
        public final boolean started;
        public final long mediaTime;

        public PlayerState(String url, SurfaceHolder surface,
                           int surfaceWidth, int surfaceHeight,
                           boolean audioOnly,
                           boolean prepared, boolean started, long mediaTime)
        {
            this.url = url;
            this.surface = surface;
            this.surfaceWidth = surfaceWidth;
            this.surfaceHeight = surfaceHeight;
            this.audioOnly = audioOnly;
            this.prepared = prepared;
            this.started = started;
            this.mediaTime = mediaTime;
        }

        public PlayerState setUrl(String url)
        {
            return new PlayerState(url, surface, surfaceWidth, surfaceHeight,
                    false, prepared, started, mediaTime);
        }

        public PlayerState setSurface(SurfaceHolder surface)
        {
            return new PlayerState(url, surface, surfaceWidth, surfaceHeight,
                    audioOnly, prepared, started, mediaTime);
        }

        public PlayerState setSurfaceSize(int width, int height)
        {
            return new PlayerState(url, surface, width, height,
                    false, prepared, started, mediaTime);
        }

        public PlayerState setPrepared(boolean prepared)
        {
            return new PlayerState(url, surface, surfaceWidth, surfaceHeight,
                    audioOnly, prepared, started, mediaTime);
        }

        public PlayerState setStarted(boolean started)
        {
            return new PlayerState(
                    url,
                    surface,
                    surfaceWidth,
                    surfaceHeight,
                    audioOnly,
                    prepared,
                    started,
                    mediaTime);
        }

        public PlayerState setAudioOnly()
        {
            return new PlayerState(url, surface, 0, 0,
                    true, prepared, started, mediaTime);
        }

        public PlayerState removeUrl()
        {
            return new PlayerState(null, surface, surfaceWidth, surfaceHeight,
                    false, false, false, 0);
        }

        public PlayerState setMediaTime(long mediaTime)
        {
            return new PlayerState(url, surface, surfaceWidth, surfaceHeight,
                    audioOnly, prepared, started, mediaTime);
        }
    }

    /**
     * Takes context, screen hooks and handler from the manager once, so later changes in the
     * manager are not seen here.
     */
    public AndroidDefaultPlayer(AndroidMediaPlayerManager m_mediaManager) {
        this.m_mediaManager = m_mediaManager;
        this.context = m_mediaManager.getActivity();
        this.screenHooks = m_mediaManager.getScreenHooks();
        this.handler = m_mediaManager.getHandler();
    }

    public AndroidMediaPlayerManager.AndroidMediaScreenHooks getScreenHooks() {
        return this.screenHooks;
    }

    /**
     * The single active playback. createPlayer, player and call replace or clear it under this
     * object's monitor, and PlaybackImpl.close clears it only if it still points to that instance.
     */
    public AndroidMediaPlayerManager.AndroidPlayback current;

    /**
     * One MediaPlayer session that listens to its own player and surface events and runs its own
     * polling thread.
     */
    public final class PlaybackImpl
            implements
            AndroidMediaPlayerManager.AndroidPlayback,
            MediaPlayer.OnPreparedListener,
            MediaPlayer.OnCompletionListener,
            MediaPlayer.OnErrorListener,
            MediaPlayer.OnSeekCompleteListener,
            MediaPlayer.OnVideoSizeChangedListener,
            MediaPlayer.OnBufferingUpdateListener,
            MediaPlayer.OnInfoListener,
            SurfaceHolder.Callback,
            Runnable {

        /**
         * Volume on a 0 to 100 style scale; changeVolume maps it to the MediaPlayer gain.
         */
        int vol = 100;

        Notification callbacks;
        /**
         * Set by close() so that repeated closes, error handling and the poller stop early;
         * start() clears it again.
         */
        private boolean closed;
        /**
         * Set by checkPreempted and cleared by checkResumable; while set, getMediaTime reports the
         * saved desired.mediaTime instead of the live position.
         */
        private boolean interrupted;
        final MediaPlayer player;
        private Playback m_playbackwrapper = null;
        private AndroidMediaPlayerManager.AndroidMediaScreenHooks m_screenhook = null;
        private MediaOptions options = null;
        private static final double VOLUME_FACTOR = 0.0069314718055995;

        /**
         * actual.url is set only after prepareAsync has been issued, and actual.prepared only in
         * onPrepared.
         */
        private PlayerState actual;

        /**
         * Starts with the URL and prepared=true but started=false, so the first transition
         * prepares the stream without playing it.
         */
        private PlayerState desired;

        /**
         * Listeners are registered before transition() so the onPrepared that follows prepareAsync
         * reaches this object. Because actual.url is null, the first transition takes the URL
         * branch. If anything throws, the error goes to callbacks.onError and the polling thread
         * is never started.
         */
        public PlaybackImpl(
                String url,
                Notification callbacks,
                MediaOptions options,
                AndroidMediaPlayerManager.AndroidMediaScreenHooks screenhook,
                Playback playbackwrapper) {
            this.callbacks = callbacks;
            this.m_playbackwrapper = playbackwrapper;
            this.m_screenhook = screenhook;
            this.options = options;
            player = new MediaPlayer();
            actual = new PlayerState(null, null, 0, 0, false, false, false, 0);
            desired = new PlayerState(url, null, 0, 0, false, true, false, 0);

            try {
                player.setOnVideoSizeChangedListener(this);
                player.setOnPreparedListener(this);
                player.setOnBufferingUpdateListener(this);
                player.setOnCompletionListener(this);
                player.setOnSeekCompleteListener(this);
                player.setOnErrorListener(this);
                player.setOnInfoListener(this);

                transition();

                new Thread(this).start();
            } catch (Exception ex) {
                callbacks.onError(m_playbackwrapper,ex.toString());
            }
        }

        /**
         * Callers must hold the monitor, and the method is synchronized as well. URLs are compared
         * by reference, so a different String with the same text still counts as a change and
         * resets the player. Each call does at most one step: set a source, seek, start, pause or
         * stop.
         */
        private synchronized void transition()
                throws Exception {

            if (actual.url != desired.url) {
                // URL changed - do not try state transition.
                // Just deal with URLs only.
                debugMsg(" URL IS DIFFERENT ");
                actual = actual.removeUrl();
                // reset returns the MediaPlayer to its idle state, which setDataSource requires.
                player.reset();
                if (desired.prepared) {
                    final String url = desired.url;
                    callbacks.onStatus(m_playbackwrapper,url);
                    player.setDataSource(context, Uri.parse(url));
                    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    debugMsg(" SET DATA SOURCE FOR PLAYER");
                    // If a call is active, actual.url stays null, so a later transition() retries
                    // the prepare.
                    if (!callInProgress) {
                        player.prepareAsync();
                        actual = actual.setUrl(url);
                    } else {
                        callbacks.onStatus(m_playbackwrapper,"call in progress - won't prepare");
                    }
                }
            } else if (actual.prepared && desired.started != actual.started)
            {
                debugMsg(" HANDLE PLAY/SEEK/PAUSE/STOP");
                if (desired.started) {
                    // A pending seek is done first, and start waits for a later call. For example,
                    // with desired.mediaTime 30000 and actual 0, this seeks to 30000 and records
                    // it. onSeekComplete then calls transition() again, and with equal times the
                    // player starts.
                    if (desired.mediaTime != actual.mediaTime) {
                        final long mediaTime = desired.mediaTime;
                        callbacks.onStatus(m_playbackwrapper,"seekTo " + mediaTime);
                        player.seekTo((int) mediaTime);
                        debugMsg(" seek is done ");
                        actual = actual.setMediaTime(mediaTime);
                    } else {
                        if (!callInProgress) {
                            changeVolume();
                            callbacks.onStatus(m_playbackwrapper,"starting");
                            player.start();
                            debugMsg(" CALL START FOR PLAYER");
                            actual = actual.setStarted(true);
                        }
                        else {
                            callbacks.onStatus(m_playbackwrapper,"call in progress - won't start");
                        }
                    }
                } else if (player.getDuration() > 0) {
                    callbacks.onStatus(m_playbackwrapper,"pausing");
                    player.pause();
                    // The paused position is written into both snapshots so their times match, and
                    // a later resume starts directly without seeking.
                    final int mediaTime = player.getCurrentPosition();
                    actual = actual.setStarted(false);
                    desired = desired.setMediaTime(mediaTime);
                    actual = actual.setMediaTime(mediaTime);
                    debugMsg(" pause is done ");
                } else {
                    callbacks.onStatus(m_playbackwrapper,"stopping");
                    player.stop();
                    debugMsg(" stop is done ");
                    // Dropping the URL from both snapshots leaves nothing to play. A later start()
                    // sets desired.url from the manager, so the next transition prepares the
                    // stream again.
                    actual = actual.removeUrl();
                    desired = desired.removeUrl();
                }
            }
        }

        /**
         * Polling loop. It sleeps while playback is not both wanted and prepared, and is woken by
         * notifyAll. After waking, it takes a baseline sample, checks again 5 ms later, then about
         * every 1000 ms. Callbacks run outside the monitor. Any Throwable ends the thread after a
         * debug log.
         */
        @Override
        public void run() {
            try {
                long lastMmediaTime = 0;
                long lastMmediaTimeUpdate = 0;
                boolean assumePlaying = false;
                long nextCheck = 0;

                for (; ; ) {
                    long now;
                    int mediaBuffering = -1;
                    boolean mediaPlaying = false;
                    synchronized (this) {
                        if (closed) {
                            return;
                        }
                        // Wait until playback is started and prepared
                        if (!desired.started || !actual.prepared) {
                            wait();
                            // Resetting nextCheck makes the next sample a fresh baseline, so time
                            // spent paused never counts as buffering.
                            nextCheck = 0;
                            continue;
                        }
                        now = SystemClock.uptimeMillis();
                        if (now < nextCheck) {
                            wait(nextCheck - now);
                            continue;
                        }
                        final long mmediaTime = player.getCurrentPosition();
                        if (nextCheck == 0) {
                            lastMmediaTime = mmediaTime;
                            lastMmediaTimeUpdate = now;
                            assumePlaying = true;
                            nextCheck = now + BUFFER_CHECK_INITIAL;
                            continue;
                        }
                        // onPlaying fires only when the position moves after a sample in which it
                        // was assumed or seen to stall. That means once after each baseline and
                        // once after each stall, not on every tick.
                        if (mmediaTime != lastMmediaTime) {
                            mediaPlaying = assumePlaying;
                            assumePlaying = false;
                            lastMmediaTimeUpdate = now;

                        } else {
                            assumePlaying = true;
                            // Milliseconds since the position last moved. For example, 2500 ms
                            // without movement gives onBuffering(2). A value under 1000 would
                            // report 0.
                            mediaBuffering = (int) (now - lastMmediaTimeUpdate);
                        }
                        lastMmediaTime = mmediaTime;
                    }

                    if (mediaBuffering > 0) {
                        callbacks.onBuffering(m_playbackwrapper,mediaBuffering / 1000);
                    }
                    if (mediaPlaying) {
                        System.out.println("***onPlaying****");
                        callbacks.onPlaying(m_playbackwrapper);
                    }
                    // nextCheck is used only by this thread, so it is updated outside the monitor.
                    nextCheck = now + BUFFER_CHECK_INTERVAL;
                }
            } catch (Throwable ex) {
                debugMsg("media.run" + ex.getMessage());
            }
        }

        /**
         * Reports the URL-based start, queuing and playlists as unsupported by returning false
         * without acting.
         */
        @Override
        public boolean start(String url, MediaOptions options) {
            return false;
        }

        @Override
        public boolean queuelist(String list) {
            return false;
        }

        @Override
        public boolean playlist(String prefix, MediaOptions options) {
            return false;
        }

        /**
         * Does nothing if playback is already wanted. Otherwise it marks the playback as prepared
         * and started and takes the URL from the manager. onStarted is reported here only when the
         * player was already prepared; otherwise onPrepared reports it.
         */
        @Override
        public void start() {
        	debugMsg(" call start()  of default player  ");
            try
            {   final boolean prepared;
                synchronized (this) {
                    closed = false;
                    if (desired.started)
                    {
                    	debugMsg(" start() already called do nothing and return ");
                    	return; // already started/prepared
                    }
                    // setUrl is applied last and clears audioOnly; a URL instance differing from
                    // actual.url makes transition() reset and prepare again.
                    desired = desired.setPrepared(true).setStarted(true).setUrl(m_mediaManager.getCurrentUrl());
                    transition();
                    prepared = actual.prepared;
                    notifyAll();
                }
                if(!prepared)
                    return; // preparing asynchronously
                callbacks.onStarted(m_playbackwrapper);
            }
            catch (Exception ex)
            {
                onError(ex.toString());
            }
        }

        /**
         * Behaves like pause() in the player: transition() pauses, or stops when there is no
         * duration. It differs only in sending onStopped. If playback was not wanted, it returns
         * without any callback.
         */
        @Override
        public void stop() {
        	debugMsg( "call stop for default player ");
            try
            {
                synchronized (this) {
                    if (!desired.started)
                        return;
                    desired = desired.setStarted(false); // pause the player
                    transition();
                    notifyAll();
                }
                callbacks.onStopped(m_playbackwrapper);
            }
            catch (Exception ex)
            {
                onError(ex.toString());
            }
        }

        @Override
        public void pause() {
        	debugMsg( "call pause for default player ");
            try
            {
                synchronized (this) {
                    if (!desired.started)
                        return;
                    desired = desired.setStarted(false); // pause the player
                    transition();
                    notifyAll();
                }
                callbacks.onPaused(m_playbackwrapper);
            }
            catch (Exception ex)
            {
                onError(ex.toString());
            }
        }

        /**
         * Sends no callback of its own; the poller reports onPlaying once the position starts
         * moving.
         */
        @Override
        public void resume() {
        	debugMsg("call resume for default player ");
            try
            {
                synchronized (this) {
                    if (desired.started)
                        return;
                    desired = desired.setStarted(true); // restart the player
                    transition();
                    notifyAll();
                }
            }
            catch (Exception ex)
            {
                onError(ex.toString());
            }
        }

        /**
         * Zero width or height skips the size update but still runs transition(). An unchanged
         * size returns early with no callbacks. The screen stays on while playing only for a real
         * video size.
         */
        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            callbacks.onStatus(m_playbackwrapper,"onVideoSizeChanged " + width + "x" + height);
            debugMsg("onVideoSizeChanged " + width + "x" + height);
            try {
                synchronized (this) {
                    if (width > 0 && height > 0) {
                        if (width != desired.surfaceWidth ||
                                height != desired.surfaceHeight) {
                            desired = desired.setSurfaceSize(width, height);
                        } else {
                            return;
                        }
                    }
                    transition();
                    notifyAll();
                }
                if (width > 0 && height > 0) {
                    callbacks.onSizeAvailable(m_playbackwrapper,width, height);
                    mp.setScreenOnWhilePlaying(true);
                } else {
                    mp.setScreenOnWhilePlaying(false);
                }
            } catch (Exception e) {
                Log.e("onVideoSizeChanged",e.getMessage());
            }
        }

        /**
         * Keeps the snapshot taken before prepared is set, to tell the first prepare apart. For
         * example, if start() ran before preparing finished, it skipped onStarted. Here the old
         * snapshot is unprepared, actual is prepared and desired is started, so onStarted and
         * onMediaDuration fire once.
         */
        @Override
        public void onPrepared(MediaPlayer mp) {
        	debugMsg( " ON PREPARED ");
            callbacks.onStatus(m_playbackwrapper,"onPrepared");
            try {
                final int width = mp.getVideoWidth();
                final int height = mp.getVideoHeight();
                debugMsg( " ON PREPARED  SIZE = " + width + ":" + height);
                synchronized (this) {
                    final PlayerState prepared = actual;

                    actual = actual.setPrepared(true);

                    if (width != 0 && height != 0) {
                        // Called while holding the monitor; the monitor is re-entrant, so the
                        // nested synchronized block in onVideoSizeChanged does not block.
                        onVideoSizeChanged(mp, width, height);
                    } else {
                        mp.setScreenOnWhilePlaying(false);
                        // No video size reported: treat the stream as audio-only.
                        desired = desired.setAudioOnly();
                    }

                    // With video but no ready SurfaceView, starting is left to surfaceCreated,
                    // which runs the pending transition once the display is attached.
                    if(m_screenhook.isSurfaceViewReady() || desired.audioOnly) {
                        transition();
                    }
                    final boolean start =  desired.started &&
                            !prepared.prepared && actual.prepared;

                    notifyAll();

                    if (!start) {
                        return;
                    }
                }
                callbacks.onStarted(m_playbackwrapper);
                callbacks.onMediaDuration(m_playbackwrapper,mp.getDuration());
            } catch (Exception ex) {
                Log.e("onPrepared",ex.getMessage());
            }
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            // Forwards end of media without changing either snapshot.
            callbacks.onEndOfMedia(m_playbackwrapper);
        }

        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            // The buffering percent reported by the MediaPlayer is passed through unchanged as
            // progress.
            callbacks.onProgress(m_playbackwrapper,percent);
        }

        @Override
        public void onSeekComplete(MediaPlayer mp) {
            // Runs transition() again so a start waiting behind a seek goes ahead now that the
            // times match.
            callbacks.onStatus(m_playbackwrapper,"onSeekComplete");
            try
            {
                synchronized (this) {
                    transition();
                }
            }
            catch (Exception ex)
            {
                Log.e("onSeekComplete",ex.getMessage());
                onError(ex.toString());
            }
        }

        /**
         * Codes 300 and 92 are sent to onProtocolError with extra as the error value; all others
         * go to the generic onError path. Returning true tells the MediaPlayer the error was
         * handled, so it does not go on to call onCompletion.
         */
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            try {
            	debugMsg(" PLAYER GOT ERROR " + mp + ":" + what + ":" + extra);
                switch (what) {
                    // RTSP related error codes are reported as protocol errors
                    case 300:
                    case 92:
                        onProtocolError("rtsp error: ", extra);
                        break;
                    default:
                        onError("what=" + what + ", extra=" + extra);
                        break;
                }
            }
            catch (Throwable e) { }
            return true;
        }

        /**
         * Ignored once closed. The URL is read before close() clears it, so the error message
         * still names the failing stream.
         */
        protected void onError(String text)
        {
            final String url;
            synchronized (this) {
                if (closed)
                    return;
                url = actual.url;
            }
            // close() runs here outside this monitor, and it invokes the onStopped and
            // onClosed callbacks before onError.
            close();
            synchronized (this) {
                actual = actual.removeUrl();
                desired = desired.removeUrl();
                notifyAll();
            }
            callbacks.onError(m_playbackwrapper,text + "; url=" + url);
        }

        /**
         * Unlike onError, this keeps the MediaPlayer and does not close the playback. It only
         * drops the URL from both snapshots and wakes the poller, which then waits.
         */
        protected void onProtocolError(String text, long error)
        {
            final String url;
            synchronized (this) {
                if (closed)
                    return;
                url = actual.url;
                actual = actual.removeUrl();
                desired = desired.removeUrl();
                notifyAll();
            }
            callbacks.onProtocolError(m_playbackwrapper,text + "; url=" + url, error);
        }

        /**
         * Only the first call does anything. The playback counts as stopped when it was wanted and
         * prepared. The player is reset only if a URL was set and is always released. Surface
         * cleanup and clearing current follow, and onClosed runs in a finally block so it is sent
         * even if onStopped throws.
         */
        @Override
        public void close() {
        	debugMsg( "call close for default player ");
            final boolean stopped;
            final String url;
            synchronized (this) {
                if (closed) {
                    return;
                }
                closed = true;

                stopped = desired.started && actual.prepared;
                url = actual.url;

                desired = desired.setUrl(null);
                actual = actual.setUrl(null);

                // Wakes the poller, which then sees closed and ends its thread.
                notifyAll();
            }

            try {
                try {
                    if (null != url) {
                        player.reset();
                    }
                } finally {
                    player.release();
                }
            } catch (Throwable e) {
                debugMsg("media.close " + e.getMessage());
            }
            SurfaceHolder surfaceHolder =  ((SurfaceView)m_screenhook.getVideo()).getHolder();
            surfaceHolder.removeCallback(this);
            // Removing the video view is posted to the handler rather than done on the calling
            // thread.
            if(m_mediaManager.releaseSurfaceView())
                handler.post(new Runnable(){
            @Override
            public void run(){
            	debugMsg(" CLOSE CALLED AND REMOVING VIDEO");
                m_screenhook.removeVideo(null);
            }});


            // Takes the outer object's monitor after the inner one has been released. When called
            // from createPlayer, which already holds it, re-entry succeeds.
            synchronized(AndroidDefaultPlayer.this) {
                if(AndroidDefaultPlayer.this.current == this)
                    AndroidDefaultPlayer.this.current = null;
            }
            try {
                try {
                    if (stopped)
                        callbacks.onStopped(m_playbackwrapper);
                } finally {
                    callbacks.onClosed(m_playbackwrapper);
                }
            } catch (Throwable e) {
                Log.e("media.close ", e.getMessage());
            }
        }

        @Override
        public Notification getCallback() {
            return callbacks;
        }

        /**
         * Any exception from the MediaPlayer is turned into false instead of being thrown.
         */
        @Override
        public synchronized boolean isPlaying() {
        	boolean isPlaying = false;
        	try {
        		isPlaying = player.isPlaying();
        	} catch (Exception e) {}
            return isPlaying;
        }

        /**
         * Returns -1 until onPrepared has marked the player prepared.
         */
        @Override
        public int getDuration() {
            synchronized (this) {
                return actual.prepared ? player.getDuration() : -1;
            }
        }

        @Override
        public long getMediaTime() {
            return interrupted ? desired.mediaTime : player.getCurrentPosition();
        }

        /**
         * While started, it seeks at once. Otherwise the time is stored in desired, so the next
         * transition toward started seeks before it starts.
         */
        @Override
        public void setMediaTime(long timeInMillis) {
            synchronized(this) {
                if (actual.started) {
                    player.seekTo((int)timeInMillis);
                } else {
                    desired = desired.setMediaTime(timeInMillis);
                }
            }
        }

        @Override
        public int getVolume() {
            return vol;
        }

        /**
         * Uses an exponential curve, gain = e^(vol × VOLUME_FACTOR) − 1. vol 100 gives e^0.693 − 1
         * = 1.0, vol 50 gives about 0.414, and vol 0 gives 0. The same gain is set on both
         * channels.
         */
        private void changeVolume() {
            if (player != null) {
                float vol1;
                vol1 = (float) (Math.exp(vol * VOLUME_FACTOR) - 1);
                callbacks.onStatus(m_playbackwrapper,"setVolume " + vol1);

                player.setVolume(vol1, vol1);
            }
        }

        /**
         * Ignored after close(). Otherwise the gain is applied at once, and transition() applies
         * it again before each start.
         */
        @Override
        public synchronized void setVolume(int volume) {
            if(!closed) {
                this.vol = volume;
                changeVolume();
            }
        }

        @Override
        public String[] getfmp4position() {
            return null;
        }

        /**
         * Sets the buffer size of the screen hook's SurfaceView holder; failures are only logged.
         */
        @Override
        public void setDisplaySize(int width, int height) {
            if(m_screenhook != null && (SurfaceView) m_screenhook.getVideo() != null) {
                final SurfaceHolder h = ((SurfaceView) m_screenhook.getVideo()).getHolder();
    
                if (h != null) {
                    try {
                        h.setFixedSize(width, height);
                    } catch (Exception e) {
                        debugMsg("set fixed size error " + e.getMessage());
                    }
                    debugMsg("NATIVE: set fixed size: " + width + "x" + height);
                }
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                   int height) {
        	debugMsg("Surface changed******************");
        }
        /**
         * Attaches the new surface and runs a pending play or pause change, including the start
         * that onPrepared put off while no surface was ready.
         */
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
        	debugMsg("Surface created******************");
       	 try {
       		 if (!closed) {
       			setVideoView(m_screenhook);
       			player.setDisplay(holder);
       	 	 	synchronized (this) {
       	 	 		if (actual.prepared && desired.started != actual.started)
       	 	 		{
       	 	 			transition();
       	 	 			notifyAll();
       	 	 		}
       	 	 	}
       		 }
       	 } catch (Exception ex) {
                debugMsg("Got an exception on surface creation in default player: \n" +ex.toString());
                ex.printStackTrace();
            }
        }
        /**
         * Detaches the display so the MediaPlayer stops drawing to a surface that is gone.
         */
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
        	debugMsg("Surface destroyed******************");
       	 try {
       		 if (!closed) {
       			 player.setDisplay(null);
       		 }
       	 } catch (Exception ex) {
       		 debugMsg("Got an exception on surface destruction in default player: \n" +ex.toString());
       	 }
        }

        @Override
        public Object getVideoView() {
            //No implementation
            return null;
        }

        /**
         * The argument is cast to the screen hooks type and also treated as a ViewGroup.
         * Registering this object as the SurfaceHolder callback is what routes surfaceCreated and
         * surfaceDestroyed here.
         */
        @Override
        public void setVideoView(Object view) {
        	debugMsg( " call set video view player=" + player );
        	debugMsg( " call set video view =" + view );
        	m_screenhook  = (AndroidMediaPlayerManager.AndroidMediaScreenHooks)view;
        	if ((SurfaceView) m_screenhook.getVideo() != null) {
	            SurfaceHolder h =         	
	                ((SurfaceView) m_screenhook.getVideo()).getHolder();
	            if(Build.VERSION.SDK_INT < 11) {// the surface type only has to be set before API 11
	                h.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	            }
	            h.addCallback(this);
	            /*
	             * If layout has not been inflated by the time we set player.setDisplay the viewGroup will have 0 childs.
	             * When the layout is inflated we will be notified from surfaceCreated() which will setDisplay and resize again.
	             */
	            if(((ViewGroup)view).getChildCount() > 0) {
		            try {
		            	player.setDisplay(h);
		            	setDisplaySize(m_mediaManager.getDisplayWidth(), m_mediaManager.getDisplayHeight());
		            } catch (Exception ex) {
		            	debugMsg( "TRY SET DISPLAY got exception = " + ex.getMessage());
		            }
	            }
        	}
        	debugMsg( " end of setvideoview ");
        }

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
        	debugMsg( " ON INFO " + what + ":" + extra);
            return true;
        }

        /**
         * Preempts only when there is a URL, a surface and playback is wanted. It sets desired to
         * not started, marks the playback interrupted and saves the position when the stream has a
         * duration. It does not call transition() itself.
         */
        boolean checkPreempted()
        {
            final boolean preempted
                    = actual.url != null &&
                    actual.surface != null &&
                    desired.started;
            if (preempted)
            {
            	desired = desired.setStarted(false);
                interrupted = true;

                if (actual.prepared && player.getDuration() > 0) {
                    desired = desired.setMediaTime(player.getCurrentPosition());
                }
            }

            return preempted;
        }

        /**
         * Returns true at most once per interruption, clearing interrupted. It does not change
         * desired, so the caller decides how to restart.
         */
        boolean checkResumable()
        {
            final boolean resumable =
                    actual.url != null &&
                            actual.surface != null &&
                            interrupted &&
                            !callInProgress;

            if(resumable)
                interrupted = false;

            return resumable;
        }

        @Override
        public boolean setClosedCaption(Object track) {
            debugMsg("setClosedCaption is not implemented for default player yet");
            return false;
        }

        @Override
        public String[] getSubtitleLanguage() {
            return null;
        }

        @Override
        public void setVideoAreaClear(boolean isClear) {
           //Nothing to do here
        }

        @Override
        public void onNetworkInterfaceChanged(String interfaceName) {
            // Nothing to do, we keep playing
        }

        @Override
        public void onTvOutStateChanged(boolean available) {
            // Nothing to do
        }

        @Override
        public void setCallback(Notification callback) {
            // Replaces the notification target; later events from the player and poller go to the
            // new one.
            callbacks = callback;
        }

    }
    
    /**
     * Closes any previous playback first, so only one MediaPlayer session is live. That close
     * re-enters this monitor to clear current, which succeeds because the monitor is re-entrant.
     */
    public synchronized Playback createPlayer(String url, Notification callbacks, MediaOptions options,
    										AndroidMediaPlayerManager.AndroidMediaScreenHooks screenhook,
    										Playback m_plackbackwrapper) {

    	if (current != null) {
    		current.close();
    	}
    	current =
    			new PlaybackImpl(
    					url,
    					callbacks,
    					options,
    					screenhook,
    					m_plackbackwrapper);

    	return current;
    }

    /**
     * Same as createPlayer but uses the manager's screen hooks and playback wrapper.
     */
    @Override
    public synchronized Playback player(String url, Notification callbacks, MediaOptions options) {
        if (current != null) {
            current.close();
        }

        current = new PlaybackImpl(url, callbacks, options, this.screenHooks, this.m_mediaManager.getPlaybackWrapper());

        return current;
    }

    /**
     * Closes and drops the current playback, then unregisters the phone listener, if one is held,
     * by listening for no events.
     */
    @SuppressWarnings("deprecation")
	public synchronized void call(Object[] nat) {
        if (current != null) {
            current.close();
            current = null;
        }
        final TelephonyManager m_telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        if (this.phoneListener != null) {
            m_telephonyManager.listen(this.phoneListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    /**
     * Returns null after close() or call() has cleared current.
     */
    @Override
    public Playback getCurrentPlayback()
    {
        return current;
    }
}
