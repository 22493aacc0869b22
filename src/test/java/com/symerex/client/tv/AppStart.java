package com.symerex.client.tv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches the app as Android does, under Robolectric, against the backend stand-in,
 * and prints what its first screen shows. Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        MainActivity activity = AppHost.launch();
        System.out.println("Navigation bar: " + AppHost.texts(activity.findViewById(R.id.main_menu_scroll)));
        for (String row : AppHost.guideRows(activity)) {
            System.out.println("  " + row);
        }
    }
}
