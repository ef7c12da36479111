// Stand-in for an outside image-loading library's BitmapWorker (no served package): the same worker as the stand-in
// com.images.loader.cache.util.ImageWorker, with a memory cache (BitmapCache) and a fixed target size.
package com.bitmap.display.image.util;

import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Bitmap;

import com.images.loader.cache.util.BitmapDecoder;
import com.images.loader.cache.util.ImageWorker;

public abstract class BitmapWorker extends ImageWorker {
	protected int mImageWidth;
	protected int mImageHeight;
	private BitmapCache imageCache;

	public BitmapWorker(Context context, int imageSize) {
		super(context, imageSize);
		mImageWidth = imageSize;
		mImageHeight = imageSize;
	}

	/**
	 * Decodes the file scaled down by a power of two, as far as it stays at least reqWidth x reqHeight; null if it
	 * cannot be decoded. The cache is not needed for that.
	 */
	public static Bitmap decodeSampledBitmapFromFile(String filename, int reqWidth, int reqHeight, BitmapCache cache) {
		return BitmapDecoder.decodeSampledBitmapFromFilename(filename, reqWidth, reqHeight);
	}

	/** Adds a memory cache (none when cacheParams.memoryCacheEnabled is false); the cache is kept in memory only. */
	public void addImageCache(FragmentManager fragmentManager, BitmapCache.CacheParams cacheParams) {
		imageCache = cacheParams.memoryCacheEnabled ? new BitmapCache(cacheParams) : null;
	}

	protected BitmapCache getImageCache() {
		return imageCache;
	}

	/** While true, queued loads are dropped and finished ones not shown. */
	public void setExitTasksEarly(boolean exitTasksEarly) {
		this.exitTasksEarly = exitTasksEarly;
	}

	/** The cache is in memory only, so there is nothing to write out. */
	public void flushCache() {
	}

	/** Empties the cache. */
	public void closeCache() {
		if (imageCache != null) {
			imageCache.evictAll();
		}
	}

	@Override
	protected Bitmap getBitmapFromCache(String key) {
		return imageCache == null ? null : imageCache.get(key);
	}

	@Override
	protected void addBitmapToCache(String key, Bitmap bitmap) {
		if (imageCache != null) {
			imageCache.put(key, bitmap);
		}
	}
}
