/*
 * Stand-in for com.pinsightmediaplus.id.PinsightID of the Pinsight ad service (not rebuilt; not
 * served by Maven Central). Only getPinsightID, which PsmAdManager sends as a cookie: an id made
 * once per install and kept in the shared preferences named by the caller.
 */
package com.pinsightmediaplus.id;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class PinsightID {

    private static final String KEY = "PinsightID";

    public static synchronized String getPinsightID(Context context, String name) {
        SharedPreferences prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY, id).commit();
        }
        return id;
    }
}
