/*
 * Stand-in for com.telvinex.OSMPEngine.voOnStreamSDK, the OSMP player engine (a native renderer, not
 * rebuilt; not served by Maven Central). Only the members MobiMKPlayer calls. It draws nothing: it
 * plays the media the source put in the read buffer it was opened on (standin.media.ReadBuffer)
 * against the clock. After Open and Run it reports through onEventListener, on the looper of the
 * thread that made it (the player's UI thread, whose views the callbacks update): render start
 * (22), then the video size (15), and play complete (1) when the position reaches the end of the
 * media. GetParam(14) answers 2 while running, 3 when paused, 1 when opened or stopped,
 * 0 before Open and after Uninit. GetPos advances while running.
 */
package com.telvinex.OSMPEngine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceView;

import com.telvinex.OSMPSubTitle.voSubTitleFormatSetting;
import com.telvinex.OSMPUtils.voOSSubtitleLanguage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.media.ReadBuffer;

public class voOnStreamSDK {

    private static final String TAG = "voOnStreamSDK";

    public interface onEventListener {
        int onEvent(int type, int msg, int msg1, Object obj);
    }

    private static final int EVENT_PLAY_COMPLETE = 1;
    private static final int EVENT_VIDEO_SIZE = 15;
    private static final int EVENT_RENDER_START = 22;

    private static final int PARAM_VOLUME = 1;
    private static final int PARAM_STATUS = 14;
    private static final int PARAM_SUBTITLE_SETTING = 0x2901;

    private static final int STATUS_NONE = 0;
    private static final int STATUS_STOPPED = 1;
    private static final int STATUS_RUNNING = 2;
    private static final int STATUS_PAUSED = 3;

    private static final int ERR_NO_SOURCE = 0x80000001;

    private static final int VIDEO_WIDTH = 640;
    private static final int VIDEO_HEIGHT = 360;
    private static final int AUDIO_BITS_PER_SAMPLE = 16;
    private static final int AUDIO_CHANNELS = 2;
    private static final int AUDIO_SAMPLE_RATE = 44100;
    private static final int DEFAULT_VOLUME = 100;

    private static final long TICK_MS = 50;

    private onEventListener m_listener = null;
    private final Handler m_events = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    private final Map<Integer, Object> m_params = new HashMap<Integer, Object>();
    private final voSubTitleFormatSetting m_subtitleSetting = new voSubTitleFormatSetting();

    private ReadBuffer m_buffer = null;
    private int m_status = STATUS_NONE;
    private long m_lastTick = 0;
    /** Render start has been reported since the last Open or Stop. */
    private boolean m_rendering = false;
    private Thread m_clock = null;

    public void setEventListener(onEventListener listener) {
        m_listener = listener;
    }

    public int Init(Context context, String libPath, Object initParam, int flag1, int flag2, int flag3) {
        Log.d(TAG, "Init lib path " + libPath);
        return 0;
    }

    public synchronized int Uninit() {
        m_status = STATUS_NONE;
        m_buffer = null;
        return 0;
    }

    /**
     * source is the read buffer pointer of the media source (an Integer).
     */
    public synchronized int Open(Object source, int flag) {
        ReadBuffer buffer = (source instanceof Integer) ? ReadBuffer.get((Integer) source) : null;
        if (buffer == null) {
            Log.d(TAG, "Open: no read buffer " + source);
            return ERR_NO_SOURCE;
        }
        m_buffer = buffer;
        m_status = STATUS_STOPPED;
        m_rendering = false;
        return 0;
    }

    public synchronized int Run() {
        if (m_buffer == null) {
            return ERR_NO_SOURCE;
        }
        if (m_status != STATUS_RUNNING) {
            m_status = STATUS_RUNNING;
            m_lastTick = System.currentTimeMillis();
        }
        if (m_clock == null) {
            m_clock = new Thread(new Runnable() {
                public void run() {
                    clock();
                }
            }, TAG);
            m_clock.start();
        }
        return 0;
    }

    public synchronized int Pause() {
        advance();
        if (m_status == STATUS_RUNNING) {
            m_status = STATUS_PAUSED;
        }
        return 0;
    }

    public synchronized int Stop() {
        advance();
        if (m_status != STATUS_NONE) {
            m_status = STATUS_STOPPED;
        }
        m_rendering = false;
        return 0;
    }

    public synchronized int GetPos() {
        advance();
        return (m_buffer == null) ? 0 : (int) m_buffer.positionMs;
    }

    public synchronized int SetParam(int id, Object value) {
        m_params.put(id, value);
        return 0;
    }

    public synchronized Object GetParam(int id) {
        switch (id) {
        case PARAM_STATUS:
            return m_status;
        case PARAM_SUBTITLE_SETTING:
            return m_subtitleSetting;
        case PARAM_VOLUME:
            return m_params.containsKey(id) ? m_params.get(id) : DEFAULT_VOLUME;
        default:
            return m_params.get(id);
        }
    }

    public int SetView(SurfaceView view) {
        return 0;
    }

    public int SetDisplaySize(int width, int height) {
        return 0;
    }

    /**
     * The media carries no subtitles.
     */
    public List<voOSSubtitleLanguage> GetSubtitleLanguageInfo() {
        return new ArrayList<voOSSubtitleLanguage>();
    }

    public int SelectSubtitleLanguage(int index) {
        return 0;
    }

    public int GetVideoWidth() {
        return VIDEO_WIDTH;
    }

    public int GetVideoHeight() {
        return VIDEO_HEIGHT;
    }

    public int GetAudioBitPerSample() {
        return AUDIO_BITS_PER_SAMPLE;
    }

    public int GetAudioChannels() {
        return AUDIO_CHANNELS;
    }

    public int GetAudioSampleRate() {
        return AUDIO_SAMPLE_RATE;
    }

    /**
     * Moves the buffer position on by the time run since the last call, up to the end of the media.
     */
    private void advance() {
        long now = System.currentTimeMillis();
        if (m_status == STATUS_RUNNING && m_buffer != null) {
            m_buffer.positionMs = Math.min(m_buffer.durationMs, m_buffer.positionMs + (now - m_lastTick));
        }
        m_lastTick = now;
    }

    /**
     * Runs while the engine runs, a tick at a time, so the first frame comes a tick after Run.
     * Events go out without the engine's lock, since the listener calls back into the engine.
     */
    private void clock() {
        while (true) {
            try {
                Thread.sleep(TICK_MS);
            } catch (InterruptedException e) {
                synchronized (this) {
                    m_clock = null;
                }
                return;
            }
            int event = 0;
            synchronized (this) {
                if (m_status != STATUS_RUNNING) {
                    m_clock = null;
                    return;
                }
                advance();
                if (!m_rendering) {
                    m_rendering = true;
                    event = EVENT_RENDER_START;
                } else if (m_buffer.positionMs >= m_buffer.durationMs) {
                    m_status = STATUS_STOPPED;
                    m_clock = null;
                    event = EVENT_PLAY_COMPLETE;
                }
            }
            if (event == EVENT_RENDER_START) {
                fire(EVENT_RENDER_START, 0, 0);
                fire(EVENT_VIDEO_SIZE, VIDEO_WIDTH, VIDEO_HEIGHT);
            } else if (event == EVENT_PLAY_COMPLETE) {
                fire(EVENT_PLAY_COMPLETE, 0, 0);
                return;
            }
        }
    }

    private void fire(final int type, final int msg, final int msg1) {
        m_events.post(new Runnable() {
            public void run() {
                onEventListener listener = m_listener;
                if (listener != null) {
                    listener.onEvent(type, msg, msg1, null);
                }
            }
        });
    }
}
