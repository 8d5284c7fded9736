/*
 * Exercises the video app under Robolectric against two bundled clips. The tests cover the
 * launcher grid, opening by path, file or content URI, player controls, speed steps, the sound
 * button, end of video and lifecycle, controller auto-hide, double back to exit, the storage
 * permission flow, an unreadable file and analytics logging. Before each test, setUp points
 * media.folder at the clips' folder, registers FolderMediaProvider as the media store and grants
 * the read permission, so every test sees the same two-item store. The static helpers build and
 * idle the player, read shown times as milliseconds and measure how fast the shown time advances
 * against the looper's clock, which is how playback rate is checked.
 */
package com.zennevia.slowmotionvideo20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zennevia.slowmotionvideo20.video_player.PlaySeekBar;
import com.zennevia.slowmotionvideo20.video_player.VLCVideoActivity;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.videolan.libvlc.MediaPlayer;

import stubs.media.FolderMediaProvider;

@RunWith(RobolectricTestRunner.class)
public class VideoAppTest {
    /**
     * Absolute paths, because the videoPath extras are compared with these exact strings; the
     * trailing notes give each clip's size and length, which the duration and letterbox asserts
     * rely on.
     */
    static final String WIDE = new File("src/test/resources/videos/clip_wide.mp4").getAbsolutePath(); // 160x120, 2 s
    static final String TALL = new File("src/test/resources/videos/clip_tall.mp4").getAbsolutePath(); // 96x128, 3 s

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The folder of WIDE holds both clips, so the store lists exactly the two videos the grid
        // test counts.
        System.setProperty("media.folder", new File(WIDE).getParent());
        Robolectric.setupContentProvider(FolderMediaProvider.class, MediaStore.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Opens the player the way the launcher does, with the path in the videoPath extra rather than
     * in the Intent data.
     */
    static Intent pathIntent(String path) {
        return new Intent(RuntimeEnvironment.getApplication(), VLCVideoActivity.class).putExtra("videoPath", path);
    }

    /**
     * setup runs create, start and resume and makes the activity visible; the idle then runs the
     * work posted during them, so callers get a player that has opened its video.
     */
    static ActivityController<VLCVideoActivity> start(Intent intent) {
        ActivityController<VLCVideoActivity> controller = Robolectric.buildActivity(VLCVideoActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Moves the paused main looper's clock forward, which SystemClock.uptimeMillis follows, and
     * runs each task that falls due.
     */
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Milliseconds of a time shown as mm:ss.mmm. */
    static long ms(View root, int id) {
        // For 01:02.345 the sum is 1*60000 + 2*1000 + 345 = 62345; text in any other format fails
        // the assert, with the shown text as the message.
        String shown = text(root, id);
        assertTrue(shown, shown.matches("\\d\\d:\\d\\d\\.\\d\\d\\d"));
        return Long.parseLong(shown.substring(0, 2)) * 60000 + Long.parseLong(shown.substring(3, 5)) * 1000
                + Long.parseLong(shown.substring(6));
    }

    /** The shown time's pace against the looper's clock, measured between two updates of it. */
    static double shownRate(View root) {
        // Both samples are taken right as the label changes, so each sits on an update edge and
        // the update interval cancels out; for example, 850 ms shown over 1000 ms of clock gives
        // 0.85.
        long[] first = nextUpdate(root);
        idleFor(800);
        long[] second = nextUpdate(root);
        return (double) (second[1] - first[1]) / (second[0] - first[0]);
    }

    static long[] nextUpdate(View root) {
        String before = text(root, R.id.cur_position);
        // Steps the clock 1 ms at a time until the label changes, for at most 1000 steps, then
        // returns {clock ms, shown ms}; if the label never changes, the sample is taken at that
        // limit.
        for (int i = 0; i < 1000 && text(root, R.id.cur_position).equals(before); i++) idleFor(1);
        return new long[]{SystemClock.uptimeMillis(), ms(root, R.id.cur_position)};
    }

    static int iconOf(View root, int id) {
        // Compares icons by the drawable resource they were created from, not by pixels.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void gridListsVideosWithThumbnailsAndTapOpensPlayer() throws Exception {
        // Gives Robolectric's metadata retriever a frame at time 0 for TALL, so a thumbnail can be
        // made for that clip.
        ShadowMediaMetadataRetriever.addFrame(TALL, 0, Bitmap.createBitmap(96, 128, Bitmap.Config.ARGB_8888));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView grid = main.findViewById(R.id.grid);
        // Measuring and laying out the grid by hand makes the adapter create the child views that
        // getChildAt reads.
        grid.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 320, 470);
        assertEquals(2, grid.getAdapter().getCount());
        View first = grid.getChildAt(0);
        // TALL comes first, in the store's order, and the grid shows durations as mm:ss without
        // milliseconds.
        assertEquals("clip_tall.mp4", text(first, R.id.title));
        assertEquals("00:03", text(first, R.id.duration));
        assertEquals("00:02", text(grid.getChildAt(1), R.id.duration));

        ImageView thumbnail = first.findViewById(R.id.image);
        // The thumbnail arrives asynchronously, so the loop sleeps on the wall clock and drains
        // the looper until a drawable appears or 5 s pass.
        for (long end = System.currentTimeMillis() + 5000; thumbnail.getDrawable() == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(160, thumbnail.getDrawable().getIntrinsicWidth()); // a frame scaled to the row height

        grid.performItemClick(first, 0, 0);
        // Robolectric records the Intent the click started without running it, so its target and
        // extra can be checked.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(VLCVideoActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(TALL, started.getStringExtra("videoPath"));
    }

    @Test
    public void playsVideoHandedOverByFileOrContentUri() {
        // Opens from outside the app through a file URI; all_position shows the full 2 s length of
        // WIDE.
        Intent byFile = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(WIDE)), "video/mp4");
        VLCVideoActivity player = start(byFile).get();
        idleFor(1000);
        assertEquals("00:02.000", text(player.getWindow().getDecorView(), R.id.all_position));
        assertFalse(player.isFinishing());

        // The media store lists clip_tall (id 1) then clip_wide (id 2).
        Intent byContent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse("content://media/external/video/media/1"), "video/mp4");
        player = start(byContent).get();
        idleFor(1000);
        assertEquals("00:03.000", text(player.getWindow().getDecorView(), R.id.all_position));
        // The content-URI open is logged with the outside-gallery source, checked in the text
        // logged under the analytics tag.
        assertTrue(ShadowLog.getLogsForTag("GoogleAnalytics").toString().contains("action=Source: Outside Gallery"));
    }

    @Test
    public void controllerPlaysPausesShowsTimesAndSeeks() {
        VLCVideoActivity player = start(pathIntent(WIDE)).get();
        View root = player.getWindow().getDecorView();
        // While playing, the button shows stop_btn, since playback starts without a click; the
        // shown time runs at 1x within 2%.
        assertEquals(R.drawable.stop_btn, iconOf(root, R.id.play_pause_button));
        assertEquals(1.0, shownRate(root), 0.02);
        assertEquals("00:02.000", text(root, R.id.all_position));

        root.findViewById(R.id.play_pause_button).performClick();
        idleFor(1000);
        assertEquals(R.drawable.play_btn, iconOf(root, R.id.play_pause_button));
        // After the pause click the icon switches to play_btn, and the shown time stays frozen
        // over another 400 ms of clock.
        String pausedAt = text(root, R.id.cur_position);
        idleFor(400);
        assertEquals(pausedAt, text(root, R.id.cur_position));

        // Dragging to 250 of 1000 seeks to a quarter of the 2 s video and stays paused there.
        SeekBar bar = root.findViewById(R.id.seekBar);
        // Replays a drag by calling the player's listener directly, in the order a touch gives:
        // start, change with fromUser true, stop.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        bar.setProgress(250);
        drag.onProgressChanged(bar, 250, true);
        drag.onStopTrackingTouch(bar);
        idleFor(1000);
        assertEquals(R.drawable.play_btn, iconOf(root, R.id.play_pause_button));
        assertEquals("00:00.500", text(root, R.id.cur_position));
        assertEquals(250, bar.getProgress());

        root.findViewById(R.id.play_pause_button).performClick();
        assertEquals(R.drawable.stop_btn, iconOf(root, R.id.play_pause_button));
        // After resuming, the next update passes 500 ms, so playback continues from the seek
        // point.
        assertTrue(nextUpdate(root)[1] > 500);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void seekBarIsDrawnFromItsBitmaps() {
        // At progress 500 of 1000 the thumb sits at the centre (x = 112) of a 224 px bar; NATIVE
        // graphics mode makes draw write real pixels, so the colours can be read.
        VLCVideoActivity player = start(pathIntent(WIDE)).get();
        PlaySeekBar bar = player.findViewById(R.id.seekBar);
        bar.setProgress(500);
        bar.measure(View.MeasureSpec.makeMeasureSpec(224, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(32, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 224, 32);
        Bitmap drawn = Bitmap.createBitmap(224, 32, Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(drawn));
        assertEquals(Color.rgb(255, 140, 0), drawn.getPixel(40, 16));   // progress, left of the thumb
        assertEquals(Color.rgb(110, 110, 110), drawn.getPixel(190, 16)); // track, right of the thumb
        assertEquals(Color.WHITE, drawn.getPixel(112, 16));             // thumb at the middle
    }

    @Test
    public void speedStepsAreShownAppliedAndClamped() {
        VLCVideoActivity player = start(pathIntent(TALL)).get();
        View root = player.getWindow().getDecorView();
        // One step down from 1.00x gives 0.85x, and the shown time's pace follows within 2%.
        root.findViewById(R.id.speed_down_button).performClick();
        assertEquals("0.85x", text(root, R.id.speed_text));
        assertEquals(0.85, shownRate(root), 0.02);

        // Seven steps down in all end at 0.25x, and thirty steps up end at 4.00x, the top the
        // speed is held to.
        for (int i = 0; i < 6; i++) root.findViewById(R.id.speed_down_button).performClick();
        assertEquals("0.25x", text(root, R.id.speed_text));
        for (int i = 0; i < 30; i++) root.findViewById(R.id.speed_up_button).performClick();
        assertEquals("4.00x", text(root, R.id.speed_text));
    }

    @Test
    public void soundButtonMutesAndIconFollowsVolume() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // A non-zero volume makes the sound icon start as unmuted.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        VLCVideoActivity player = start(pathIntent(WIDE)).get();
        View root = player.getWindow().getDecorView();
        assertEquals(android.R.drawable.ic_lock_silent_mode_off, iconOf(root, R.id.sound_button));

        root.findViewById(R.id.sound_button).performClick();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(android.R.drawable.ic_lock_silent_mode, iconOf(root, R.id.sound_button));
        root.findViewById(R.id.sound_button).performClick();
        // Unmuting sets a third of the stream maximum by integer division rather than the earlier
        // 5; for example, a maximum of 15 gives 5.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(android.R.drawable.ic_lock_silent_mode_off, iconOf(root, R.id.sound_button));

        // Hardware keys change the volume outside the app; the settings observer follows.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        // notifyChange on the volume_music settings URI, plus the idle, delivers the observer
        // callback that switches the icon to muted.
        app.getContentResolver().notifyChange(Settings.System.getUriFor("volume_music"), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(android.R.drawable.ic_lock_silent_mode, iconOf(root, R.id.sound_button));
    }

    @Test
    public void endGoesBackToStartPausedAndSurfaceIsLetterboxed() {
        ActivityController<VLCVideoActivity> controller = start(pathIntent(WIDE));
        View root = controller.get().getWindow().getDecorView();
        View surface = root.findViewById(R.id.surface);
        // Portrait: the surface spans the screen width, and its height keeps WIDE's 160x120 ratio;
        // for example, 320 wide gives 240 high.
        int screenWidth = root.getWidth();
        assertEquals(screenWidth, surface.getLayoutParams().width);
        assertEquals(screenWidth * 120 / 160, surface.getLayoutParams().height);

        // Landscape: the height is full and the width follows the video's 4:3.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertEquals(screenWidth, surface.getLayoutParams().height);
        // The delta of 1 lets the player's rounding differ from this integer division; for
        // example, 320 gives 426.
        assertEquals(screenWidth * 160 / 120, surface.getLayoutParams().width, 1);

        // 2.5 s of clock runs past the 2 s clip's end; the player then shows play_btn and a
        // position near 00:00, and stays there.
        idleFor(2500);
        assertEquals(R.drawable.play_btn, iconOf(root, R.id.play_pause_button));
        String restart = text(root, R.id.cur_position);
        assertTrue(restart, restart.startsWith("00:00."));
        idleFor(1000);
        assertEquals(restart, text(root, R.id.cur_position));

        // The rebuilt player still letterboxes.
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        assertEquals(screenWidth, surface.getLayoutParams().width);
        assertEquals(screenWidth * 120 / 160, surface.getLayoutParams().height);
    }

    @Test
    public void returningResumesWhereItStoppedAndDestroyReleasesThePlayer() {
        ActivityController<VLCVideoActivity> controller = start(pathIntent(TALL));
        View root = controller.get().getWindow().getDecorView();
        idleFor(1000);
        // Leaves and returns after 1 s of play; the player comes back paused, with the position
        // between 1000 and 1400 ms.
        controller.pause().stop().restart().resume();
        idleFor(1000);
        assertEquals(R.drawable.play_btn, iconOf(root, R.id.play_pause_button));
        long resumedAt = ms(root, R.id.cur_position);
        assertTrue(String.valueOf(resumedAt), resumedAt >= 1000 && resumedAt < 1400);

        // The libvlc player is read from the private mMediaPlayer field before destroy, so its
        // release can be checked afterwards: getTime on it throws IllegalStateException.
        MediaPlayer player = ReflectionHelpers.getField(controller.get(), "mMediaPlayer");
        root.findViewById(R.id.play_pause_button).performClick();
        root.findViewById(R.id.play_pause_button).performClick(); // pause attempts are pending
        controller.pause().stop().destroy();
        assertThrows(IllegalStateException.class, player::getTime);
        ((TextView) root.findViewById(R.id.cur_position)).setText("");
        idleFor(1000);
        assertEquals("", text(root, R.id.cur_position)); // no more updates
    }

    @Test
    public void controllerHidesAfterFiveSecondsAndTouchShowsIt() throws Exception {
        VLCVideoActivity player = start(pathIntent(TALL)).get();
        View controller = player.findViewById(R.id.controller);
        assertEquals(View.VISIBLE, controller.getVisibility());
        Thread.sleep(5500); // the hide timer runs on the wall clock
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, controller.getVisibility());

        long now = SystemClock.uptimeMillis();
        // A touch on the surface shows the controller again at once, without any idle.
        player.findViewById(R.id.surface).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(View.VISIBLE, controller.getVisibility());
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() {
        VLCVideoActivity player = start(pathIntent(WIDE)).get();
        // The first back press only toasts; after 2.1 s that window has lapsed, so the next press
        // again only toasts, and one right after it finishes.
        player.onBackPressed();
        assertEquals(app.getString(R.string.press_back_twice), ShadowToast.getTextOfLatestToast());
        assertFalse(player.isFinishing());
        idleFor(2100);
        player.onBackPressed();
        assertFalse(player.isFinishing());
        player.onBackPressed();
        assertTrue(player.isFinishing());
    }

    @Test
    public void storagePermissionIsAskedAndGrantRestartsRefusalCloses() {
        // With the permission denied, the player asks for it when it starts.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent intent = pathIntent(WIDE);
        VLCVideoActivity player = start(intent).get();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(player).getLastRequestedPermission().requestedPermissions[0]);
        String[] asked = {Manifest.permission.READ_EXTERNAL_STORAGE};
        // A grant finishes this player and starts a new one with the same videoPath; a denial only
        // finishes.
        player.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(player.isFinishing());
        assertEquals(WIDE, shadowOf(player).getNextStartedActivity().getStringExtra("videoPath"));

        player = start(intent).get();
        player.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(player.isFinishing());
        // Drains the recorded Intents: the permission request has no component, so an Intent with
        // one would be a restarted player.
        for (Intent next; (next = shadowOf(player).getNextStartedActivity()) != null; ) {
            assertNull(next.getComponent()); // only the permission request
        }
    }

    @Test
    public void unreadableVideoShowsErrorAndCloses() {
        // A path in the clips folder that does not exist: the player toasts the error text and
        // finishes.
        VLCVideoActivity player = start(pathIntent(new File(WIDE).getParent() + "/missing.mp4")).get();
        assertEquals("An error occured. Please try again.", ShadowToast.getTextOfLatestToast());
        assertTrue(player.isFinishing());
    }

    @Test
    public void analyticsEventsCarryTheSource() {
        start(pathIntent(WIDE));
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").toString().contains("logEvent Engagement Video Watch=Played"));
        String hits = ShadowLog.getLogsForTag("GoogleAnalytics").toString();
        assertTrue(hits, hits.contains("category=Video Play, action=Source: Within App"));

        // Uri.parse of a bare path gives a URI with no scheme; that open is logged with a
        // different source from the file and content URIs above.
        start(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(TALL), "video/mp4"));
        hits = ShadowLog.getLogsForTag("GoogleAnalytics").toString();
        assertTrue(hits, hits.contains("action=Source: Fast & Slow Motion Video"));
    }
}
