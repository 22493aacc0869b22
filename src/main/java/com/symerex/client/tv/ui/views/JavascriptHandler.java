/*
 * Stores the width and height last passed to sendToAndroid, both zero until the first call, for
 * later reading through the two getters.
 */
package com.symerex.client.tv.ui.views;

final class JavascriptHandler {
    private int receivedWidth=0, receivedHeight=0;

    public int getReceivedHeight() {
        return receivedHeight;
    }

    public int getReceivedWidth() {
        return receivedWidth;
    }

    public void sendToAndroid(int width, int height) {
        receivedWidth = width;
        receivedHeight = height;
        
    }

}
