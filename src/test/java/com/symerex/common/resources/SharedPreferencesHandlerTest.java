/*
 * Checks that closed-caption choices persist through SharedPreferencesHandler: the cached language
 * falls back to the given default until it is set, and a written language and the enabled flag
 * read back from the same Context.
 */
package com.symerex.common.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedPreferencesHandlerTest {

    @Test
    public void captionChoicesAreKeptInPreferences() {
        Context c = RuntimeEnvironment.getApplication();
        // The default "en" comes back here only because nothing has been stored for
        // PREF_CC_LANGUAGE yet.
        assertEquals("en", SharedPreferencesHandler.getCachedCcAttr(c, SharedPreferencesHandler.PREF_CC_LANGUAGE, "en"));
        SharedPreferencesHandler.setCachedCcAttr(c, SharedPreferencesHandler.PREF_CC_LANGUAGE, "es");
        SharedPreferencesHandler.setCloseCaptioningEnabled(c, true);
        assertEquals("es", SharedPreferencesHandler.getCachedCcAttr(c, SharedPreferencesHandler.PREF_CC_LANGUAGE, "en"));
        assertTrue(SharedPreferencesHandler.getCloseCaptioningEnabled(c));
    }
}
