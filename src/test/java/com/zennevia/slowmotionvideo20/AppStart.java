/*
 * Drives the app's launch flow in Robolectric and captures screens. FolderMediaProvider serves the
 * media store for the folder named by media.folder, the read permission is granted, and
 * MainActivity is built and idled so its grid fills. If the grid has any entry, the first one is
 * clicked, the Intent it starts is used to build a VLCVideoActivity, and each screen is drawn into
 * a bitmap and written as PNG by save, which SdkExample also calls.
 */
package com.zennevia.slowmotionvideo20;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;

import com.zennevia.slowmotionvideo20.video_player.VLCVideoActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubs.media.FolderMediaProvider;

/**
 * The app's start under Robolectric (README): the launcher lists the .mp4 files of the folder
 * -Dmedia.folder (the test videos by default), then the first one opens in the player. Each
 * screen is saved under target/screens/. Run: mvn test -Dtest=AppStart [-Dmedia.folder=DIR]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        // Re-sets the property so that a value given on the command line wins and the test videos
        // folder is the default.
        System.setProperty("media.folder", System.getProperty("media.folder", "src/test/resources/videos"));
        // Registers the provider under the media store authority, so media store queries made by
        // the launcher reach it.
        Robolectric.setupContentProvider(FolderMediaProvider.class, MediaStore.AUTHORITY);
        // Granted before any activity is built, so the listing runs without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Advances the looper's clock by 500 ms, running the posted and delayed tasks of the
        // listing before the first capture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        save(launcher.getWindow().getDecorView(), "1-launcher.png");
        GridView grid = launcher.findViewById(R.id.grid);
        System.out.println("Videos listed: " + grid.getAdapter().getCount());
        // An empty folder leaves nothing to open, so the test ends after the launcher shot and
        // still passes.
        if (grid.getAdapter().getCount() == 0) return;

        // The click makes the launcher start the player, but Robolectric only records that Intent;
        // the player is therefore built by hand from it.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent play = shadowOf(launcher).getNextStartedActivity();
        System.out.println("Playing " + play.getStringExtra("videoPath"));
        VLCVideoActivity player = Robolectric.buildActivity(VLCVideoActivity.class, play).setup().get();
        // One second of looper time lets the player open the video and lay out before the shot.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        save(player.getWindow().getDecorView(), "2-player.png");
    }

    /** Draws the screen and saves it as target/screens/NAME. */
    public static void save(View screen, String name) throws Exception {
        // The view must already be laid out, because a zero width or height makes createBitmap
        // throw.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        File file = new File("target/screens", name);
        // Creates target/screens on first use; the result is not checked, so a failure only shows
        // when the stream opens.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless and ignores the quality of 100; try-with-resources closes the file.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved: " + file);
    }
}
