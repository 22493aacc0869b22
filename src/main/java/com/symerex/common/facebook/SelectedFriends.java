/*
 * Holds a single friend value in a static field, so every caller in the process reads whatever was
 * set last.
 */
package com.symerex.common.facebook;

public class SelectedFriends {
    private static String checkedFriend;

    public static String getCheckedFriend() {
        return checkedFriend;
    }

    public static void setChecked(String chFriend) {
        checkedFriend = chFriend;
    }
}
