package com.zennevia.slowmotionvideo20.thumbnails;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows a frame of a video as its thumbnail. Frames are taken off the UI thread and kept in a
 * memory cache.
 */
public class ImageLoader {
	private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};
	private final ExecutorService mExecutor = Executors.newFixedThreadPool(2);
	private final Handler mHandler;

	public ImageLoader(Context context) {
		mHandler = new Handler(context.getMainLooper());
	}

	/**
	 * Sets the frame of the video at path, scaled to size pixels wide. The view's tag must hold the
	 * path: a view that was rebound to another path meanwhile is left alone.
	 */
	public void DisplayImage(final String path, final ImageView imageView, final int size) {
		Bitmap cached = mCache.get(path);
		// A recycled view shows no frame of its previous video while this one loads.
		imageView.setImageBitmap(cached);
		if (cached != null) {
			return;
		}
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap frame = loadFrame(path, size);
				if (frame == null) {
					return;
				}
				mCache.put(path, frame);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (path.equals(imageView.getTag())) {
							imageView.setImageBitmap(frame);
						}
					}
				});
			}
		});
	}

	private static Bitmap loadFrame(String path, int size) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			Bitmap frame = retriever.getFrameAtTime(0);
			if (frame == null || frame.getWidth() == 0 || size <= 0) {
				return frame;
			}
			int height = Math.max(1, size * frame.getHeight() / frame.getWidth());
			return Bitmap.createScaledBitmap(frame, size, height, true);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (Exception ignored) {
			}
		}
	}
}
