/*
 * Stands in for the native media source ("MobiSourceJni") behind the natives of
 * com.telvinex.symerex.osmpSourceMobi (device code, not rebuilt): a Robolectric shadow answering
 * those natives, registered in robolectric.properties.
 *
 * It opens the URL it is given (file: or anything java.net.URL opens; an HTTP answer other than 200
 * or 206 fails the open) and reads it through. What it read is the media: its bytes played at
 * 800 kbit/s (100 bytes a millisecond) give the duration; URLs queued with nativeQueuePlaylist
 * follow it in the same read buffer. The buffer (standin.media.ReadBuffer, the pointer
 * getReadBufPtr gives) is what the player engine's stand-in plays, so the position is the engine's,
 * moved by setPos on a seek. While running, each pump of events (setParam EVT_PARAM_T_Event) posts
 * through postEventFromNative the track events MobiMKPlayer reads: 7 (item start, {"Url"}) when the
 * position enters an item, and every 2 s of play 5 (fragment start) and 6 (fragment end, with its
 * statistics JSON). Natives not written here answer 0 / null (Robolectric's default for the natives
 * of an instrumented class).
 */
package standin.shadows;

import com.telvinex.symerex.osmpSourceMobi;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.media.ReadBuffer;

@Implements(osmpSourceMobi.class)
public class ShadowOsmpSourceMobi {

    /** Answer of an open or queue whose URL can't be read. */
    public static final long OPEN_FAILED = 0x80000001L;

    private static final int TRACK_FRAG_START = 5;
    private static final int TRACK_FRAG_END = 6;
    private static final int TRACK_ITEM_START = 7;

    private static final long BYTES_PER_MS = 100;
    private static final long FRAGMENT_MS = 2000;
    private static final String VARIANT = "standin";
    private static final int TIMEOUT_MS = 10000;

    @RealObject
    private osmpSourceMobi real;

    private ReadBuffer buffer;
    private final List<Item> items = new ArrayList<Item>();
    private boolean running = false;
    private int currentItem = -1;
    private long nextFragment = 0;

    private static class Item {
        final String url;
        final long start;
        final long duration;

        Item(String url, long start, long duration) {
            this.url = url;
            this.start = start;
            this.duration = duration;
        }
    }

    @Implementation
    protected long nativeCreate(String strLibPath, String strDataPath, long lFlag) {
        buffer = ReadBuffer.create();
        real.mNativeContext = buffer.pointer;
        return 0;
    }

    @Implementation
    protected synchronized long nativeDestroy(long lContext) {
        running = false;
        buffer.release();
        return 0;
    }

    @Implementation
    protected long nativeOpen(long lContext, String strURL, int iFlag) {
        long bytes = read(strURL);
        if (bytes < 0) {
            return OPEN_FAILED;
        }
        synchronized (this) {
            items.clear();
            items.add(new Item(strURL, 0, bytes / BYTES_PER_MS));
            buffer.durationMs = bytes / BYTES_PER_MS;
            buffer.positionMs = 0;
            running = false;
            currentItem = -1;
            nextFragment = 0;
        }
        return 0;
    }

    @Implementation
    protected long nativeQueuePlaylist(long lContext, String strInfo) {
        long bytes = read(strInfo);
        if (bytes < 0) {
            return OPEN_FAILED;
        }
        synchronized (this) {
            long end = buffer.durationMs;
            items.add(new Item(strInfo, end, bytes / BYTES_PER_MS));
            buffer.durationMs = end + bytes / BYTES_PER_MS;
        }
        return 0;
    }

    @Implementation
    protected synchronized int nativeRun(long lContext) {
        running = true;
        return 0;
    }

    @Implementation
    protected synchronized int nativeStop(long lContext) {
        running = false;
        return 0;
    }

    @Implementation
    protected synchronized int nativeGetDuration(long lContext) {
        Item item = itemAt(buffer.positionMs);
        return (item == null) ? 0 : (int) item.duration;
    }

    @Implementation
    protected synchronized int nativeSetPos(long lContext, int iPos) {
        buffer.positionMs = Math.max(0, Math.min(buffer.durationMs, iPos));
        nextFragment = buffer.positionMs;
        return 0;
    }

    @Implementation
    protected int nativeGetReadBufPtr(long lContext) {
        return buffer.pointer;
    }

    @Implementation
    protected String nativeMKGetInfo(long lContext, String strInfo) {
        if ("MK_Player_GetVersion".equals(strInfo)) {
            return "MobiSourceJni stand-in";
        } else if ("MK_Player_GetPosition".equals(strInfo)) {
            synchronized (this) {
                long position = buffer.positionMs;
                Item item = itemAt(position);
                if (item == null) {
                    return null;
                }
                return "{\"Item-Time\":" + (position - item.start) + ",\"Tot-Time\":" + item.duration
                        + ",\"Url\":" + JSONObject.quote(item.url) + "}";
            }
        }
        return null;
    }

    /**
     * The variant list of a manifest (.ini): one entry per "variant_identifier=" line.
     */
    @Implementation
    protected String nativeMKManifestFilter(long lContext, String strEntry, String strParm) {
        StringBuilder variants = new StringBuilder();
        if (strEntry != null) {
            for (String line : strEntry.split("\n")) {
                line = line.trim();
                if (line.startsWith("variant_identifier=")) {
                    if (variants.length() > 0) {
                        variants.append(",");
                    }
                    variants.append("{\"Identifier\":")
                            .append(JSONObject.quote(line.substring("variant_identifier=".length()).trim()))
                            .append("}");
                }
            }
        }
        return "{\"Variants\":[" + variants + "]}";
    }

    /**
     * The pump MobiMKPlayer drives every 10 ms: queues the track events that are due and delivers
     * every queued event through osmpSourceMobi.postEventFromNative, as the native side does.
     */
    @Implementation
    protected int nativeSetParam(long lContext, int iID, long iParam) {
        if (iID != osmpSourceMobi.EVT_PARAM_T_Event) {
            return 0;
        }
        List<Object[]> events = new ArrayList<Object[]>();
        synchronized (this) {
            long position = buffer.positionMs;
            Item item = itemAt(position);
            if (running && item != null) {
                int index = items.indexOf(item);
                if (index != currentItem) {
                    currentItem = index;
                    events.add(new Object[] { TRACK_ITEM_START, "{\"Url\":" + JSONObject.quote(item.url) + "}" });
                }
                if (position >= nextFragment && position < buffer.durationMs) {
                    nextFragment = position + FRAGMENT_MS;
                    events.add(new Object[] { TRACK_FRAG_START, null });
                    events.add(new Object[] { TRACK_FRAG_END, fragmentStats() });
                }
            }
        }
        for (Object[] event : events) {
            ReflectionHelpers.callStaticMethod(osmpSourceMobi.class, "postEventFromNative",
                    ClassParameter.from(Object.class, real),
                    ClassParameter.from(int.class, osmpSourceMobi.VomeMsg.EMK_EVENT_TRACK_EVENT.ordinal()),
                    ClassParameter.from(int.class, 0),
                    ClassParameter.from(int.class, (Integer) event[0]),
                    ClassParameter.from(int.class, 0),
                    ClassParameter.from(int.class, 0),
                    ClassParameter.from(String.class, (String) event[1]));
        }
        return 0;
    }

    /**
     * The item playing at the position; the last one at the very end.
     */
    private Item itemAt(long position) {
        Item found = null;
        for (Item item : items) {
            if (item.start <= position) {
                found = item;
            }
        }
        return found;
    }

    private static String fragmentStats() {
        long rate = BYTES_PER_MS * 8000;
        return "{\"Rate\":{\"Bytes\":" + (FRAGMENT_MS * BYTES_PER_MS) + ",\"Mean\":" + rate + "},"
                + "\"Var\":{\"Cur\":\"" + VARIANT + "\",\"Variants\":[{\"Name\":\"" + VARIANT + "\",\"Rate\":" + rate + "}]}}";
    }

    /**
     * Reads the URL through and answers its length in bytes, or -1 when it can't be read.
     * A file: URL names a path whatever number of slashes follow the scheme.
     */
    private static long read(String url) {
        try {
            InputStream in;
            if (url.startsWith("file:")) {
                in = new FileInputStream(new File(url.substring("file:".length()).replaceFirst("^/+", "/")));
            } else {
                URLConnection connection = new URL(url).openConnection();
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                if (connection instanceof HttpURLConnection) {
                    int code = ((HttpURLConnection) connection).getResponseCode();
                    if (code != 200 && code != 206) {
                        return -1;
                    }
                }
                in = connection.getInputStream();
            }
            try {
                long bytes = 0;
                byte[] chunk = new byte[8192];
                int n;
                while ((n = in.read(chunk)) != -1) {
                    bytes += n;
                }
                return bytes;
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return -1;
        }
    }
}
