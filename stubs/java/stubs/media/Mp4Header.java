/*
 * Stand-in support, not the project's code: reads a video's length and size from its MP4 header
 * (moov: mvhd, and the tkhd of the track whose handler is "vide"), for the video engine and the
 * media store stand-ins.
 */
package stubs.media;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

public final class Mp4Header {
    private static final int MOOV = 0x6d6f6f76, MVHD = 0x6d766864, TRAK = 0x7472616b, TKHD = 0x746b6864,
            MDIA = 0x6d646961, HDLR = 0x68646c72, VIDE = 0x76696465;

    public long durationMs = -1;
    public int width, height;

    private interface Visitor {
        void box(int type, int start, int end);
    }

    /** Throws IOException for a file that can't be read or holds no MP4 header. */
    public Mp4Header(String path) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            long pos = 0, length = file.length();
            while (pos + 8 <= length) {
                file.seek(pos);
                long size = file.readInt() & 0xffffffffL;
                int type = file.readInt(), header = 8;
                if (size == 1) {
                    size = file.readLong();
                    header = 16;
                } else if (size == 0) {
                    size = length - pos;
                }
                if (size < header) break;
                if (type == MOOV) {
                    byte[] moov = new byte[(int) (size - header)];
                    file.readFully(moov);
                    ByteBuffer b = ByteBuffer.wrap(moov);
                    children(b, 0, moov.length, (t, start, end) -> {
                        if (t == MVHD) {
                            boolean v1 = b.get(start) == 1;
                            long timescale = b.getInt(start + (v1 ? 20 : 12)) & 0xffffffffL;
                            long duration = v1 ? b.getLong(start + 24) : b.getInt(start + 16) & 0xffffffffL;
                            if (timescale > 0) durationMs = duration * 1000 / timescale;
                        } else if (t == TRAK) {
                            readTrack(b, start, end);
                        }
                    });
                    break;
                }
                pos += size;
            }
        } catch (RuntimeException e) {
            throw new IOException("bad MP4 header in " + path, e);
        }
        if (durationMs < 0) throw new IOException("no MP4 header in " + path);
    }

    private void readTrack(ByteBuffer b, int from, int to) {
        int[] size = new int[2];
        boolean[] video = new boolean[1];
        children(b, from, to, (type, start, end) -> {
            if (type == TKHD) {
                int at = start + (b.get(start) == 1 ? 88 : 76);
                size[0] = b.getInt(at) >>> 16;
                size[1] = b.getInt(at + 4) >>> 16;
            } else if (type == MDIA) {
                children(b, start, end, (t, s, e) -> video[0] |= t == HDLR && b.getInt(s + 8) == VIDE);
            }
        });
        if (video[0]) {
            width = size[0];
            height = size[1];
        }
    }

    private static void children(ByteBuffer b, int from, int to, Visitor visitor) {
        int pos = from;
        while (pos + 8 <= to) {
            long size = b.getInt(pos) & 0xffffffffL;
            int header = 8;
            if (size == 1) {
                size = b.getLong(pos + 8);
                header = 16;
            } else if (size == 0) {
                size = to - pos;
            }
            if (size < header || pos + size > to) return;
            visitor.box(b.getInt(pos + 4), pos + header, (int) (pos + size));
            pos += size;
        }
    }
}
