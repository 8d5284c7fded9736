/*
 * Stand-in for the device's media store, which Robolectric lacks: runs and tests register it
 * under MediaStore.AUTHORITY. It lists the .mp4 files of the folder that the system property
 * media.folder names, with id, path, date, duration (from the MP4 header) and description; a
 * URI that ends in an id gives that one row.
 */
package stubs.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore.Video.Media;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class FolderMediaProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection
                : new String[]{Media._ID, Media.DATA, Media.DATE_ADDED, Media.DURATION, Media.DESCRIPTION});
        String folder = System.getProperty("media.folder");
        File[] files = folder == null ? null : new File(folder).listFiles((dir, name) -> name.endsWith(".mp4"));
        if (files == null) return cursor;
        Arrays.sort(files);
        String last = uri.getLastPathSegment();
        long only = last != null && last.matches("\\d+") ? Long.parseLong(last) : -1;
        for (int i = 0; i < files.length; i++) {
            if (only != -1 && only != i + 1) continue;
            long duration;
            try {
                duration = new Mp4Header(files[i].getPath()).durationMs;
            } catch (IOException e) {
                continue;
            }
            cursor.newRow().add(Media._ID, i + 1).add(Media.DATA, files[i].getPath())
                    .add(Media.DATE_ADDED, files[i].lastModified() / 1000).add(Media.DURATION, duration)
                    .add(Media.DESCRIPTION, files[i].getName());
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "video/mp4";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }
}
