// Stand-in for an outside image-loading library's ImageWorker (no served package): runs the subclass's
// processBitmap off the UI thread (AsyncTask, one task at a time) and sets the result on the ImageView, fading it in
// unless told not to.
package com.images.loader.cache.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.util.Map;
import java.util.WeakHashMap;

public abstract class ImageWorker {
	private static final int FADE_IN_TIME = 200;

	private final Context context;
	private boolean fadeIn = true;
	/** When true, queued loads are dropped and finished ones not shown. */
	protected volatile boolean exitTasksEarly;
	/** The latest load asked for each view; only it may set the view's image. UI thread only. */
	private final Map<ImageView, Object> requests = new WeakHashMap<ImageView, Object>();

	public ImageWorker(Context context, int imageSize) {
		this.context = context;
	}

	public void setImageFadeIn(boolean fadeIn) {
		this.fadeIn = fadeIn;
	}

	/**
	 * Loads the image for data (handed to processBitmap unchanged) into the view, at once from the cache if it is
	 * there, else in the background; a null result leaves the view as it is. Call on the UI thread.
	 */
	public void loadImage(final Object data, final ImageView imageView) {
		final String key = String.valueOf(data);
		Bitmap cached = getBitmapFromCache(key);
		if (cached != null) {
			requests.remove(imageView);
			imageView.setImageBitmap(cached);
			return;
		}
		AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				if (exitTasksEarly) {
					return null;
				}
				Bitmap bitmap = processBitmap(data);
				if (bitmap != null) {
					addBitmapToCache(key, bitmap);
				}
				return bitmap;
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (requests.get(imageView) != this) {
					return;
				}
				requests.remove(imageView);
				if (bitmap != null && !exitTasksEarly) {
					setImageBitmap(imageView, bitmap);
				}
			}
		};
		requests.put(imageView, task);
		task.execute();
	}

	/** The bitmap for data, or null; called off the UI thread. */
	protected abstract Bitmap processBitmap(Object data);

	/** A cached bitmap for the key, or null; this worker has no cache. */
	protected Bitmap getBitmapFromCache(String key) {
		return null;
	}

	/** Keeps a loaded bitmap; this worker has no cache. */
	protected void addBitmapToCache(String key, Bitmap bitmap) {
	}

	private void setImageBitmap(ImageView imageView, Bitmap bitmap) {
		Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
		if (fadeIn) {
			TransitionDrawable transition = new TransitionDrawable(new Drawable[] { new ColorDrawable(Color.TRANSPARENT), drawable });
			imageView.setImageDrawable(transition);
			transition.startTransition(FADE_IN_TIME);
		} else {
			imageView.setImageDrawable(drawable);
		}
	}
}
