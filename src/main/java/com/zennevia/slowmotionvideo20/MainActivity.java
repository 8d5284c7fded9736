/*
 * Lists the device's videos once, in onCreate, newest first, as string rows, and shows them in a
 * two-column grid. Row height is half the screen width. A tap passes that row's file path to
 * VLCVideoActivity as the videoPath extra.
 */
package com.zennevia.slowmotionvideo20;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.zennevia.slowmotionvideo20.utils.CustomGridAdapter;
import com.zennevia.slowmotionvideo20.video_player.VLCVideoActivity;

import java.util.ArrayList;

/**
 * The launcher: a grid of the device's videos. A tap plays the video in VLCVideoActivity.
 */
public class MainActivity extends Activity {

    // The order of CustomGridAdapter's rows: path, date, duration in milliseconds, description.
    private static final String[] COLUMNS = {MediaStore.Video.Media.DATA, MediaStore.Video.Media.DATE_ADDED,
            MediaStore.Video.Media.DURATION, MediaStore.Video.Media.DESCRIPTION};

    private static final int GRID_COLUMNS = 2;

    private final ArrayList<String[]> mVideos = new ArrayList<String[]>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        loadVideos();

        GridView grid = findViewById(R.id.grid);
        grid.setNumColumns(GRID_COLUMNS);
        // Makes the cells square: a 1080 px wide screen gives 540 px rows.
        int rowHeight = getResources().getDisplayMetrics().widthPixels / GRID_COLUMNS;
        grid.setAdapter(new CustomGridAdapter(this, rowHeight, mVideos));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(MainActivity.this, VLCVideoActivity.class);
                // Index 0 is the DATA column, the file path, because COLUMNS lists it first.
                intent.putExtra("videoPath", mVideos.get(position)[0]);
                startActivity(intent);
            }
        });
    }

    private void loadVideos() {
        Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, COLUMNS,
                null, null, MediaStore.Video.Media.DATE_ADDED + " DESC");
        // A null cursor leaves mVideos empty, so the grid shows nothing instead of failing.
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                String[] row = new String[COLUMNS.length];
                for (int i = 0; i < row.length; i++) {
                    // Every column is read as a string, so DATE_ADDED and DURATION arrive as
                    // decimal text, and a null column stays null.
                    row[i] = cursor.getString(i);
                }
                mVideos.add(row);
            }
        } finally {
            // The finally block closes the cursor even when a read throws.
            cursor.close();
        }
    }
}
