/*
 * Stand-in for VLC's Media: reads the length and the video size from the file's MP4 header and
 * throws for a file it can't read.
 */
package org.videolan.libvlc;

import java.io.IOException;

import stubs.media.Mp4Header;

public class Media {
    final long length;
    final int width, height;

    public Media(LibVLC libVLC, String path) {
        try {
            Mp4Header header = new Mp4Header(path);
            length = header.durationMs;
            width = header.width;
            height = header.height;
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read " + path, e);
        }
    }

    /** The player keeps what it needs of a media that was set on it. */
    public void release() {
    }
}
