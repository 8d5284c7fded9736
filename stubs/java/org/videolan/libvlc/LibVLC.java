/*
 * Stand-in for the VLC engine (org.videolan.libvlc), which has native code for Android alone and
 * whose served 3.x build has another API. Only the members that VLCVideoActivity calls.
 */
package org.videolan.libvlc;

import java.util.ArrayList;

public class LibVLC {
    public LibVLC(ArrayList<String> options) {
    }

    public void release() {
    }
}
