/*
 * Plays one video file full screen through LibVLC, with its own controller for play and pause,
 * seeking, playback speed and a mute toggle. onCreate takes the file path either from a VIEW
 * intent with a video MIME type or from a "videoPath" extra, logs analytics, builds the views and
 * controller, then createPlayer starts playback. A Handler loop on message 1 runs every 200 ms and
 * refreshes the seek bar and time labels from the player. The player listener rebuilds the player
 * paused at the start when the end is reached, and onStop and onRestart rebuild it and seek back
 * to the saved position. The controller hides itself 5 s after each show, and a settings
 * ContentObserver keeps the mute icon in step with the music stream volume.
 */
package com.zennevia.slowmotionvideo20.video_player;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zennevia.slowmotionvideo20.R;
import com.zennevia.slowmotionvideo20.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

/**
 * Implements IVLCVout.Callback so the player's video output reports its frame size through
 * onNewLayout, and the permission callback to handle the READ_EXTERNAL_STORAGE request made in
 * onCreate.
 */
public class VLCVideoActivity extends Activity implements IVLCVout.Callback, ActivityCompat.OnRequestPermissionsResultCallback {

    private final static int VideoSizeChanged = -1;
    private String mFilePath;

    LinearLayout controller;
    TextView current;
    TextView total;
    private SurfaceView mSurface;
    private SurfaceHolder holder;
    TextView mSlowPlayTextView;
    ImageView play;
    ImageButton mSoundButton;

    ImageButton mSlowUpImageButton;
    ImageButton mSlowDownImageButton;

    Activity activity;

    private LibVLC libvlc;
    private int mVideoWidth;
    private int mVideoHeight;
    /**
     * Request code that onRequestPermissionsResult matches against.
     */
    public final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 1;
    private MediaPlayer mMediaPlayer = null;

    /**
     * Mirrors the play button icon: true while the stop icon is shown. It is cleared by pause
     * attempts and set again by the update loop when the player is found playing.
     */
    boolean playing = true;
    /**
     * Set in onStop and consumed in onRestart, so a rebuilt player returns to seek_pos.
     */
    boolean seek_required = false;
    /**
     * When true, the next PausableChanged event that reports the media as pausable pauses
     * playback. It is set before play() by createPlayer and by seek().
     */
    boolean pause_required = false;
    /**
     * True while a finger is on the seek bar, so the update loop shows the thumb's time instead of
     * the player's.
     */
    boolean tracking = false;
    boolean muted = false;
    /**
     * Playback rate passed to setRate. The speed buttons keep it within 0.25 to 4.0, and
     * createPlayer reapplies it, so a rebuilt player keeps the chosen speed.
     */
    private double mSlowSpeedRatio = 1.0;


    private FirebaseAnalytics mFirebaseAnalytics;
    GoogleAnalytics analytics;
    Tracker tracker;

    /**
     * Target position in milliseconds that seek() hands to setTime.
     */
    long seek_pos = 1;

    /**
     * Main-thread Handler that carries the update ticks (message 1) and the delayed pause
     * runnables. Because it carries both, removeCallbacksAndMessages(null) in onDestroy clears
     * both.
     */
    Handler progressBar_handler;
    private Timer mControllerHideTimer;
    private Runnable mHideControllerRunnable;
    private Handler mHideControllerHandler;
    Intent intent;
    private Animation mMoveInMediaControllerAnimation;
    private Animation mMoveOutMediaControllerAnimation;

    SettingsContentObserver mSettingsContentObserver;

    PlaySeekBar progress;

    /**
     * Created once for the activity and attached to every player that createPlayer builds.
     */
    private MediaPlayer.EventListener mPlayerListener = new MyPlayerListener(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this order is required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.vlc_video_main);
        activity = this;

        mSettingsContentObserver = new SettingsContentObserver(this,
                new Handler());
        // Registered on the application context with notifyForDescendants true, so any change
        // under system settings triggers onChange. It is unregistered in onDestroy.
        this.getApplicationContext().getContentResolver().registerContentObserver(
                Settings.System.CONTENT_URI, true,
                mSettingsContentObserver);

        // If the permission is missing, the request is shown while the player below still starts.
        // The result handler then finishes the activity or restarts it with the same intent.
        checkIfWeHavePermission();

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString("Video Watch", "Played");
        mFirebaseAnalytics.logEvent("Engagement", bundle);

        analytics = GoogleAnalytics.getInstance(this);
        tracker = analytics.newTracker("UA-XXXXXXXX-X");
        tracker.setScreenName("Rebuilt: Video Player Activity");

        intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        String category = "Source: Within App";

        // Only a VIEW intent with a video MIME type is read from its data URI. Any other launch
        // falls back to the "videoPath" extra.
        if (Intent.ACTION_VIEW.equals(action) && type != null && type.startsWith("video/")) {
            mFilePath = Utils.getPath(this, intent.getData());

            //if scheme of intent is null the intent was not built using an external app
            if (intent.getScheme() == null) {
                category = "Source: Fast & Slow Motion Video";
            } else {
                category = "Source: Outside Gallery";
            }
        } else {
            mFilePath = intent.getStringExtra("videoPath");
        }

        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Video Play")
                .setAction(category)
                .setLabel("")
                .build());

        // Order matters here. loadViews must fill progress, play and controller before
        // setupController uses them, and loadAnimation must run before setControllerVisibility
        // starts an animation. Showing the controller also starts the 5 s hide timer.
        loadViews();
        setupController();
        loadAnimation();
        setControllerVisibility(View.VISIBLE);

        createPlayer(mFilePath, false);
    }

    /**
     * Applies the rate to the current player only. createPlayer calls this after play() on each
     * new player.
     */
    private void setVideoPlayerSpeed() {
        mMediaPlayer.setRate((float) mSlowSpeedRatio);
    }

    private void setSlowSpeedRatioText() {
        // Two decimals with the default locale, e.g. a ratio of 0.85 shows "0.85x".
        mSlowPlayTextView.setText(String.format("%.2fx", mSlowSpeedRatio));
    }

    private void loadViews() {
        progress = findViewById(R.id.seekBar);
        progress.init(R.drawable.seekbar_selectedprogress,
                R.drawable.seekbar_selectedprogress_back, R.drawable.seekbar_small_thumb);
        current = findViewById(R.id.cur_position);
        total = findViewById(R.id.all_position);
        play = findViewById(R.id.play_pause_button);
        mSoundButton = findViewById(R.id.sound_button);
        //connect this button with volume control
        mSoundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (muted) {
                    // Unmuting sets the music stream to one third of its maximum, using integer
                    // division: a maximum of 15 gives volume 5.
                    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    audioManager.setStreamVolume(
                            AudioManager.STREAM_MUSIC,
                            audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 3,
                            0);
                    mSoundButton.setImageDrawable(ContextCompat.getDrawable(activity, android.R.drawable.ic_lock_silent_mode_off));
                    muted = false;
                } else {
                    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    audioManager.setStreamVolume(
                            AudioManager.STREAM_MUSIC,
                            0,
                            0);
                    mSoundButton.setImageDrawable(ContextCompat.getDrawable(activity, android.R.drawable.ic_lock_silent_mode));
                    muted = true;
                }
            }
        });
        // Sets the initial icon from the current volume. When the volume is zero, muted becomes
        // true and the button keeps the icon from its layout.
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) > 0) {
            mSoundButton.setImageDrawable(ContextCompat.getDrawable(activity, android.R.drawable.ic_lock_silent_mode_off));
        } else {
            muted = true;
        }

        controller = findViewById(R.id.controller);

        mSlowPlayTextView = findViewById(R.id.speed_text);
        mSlowPlayTextView.setBackgroundResource(R.drawable.speed_off);
        mSlowPlayTextView.setTextColor(Color.WHITE);

        mSlowDownImageButton = findViewById(R.id.speed_down_button);
        mSlowDownImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setControllerVisibility(View.VISIBLE);
                // Each press lowers the rate by 0.15. From 1.0 the presses give 0.85, 0.70, 0.55,
                // 0.40, then 0.25, and anything lower is clamped to 0.25.
                mSlowSpeedRatio -= 0.15;
                if (mSlowSpeedRatio < 0.25) {
                    mSlowSpeedRatio = 0.25;
                }
                setVideoPlayerSpeed();
                setSlowSpeedRatioText();
            }
        });

        mSlowUpImageButton = findViewById(R.id.speed_up_button);
        mSlowUpImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setControllerVisibility(View.VISIBLE);
                // Each press raises the rate by 0.15, and the rate is capped at 4.0. From 1.0,
                // twenty presses reach 4.0.
                mSlowSpeedRatio += 0.15;
                if (mSlowSpeedRatio > 4) {
                    mSlowSpeedRatio = 4.0;
                }
                setVideoPlayerSpeed();
                setSlowSpeedRatioText();
            }
        });

        mSurface = findViewById(R.id.surface);
        holder = mSurface.getHolder();
        mSurface.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // A touch only shows the controller when it is hidden. Touching it while visible
                // does not restart the hide countdown. Returning true consumes the event.
                if (controller.getVisibility() == View.GONE) {
                    setControllerVisibility(View.VISIBLE);
                }
                return true;
            }
        });

        mHideControllerHandler = new Handler();
        // Posted through mHideControllerHandler because the hide Timer fires on a background
        // thread, and views must be changed on the main thread.
        mHideControllerRunnable = new Runnable() {
            @Override
            public void run() {
                setControllerVisibility(View.GONE);
            }
        };
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-fits the surface to the new window shape using the stored video size. setSize returns
        // early while that size is still 0.
        setSize(mVideoWidth, mVideoHeight);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Records the playback position when the activity stops. onRestart rebuilds the player
        // and seeks back to it.
        seek_pos = mMediaPlayer.getTime();
        seek_required = true;
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // re-create player all over again
        createPlayer(mFilePath, false);
        // seek() also sets pause_required, so the rebuilt player jumps to the saved position and
        // pauses once it becomes pausable.
        if (seek_required) {
            seek();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.getApplicationContext().getContentResolver().unregisterContentObserver(mSettingsContentObserver);
        // Stops the update loop and any pause attempts still pending before the player is
        // released.
        progressBar_handler.removeCallbacksAndMessages(null);
        releasePlayer();
    }

    private void setSize(int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;
        // Returns when the size is unknown (0×0 after release, or 1×1) or when the holder is null,
        // which it is between releasePlayer and the next createPlayer.
        if (mVideoWidth * mVideoHeight <= 1 || holder == null || mSurface == null)
            return;

        // get screen size
        int w = this.getWindow().getDecorView().getWidth();
        int h = this.getWindow().getDecorView().getHeight();

        // swap the values so they match the current orientation
        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // The decor view can still report the previous orientation's dimensions, so width and
        // height are swapped to match the current configuration.
        if (w > h && isPortrait || w < h && !isPortrait) {
            int i = w;
            w = h;
            h = i;
        }

        float videoAR = (float) mVideoWidth / mVideoHeight;
        float screenAR = (float) w / h;

        // Fits the video inside the screen while keeping its aspect ratio. For example, a 640×480
        // video (1.333) on a 1920×1080 screen (1.778) takes the else branch: w = 1080 × 1.333 =
        // 1440 and h = 1080, leaving bars at the sides.
        if (screenAR < videoAR)
            h = (int) (w / videoAR);
        else
            w = (int) (h * videoAR);

        // The surface buffer keeps the video's own resolution, and the layout params below scale
        // it to the fitted size.
        holder.setFixedSize(mVideoWidth, mVideoHeight);
        ViewGroup.LayoutParams lp = mSurface.getLayoutParams();
        lp.width = w;
        lp.height = h;
        mSurface.setLayoutParams(lp);
        mSurface.invalidate();
    }

    private void createPlayer(String media, boolean pause_at_beginning) {
        // Frees any previous instance first, because this method is entered again from onRestart
        // and from EndReached.
        releasePlayer();
        try {
            ArrayList<String> options = new ArrayList<String>();

            // An empty options list means LibVLC runs with its default settings.
            libvlc = new LibVLC(options);
            mMediaPlayer = new MediaPlayer(libvlc);
            mMediaPlayer.setEventListener(mPlayerListener);
            mMediaPlayer.setVideoTrackEnabled(true);

            final IVLCVout vout = mMediaPlayer.getVLCVout();
            // The video output is attached to the surface and registers this activity as its
            // callback before play(), so onNewLayout can report the frame size.
            vout.setVideoView(mSurface);
            holder = mSurface.getHolder();
            vout.addCallback(this);
            vout.attachViews();

            Media m = new Media(libvlc, media);
            mMediaPlayer.setMedia(m);
            m.release();

            // Set before play() so that the PausableChanged event from this start sees the
            // request.
            pause_required = pause_at_beginning;

            mMediaPlayer.play();
            setVideoPlayerSpeed();
        } catch (Exception e) {
            Log.e("vlc_error", e.toString());
            Toast.makeText(this, "An error occured. Please try again.", Toast.LENGTH_LONG).show();
            this.finish();
        }
    }

    private void releasePlayer() {
        // A null libvlc means nothing is held, so repeated calls do nothing.
        if (libvlc == null)
            return;
        mMediaPlayer.stop();
        final IVLCVout vout = mMediaPlayer.getVLCVout();
        vout.removeCallback(this);
        vout.detachViews();
        // Clearing the holder and the size makes setSize ignore calls until a new player reports
        // its layout.
        holder = null;
        mMediaPlayer.release();
        libvlc.release();
        libvlc = null;

        mVideoWidth = 0;
        mVideoHeight = 0;
    }

    @Override
    public void onNewLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        // A zero-sized layout is ignored, so the surface keeps its last size.
        if (width * height == 0)
            return;

        // store video size
        mVideoWidth = width;
        mVideoHeight = height;
        setSize(mVideoWidth, mVideoHeight);
    }

    @Override
    public void onSurfacesCreated(IVLCVout vout) {

    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vout) {
    }

    @Override
    public void onHardwareAccelerationError(IVLCVout ivlcVout) {
    }

    /**
     * Static, and holding only a WeakReference to the activity, so the player's listener does not
     * keep the activity strongly reachable.
     */
    private static class MyPlayerListener implements MediaPlayer.EventListener {
        private WeakReference<VLCVideoActivity> mOwner;

        public MyPlayerListener(VLCVideoActivity owner) {
            mOwner = new WeakReference<VLCVideoActivity>(owner);
        }

        @Override
        public void onEvent(MediaPlayer.Event event) {
            VLCVideoActivity player = mOwner.get();

            switch (event.type) {
                // Rebuilds the player with pause_at_beginning true, so the video restarts from its
                // start and halts there once it becomes pausable.
                case MediaPlayer.Event.EndReached:
                    player.resetToBeginning();
                    break;
                case MediaPlayer.Event.PausableChanged:
                    // Pauses only when the media has just become pausable and a pause was
                    // requested by createPlayer or seek().
                    if (event.getPausable()) {
                        if (player.pause_required) {
                            player.pause();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Besides moving the playback time, this asks the next pausable PausableChanged event to pause
     * playback. It clears seek_required so onRestart does not seek twice.
     */
    private void seek() {
        mMediaPlayer.setTime(seek_pos);
        seek_required = false;
        pause_required = true;
    }

    private void pause() {
        // Posts nine pause attempts at 100, 200, … 900 ms rather than one. Each attempt sets the
        // play icon and calls pause() once, so a play that is still starting up is stopped by a
        // later attempt.
        for (int i = 1; i < 10; i++) {
            progressBar_handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    playing = false;
                    play.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.play_btn));
                    mMediaPlayer.pause();
                    pause_required = false;
                }
            }, i * 100);
        }
    }

    private void resetToBeginning() {
        // The new player starts paused at the beginning; the playback rate is kept.
        createPlayer(mFilePath, true);
    }

    private void setupController() {
        // A maximum of 1000 makes the bar's progress a per-mille of the media length.
        progress.setMax(1000);
        progress.setEnabled(true);
        progress.setProgress(0);
        progressBar_handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                switch (msg.what) {
                    case 1:
                        // getPosition is a 0–1 fraction and the times are in ms. For example, with
                        // a length of 90,500 and a position of 0.5, the bar shows 500 and the
                        // label "00:45.250".
                        float pos = mMediaPlayer.getPosition();
                        long t = mMediaPlayer.getLength();
                        long c = mMediaPlayer.getTime();
                        long second;
                        long minute;
                        long mil;
                        long mill;
                        String result;

                        if (!tracking) {
                            progress.setProgress((int) (pos * 1000));
                            //current
                            mill = (long) (t * pos);
                            second = mill / 1000 % 60;
                            // Minutes are taken modulo 60 with no hour field, so 3,725,000 ms is
                            // shown as "02:05.000".
                            minute = mill / 60000 % 60;
                            mil = mill % 1000;
                            result = String.format("%02d:%02d.%03d", minute, second, mil);
                            current.setText(result);
                        } else {
                            // While the thumb is being dragged, the label follows the thumb. For
                            // example, 250 of 1000 on a 90,000 ms video gives 22,500 ms, shown as
                            // "00:22.500".
                            mill = (long) ((double) progress.getProgress() / progress.getMax() * t);
                            second = mill / 1000 % 60;
                            minute = mill / 60000 % 60;
                            mil = mill % 1000;
                            result = String.format("%02d:%02d.%03d", minute, second, mil);
                            current.setText(result);
                        }
                        //total
                        mill = t;
                        second = mill / 1000 % 60;
                        minute = mill / 60000 % 60;
                        mil = mill % 1000;
                        result = String.format("%02d:%02d.%03d", minute, second, mil);
                        total.setText(result);

                        // Brings the flag and icon back in step when the player is found playing
                        // while playing is false.
                        if(!playing && mMediaPlayer.isPlaying()) {
                            playing = true;
                            play.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.stop_btn));
                        }
                        // Each tick schedules the next one 200 ms later, so the loop runs until
                        // message 2 or onDestroy removes the pending ticks.
                        progressBar_handler.sendEmptyMessageDelayed(1, 200);
                        break;
                    case 2:
                        // Message 2 cancels the pending tick, which ends the update loop.
                        progressBar_handler.removeMessages(1);
                        break;
                }
            }
        };
        progressBar_handler.sendEmptyMessageDelayed(1, 200);

        progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user moves on a seekable media seek, and every move made while dragging
                // seeks again.
                if (fromUser && mMediaPlayer.isSeekable()) {
                    // For example, a progress of 300 of 1000 on a 60,000 ms video gives a seek_pos
                    // of 18,000 ms.
                    seek_pos = (long) ((double) progress / seekBar.getMax() * mMediaPlayer.getLength());
                    seek();
                    setControllerVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Shows the play icon while dragging; the playing flag and the player are left
                // unchanged here.
                tracking = true;
                play.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.play_btn));
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // When the finger lifts, the flag and icon are set to the playing state without
                // calling play() here.
                playing = true;
                play.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.stop_btn));
                tracking = false;
            }
        });

        play.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.stop_btn));
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setControllerVisibility(View.VISIBLE);

                // Pausing goes through the nine delayed attempts in pause(), and the icon and flag
                // change when those run. Resuming changes them at once.
                if (playing) {
                    pause();
                } else {
                    playing = true;
                    mMediaPlayer.play();
                    play.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.stop_btn));
                }
            }
        });
    }

    private void setControllerVisibility(int visibility) {
        // Animates only on an actual change. On hide, the move-out animation starts before the
        // view is set GONE.
        if (controller.getVisibility() != visibility) {
            if (visibility == View.VISIBLE) {
                controller.setVisibility(visibility);
                controller.bringToFront();
                controller.startAnimation(mMoveInMediaControllerAnimation);
            } else {
                controller.startAnimation(mMoveOutMediaControllerAnimation);
                controller.setVisibility(visibility);
            }
        }
        // Every call cancels the pending hide, so each interaction that calls this with VISIBLE
        // restarts the 5 s countdown. Hiding leaves no timer running.
        stopControllerHideTimer();
        if (visibility == View.VISIBLE) {
            // A daemon Timer thread, so it does not keep the process alive. Its task only posts
            // the hide runnable to the main-thread handler.
            mControllerHideTimer = new Timer(true);
            mControllerHideTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mHideControllerHandler.post(mHideControllerRunnable);
                }
            }, 5000);
        }
    }

    private void stopControllerHideTimer() {
        if (mControllerHideTimer != null) {
            mControllerHideTimer.cancel();
            mControllerHideTimer = null;
        }
    }

    private void loadAnimation() {
        mMoveInMediaControllerAnimation = AnimationUtils
                .loadAnimation(this, R.anim.move_in_media_controller_anim);
        mMoveOutMediaControllerAnimation = AnimationUtils
                .loadAnimation(this, R.anim.move_out_media_controller_anim);
    }

    boolean doubleBackToExitPressedOnce = false;

    @Override
    public void onBackPressed() {
        // Exits only if back is pressed again within 2000 ms of the first press. The delayed
        // runnable clears the flag after that window.
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
        } else {
            doubleBackToExitPressedOnce = true;
            Toast.makeText(this, getResources().getString(R.string.press_back_twice), Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }

    /**
     * An inner class, so it can update the activity's mute icon and flag. previousVolume is
     * recorded at construction, while onChange reads the current volume.
     */
    public class SettingsContentObserver extends ContentObserver {
        int previousVolume;
        Context context;

        public SettingsContentObserver(Context c, Handler handler) {
            super(handler);
            context = c;
            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            previousVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // Any music volume above zero counts as not muted, whichever setting triggered the
            // change.
            if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) > 0) {
                setNotMuted();
            } else {
                setMuted();
            }
        }
    }

    private void setMuted() {
        // The observer is registered in onCreate before loadViews runs, so the button can still be
        // null when a change arrives.
        if (mSoundButton != null && activity != null)
            mSoundButton.setImageDrawable(ContextCompat.getDrawable(activity, android.R.drawable.ic_lock_silent_mode));
        muted = true;
    }

    private void setNotMuted() {
        if (mSoundButton != null && activity != null)
            mSoundButton.setImageDrawable(ContextCompat.getDrawable(activity, android.R.drawable.ic_lock_silent_mode_off));
        muted = false;
    }

    private void checkIfWeHavePermission() {
        // Requests the permission only when it is not already granted. The answer arrives in
        // onRequestPermissionsResult.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    finish();
                    startActivity(intent);
                } else {
                    finish();
                }
            }
        }
    }
}
