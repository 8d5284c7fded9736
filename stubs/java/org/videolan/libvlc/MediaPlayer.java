/*
 * Stand-in for VLC's MediaPlayer. It draws nothing: the time runs on the main looper's clock at
 * the set rate. Events come on the main looper: PausableChanged(true) when playback starts and
 * after a seek, EndReached when the time reaches the length; the video output hears onNewLayout
 * with the video's size once it is attached and playing. A released player throws
 * IllegalStateException when it is used.
 */
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

public class MediaPlayer {
    public static class Event {
        public static final int EndReached = 0x109;
        public static final int PausableChanged = 0x10e;

        public final int type;
        private final boolean pausable;

        Event(int type, boolean pausable) {
            this.type = type;
            this.pausable = pausable;
        }

        public boolean getPausable() {
            return pausable;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Vout vout = new Vout();
    private EventListener listener;
    private Media media;
    private boolean playing;
    private boolean released;
    private float rate = 1f;
    /** The time at startClock. */
    private long time;
    private long startClock;
    private final Runnable end = () -> {
        time = media.length;
        playing = false;
        send(Event.EndReached);
    };

    public MediaPlayer(LibVLC libVLC) {
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    /**
     * The flag is ignored because nothing is drawn, whereas VLC turns the video track on or off.
     */
    public void setVideoTrackEnabled(boolean enabled) {
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public void setMedia(Media media) {
        this.media = media;
        time = 0;
    }

    public void play() {
        check();
        if (playing || media == null) return;
        if (time >= media.length) time = 0;
        playing = true;
        startClock = SystemClock.uptimeMillis();
        scheduleEnd();
        send(Event.PausableChanged);
        // The layout is reported only once, with the whole frame visible and a 1:1 aspect ratio,
        // rather than from the decoded stream as in VLC.
        if (vout.attached && !vout.laidOut && vout.videoView != null) {
            vout.laidOut = true;
            // Posted through the view: it runs once the view is attached and laid out.
            vout.videoView.post(() -> {
                for (IVLCVout.Callback callback : new ArrayList<>(vout.callbacks)) {
                    callback.onNewLayout(vout, media.width, media.height, media.width, media.height, 1, 1);
                }
            });
        }
    }

    /**
     * Pausing posts no event in this stub, whereas VLC reports the pause through its event
     * listener.
     */
    public void pause() {
        check();
        time = getTime();
        playing = false;
        handler.removeCallbacks(end);
    }

    /** Stops at the start; events not yet delivered are dropped. */
    public void stop() {
        pause();
        time = 0;
        handler.removeCallbacksAndMessages(null);
    }

    public void release() {
        stop();
        released = true;
    }

    private void check() {
        if (released) throw new IllegalStateException("the player is released");
    }

    public boolean isPlaying() {
        check();
        return playing;
    }

    public void setRate(float rate) {
        check();
        time = getTime();
        startClock = SystemClock.uptimeMillis();
        this.rate = rate;
        scheduleEnd();
    }

    public long getTime() {
        check();
        if (!playing) return time;
        return Math.min(media.length, time + (long) ((SystemClock.uptimeMillis() - startClock) * rate));
    }

    public float getPosition() {
        check();
        return media == null || media.length <= 0 ? 0f : (float) getTime() / media.length;
    }

    public long getLength() {
        check();
        return media == null ? 0 : media.length;
    }

    public boolean isSeekable() {
        check();
        return media != null;
    }

    public void setTime(long time) {
        check();
        this.time = Math.max(0, Math.min(time, getLength()));
        startClock = SystemClock.uptimeMillis();
        scheduleEnd();
        send(Event.PausableChanged);
    }

    private void scheduleEnd() {
        handler.removeCallbacks(end);
        if (playing) handler.postDelayed(end, (long) Math.ceil((media.length - time) / rate));
    }

    private void send(int type) {
        // Every event here reports itself as pausable, whereas VLC reports whether the media can
        // actually be paused.
        final Event event = new Event(type, true);
        handler.post(() -> {
            if (listener != null) listener.onEvent(event);
        });
    }

    private static class Vout implements IVLCVout {
        final List<Callback> callbacks = new ArrayList<>();
        SurfaceView videoView;
        boolean attached;
        boolean laidOut;

        @Override
        public void setVideoView(SurfaceView videoView) {
            this.videoView = videoView;
        }

        @Override
        public void addCallback(Callback callback) {
            callbacks.add(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        @Override
        public void attachViews() {
            attached = true;
        }

        @Override
        public void detachViews() {
            attached = false;
        }
    }
}
