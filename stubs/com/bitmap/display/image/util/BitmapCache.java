// Stand-in for an outside image-loading library's BitmapCache (no served package): a memory cache, the platform's
// LruCache sized as a share of the heap.
package com.bitmap.display.image.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

public class BitmapCache extends LruCache<String, Bitmap> {

	public BitmapCache(CacheParams cacheParams) {
		super(cacheParams.memCacheSizeKb);
	}

	@Override
	protected int sizeOf(String key, Bitmap bitmap) {
		return Math.max(1, bitmap.getByteCount() / 1024);
	}

	public static class CacheParams {
		/** The cache is kept in memory only, so no disk cache is made whatever this says. */
		public boolean initDiskCacheOnCreate;
		public boolean memoryCacheEnabled = true;
		private int memCacheSizeKb = 5 * 1024;

		public CacheParams(Context context, String uniqueName) {
		}

		/** Cache size as a share of the heap. */
		public void setMemCacheSizePercent(float percent) {
			memCacheSizeKb = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
		}
	}
}
