/*
 * Stands in for the set-top box's native player ("ralritix_player", "nativeplayer-jni") behind the
 * natives of com.symerex.client.sys.media.mrvl.nativeplayer (vendor device code, not rebuilt): a
 * Robolectric shadow answering those natives, registered in robolectric.properties. Plain: it takes
 * the URL, and keeps a position that advances between run and pause/stop and moves on a seek. It
 * posts no events. Natives not written here answer 0 / null / false (Robolectric's default for the
 * natives of an instrumented class).
 *
 * nativeplayer's static block calls System.loadLibrary directly; in an instrumented class Robolectric
 * turns that call into a no-op, so the class loads.
 */
package standin.shadows;

import com.symerex.client.sys.media.mrvl.nativeplayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(nativeplayer.class)
public class ShadowNativeplayer {

    private String url = null;
    private boolean running = false;
    private long position = 0;
    private long lastTick = 0;

    @Implementation
    protected synchronized long nativeopen(String url, long offset) {
        this.url = url;
        running = false;
        position = 0;
        return 0;
    }

    @Implementation
    protected synchronized long nativerun() {
        advance();
        running = true;
        return 0;
    }

    @Implementation
    protected synchronized long nativepause() {
        advance();
        running = false;
        return 0;
    }

    @Implementation
    protected synchronized long nativestop() {
        advance();
        running = false;
        return 0;
    }

    @Implementation
    protected synchronized long nativeseek(long pos) {
        advance();
        position = pos;
        return 0;
    }

    @Implementation
    protected synchronized long nativegetPos() {
        advance();
        return position;
    }

    private void advance() {
        long now = System.currentTimeMillis();
        if (running) {
            position += now - lastTick;
        }
        lastTick = now;
    }
}
