/*
 * Drives the closed-captioning screen end to end. A loaded app with a ready player and media
 * engine is made to report an API level below 19, so the settings row starts CcActivity. The test
 * picks values through each row's dialog, then checks the saved preferences, a second CcActivity
 * built from the same intent, and the log record sent when full screen turns captions on. The
 * helpers pick, labelOf and text keep no state between calls. The SDK_INT override comes only
 * after the launch, because the app needs the real level to start.
 */
package com.symerex.client.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.symerex.client.tv.ui.views.VideoPlayer;
import com.symerex.client.tv.utils.CcGridCell;
import com.symerex.common.resources.SharedPreferencesHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Below API 19 the settings' Captioning row opens CcActivity, whose rows (onClick*
 * handlers) open DialogCcList / DialogCcGrid; the choices are saved to the preferences on back,
 * shown again the next time, and handed to the player when captions go on.
 */
@RunWith(RobolectricTestRunner.class)
public class CcActivityTest {

    @Test
    public void choicesAreSavedOnBackShownAgainAndHandedToThePlayer() {
        MainActivity main = AppHost.launchLoaded("356938035643908");
        // Waits for both the player and the engine before the API level is changed; the preview at
        // the end of the test needs both.
        assertTrue(AppHost.waitFor(() -> main.getVideoPlayer() != null && main.isMediaEngineInitialized(), 20000));
        // from here on the app sees a device below API 19, where CcActivity is the caption screen
        // (Robolectric's framework, which is of API 35, needs its own level to start the app)
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.JELLY_BEAN_MR2);
        AppHost.openSection(main, MainActivity.MENU_ELEMENT_SETTINGS);
        assertTrue(AppHost.waitFor(() -> AppHost.guideRows(main).contains("Closed Captioning"), 15000));
        AppHost.clickRow(main, "Closed Captioning");
        // getNextStartedActivity takes the intent queued by the row click; the same intent starts
        // the second screen further down.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(CcActivity.class.getName(), intent.getComponent().getClassName());
        CcActivity cc = AppHost.startActivity(CcActivity.class, intent);
        // With captions off the standard choices are hidden; the switch click below must make them
        // visible.
        assertEquals(View.INVISIBLE, cc.findViewById(R.id.cc_standard).getVisibility());

        cc.findViewById(R.id.cc_switch).performClick();
        assertEquals(View.VISIBLE, cc.findViewById(R.id.cc_standard).getVisibility());
        pick(cc, R.id.cc_textsize, R.id.cc_list, "Large");
        pick(cc, R.id.cc_language, R.id.cc_list, "Spanish");
        // The custom block stays GONE until the caption style is Custom; picking Custom below must
        // show it.
        assertEquals(View.GONE, cc.findViewById(R.id.cc_custom).getVisibility());
        pick(cc, R.id.cc_capstyle, R.id.cc_grid, "Custom");
        assertEquals(View.VISIBLE, cc.findViewById(R.id.cc_custom).getVisibility());
        pick(cc, R.id.cc_textcolor, R.id.cc_grid, "Yellow");
        pick(cc, R.id.cc_edgetype, R.id.cc_grid, "Shadow left");
        pick(cc, R.id.cc_bkopacity, R.id.cc_grid, "50%");
        // Back is the step that writes the choices to the preferences; the asserts below read them
        // through the main activity's context.
        cc.findViewById(R.id.button_back).performClick();

        assertTrue(SharedPreferencesHandler.getCloseCaptioningEnabled(main));
        assertEquals("Large", SharedPreferencesHandler.getCachedCcAttr(main, SharedPreferencesHandler.PREF_CC_TEXTSIZE, null));
        assertEquals("Spanish", SharedPreferencesHandler.getCachedCcAttr(main, SharedPreferencesHandler.PREF_CC_LANGUAGE, null));
        assertEquals("Custom", SharedPreferencesHandler.getCachedCcAttr(main, SharedPreferencesHandler.PREF_CC_CAPSTYLE, null));
        assertEquals("Yellow", SharedPreferencesHandler.getCachedCcAttr(main, SharedPreferencesHandler.PREF_CC_TEXTCOLOR, null));
        assertEquals("50%", SharedPreferencesHandler.getCachedCcAttr(main, SharedPreferencesHandler.PREF_CC_OPACITY, null));

        // A new screen from the same intent must read the saved values back into its fields, and
        // keep the custom block visible because the style is still Custom.
        CcActivity again = AppHost.startActivity(CcActivity.class, intent);
        assertEquals("Large", text(again, R.id.cc_textsize));
        assertEquals("Yellow", text(again, R.id.cc_textcolor));
        assertEquals(View.VISIBLE, again.findViewById(R.id.cc_custom).getVisibility());

        // a preview plays; full screen turns captions on in these choices
        VideoPlayer player = main.getVideoPlayer();
        // Creates the player's surfaces before the preview is started.
        AppHost.createSurfaces(player);
        AppHost.clickPreview(main);
        assertTrue(AppHost.waitFor(() -> player.getMediaEngine().isPlaying(), 15000));
        // The portrait minimize button goes full screen, which turns captions on; the log server
        // must then get a cc_status record carrying fontsize=150, fontcolor=FFFFFF00, bkopacity=50
        // and edgetype=2 for the choices made above.
        player.findViewById(R.id.button_video_overlay_minimize_portrait_vod).performClick();
        assertTrue(AppHost.logged(main, r -> r.contains("event=cc_status") && r.contains("fontsize=150&fontcolor=FFFFFF00")
                && r.contains("bkopacity=50&") && r.contains("edgetype=2"), 15000));
    }

    /** Taps the row holding the value field, then the entry with that label in the dialog's list or grid. */
    private static void pick(CcActivity cc, int field, int choices, String label) {
        View row = cc.findViewById(field);
        // The value field itself may have no listener, so the loop climbs its parents until it
        // reaches the first one that has a click listener.
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        // The latest dialog is the one this row's click just opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        AdapterView<?> list = dialog.findViewById(choices);
        for (int i = 0; i < list.getCount(); i++) {
            // Grid entries are CcGridCell objects compared by itemTitle, and list entries by their
            // string form.
            if (label.equals(labelOf(list.getItemAtPosition(i)))) {
                // Clicks position i with a null view and id i; the field must then show the picked
                // label.
                list.performItemClick(null, i, i);
                assertEquals(label, text(cc, field));
                return;
            }
        }
        // Reached only when no entry matches; the message names the missing label and the dialog.
        throw new AssertionError("no " + label + " in " + dialog);
    }

    private static String labelOf(Object item) {
        return item instanceof CcGridCell ? ((CcGridCell) item).itemTitle : String.valueOf(item);
    }

    private static String text(CcActivity cc, int id) {
        return ((TextView) cc.findViewById(id)).getText().toString();
    }
}
