/*
 * Stands in for the read buffer that the native media source ("MobiSourceJni", behind
 * com.telvinex.symerex.osmpSourceMobi) fills and the player engine (behind
 * com.telvinex.OSMPEngine.voOnStreamSDK) reads. On a device the two share it through the pointer
 * osmpSourceMobi.getReadBufPtr() gives and voOnStreamSDK.Open takes; here that pointer is a key in
 * this table. The media source's stand-in (its Robolectric shadow) sets the length of what it opened
 * and moves the position on a seek; the engine's stand-in moves the position while it runs.
 */
package standin.media;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ReadBuffer {

    private static final Map<Integer, ReadBuffer> BUFFERS = new ConcurrentHashMap<Integer, ReadBuffer>();
    private static final AtomicInteger LAST_POINTER = new AtomicInteger();

    /** The pointer the source hands out for this buffer. */
    public final int pointer;
    /** Length of the media in the buffer, in ms. */
    public volatile long durationMs = 0;
    /** Position up to which the media has been played, in ms. */
    public volatile long positionMs = 0;

    private ReadBuffer(int pointer) {
        this.pointer = pointer;
    }

    public static ReadBuffer create() {
        ReadBuffer buffer = new ReadBuffer(LAST_POINTER.incrementAndGet());
        BUFFERS.put(buffer.pointer, buffer);
        return buffer;
    }

    /**
     * null when no source holds a buffer under this pointer.
     */
    public static ReadBuffer get(int pointer) {
        return BUFFERS.get(pointer);
    }

    public void release() {
        BUFFERS.remove(pointer);
    }
}
