/*
 * A grid adapter that shows one cell per video. Each entry is a String array read by fixed index
 * constants, and getView reuses or inflates a cell, fills in its duration text and file name, and
 * hands the path to ImageLoader to put a thumbnail in the cell.
 */
package com.zennevia.slowmotionvideo20.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennevia.slowmotionvideo20.R;
import com.zennevia.slowmotionvideo20.thumbnails.ImageLoader;

import java.util.ArrayList;

public class CustomGridAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * The constructor replaces this list with the caller's own list, so changes the caller makes
	 * later show up in getCount and getItem.
	 */
	private ArrayList<String[]> mVideos = new ArrayList<String[]>();
	private int mRowHeight;
	/**
	 * Indexes into each video's String array; index 1 and index 3 are not read here.
	 */
	final int VIDEO_PATH = 0;
	final int VIDEO_DATE = 1;
	final int VIDEO_DURATION = 2;
	final int VIDEO_DESCRIPTION = 3;
	private ImageLoader imageLoader;

	// Constructor
	public CustomGridAdapter(Context c, int rowHeight, ArrayList<String[]> vids) {
		mContext = c;
		mRowHeight = rowHeight;
		mVideos = vids;
		imageLoader = new ImageLoader(c);
	}

	public int getCount() {
		return mVideos.size();
	}

	public String[] getItem(int position) {
		return mVideos.get(position);
	}

	public long getItemId(int position) {
		// Every row reports id 0, so item ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, final View convertView, ViewGroup parent) {
		LayoutInflater mInflater = LayoutInflater.from(mContext);
		View v = convertView;
		ViewHolder holder;

		// A null convertView means no cell is being recycled, so one is inflated and its
		// ViewHolder is stored as the tag; a recycled cell gets its holder back from that tag
		// instead.
		if (v == null) {
			v = mInflater.inflate(R.layout.item_list, parent, false);
			holder = new ViewHolder(v);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		holder.image.setMinimumHeight(mRowHeight);
		String[] video_info = getItem(position);
		// The duration must be a whole number of milliseconds, or parsing throws. For example,
		// 125000 gives 2 minutes and 5 seconds, shown as "02:05", and 3725000 also shows "02:05"
		// because the minutes wrap at 60.
		long millis = Long.valueOf(video_info[VIDEO_DURATION]);
		long seconds = (millis / 1000) % 60;
		long minutes = (millis / (1000 * 60)) % 60;
		String timeFormat = String.format("%02d:%02d", minutes, seconds);
		holder.duration.setText(timeFormat);
		// The name is the text after the last '/', and a path with no '/' is shown in full.
		holder.title.setText(video_info[VIDEO_PATH].substring(video_info[VIDEO_PATH].lastIndexOf('/') + 1));
		holder.title.setSelected(true);
		holder.image.setTag(video_info[VIDEO_PATH]);
		imageLoader.DisplayImage(video_info[VIDEO_PATH], holder.image, mRowHeight);

		return v;
	}

	static class ViewHolder {
		ImageView image;
		TextView title;
		TextView duration;

		public ViewHolder(View v) {
			image = v.findViewById(R.id.image);
			title = v.findViewById(R.id.title);
			duration = v.findViewById(R.id.duration);
		}

	}
}
