/*
 * Builds one bitmap loader sized to the screen and ties its cache to the activity's lifecycle.
 * onCreate creates the worker and attaches a memory cache. onResume lets loading tasks run,
 * onPause makes them exit early and flushes the cache, and onDestroy closes it. Subclasses can use
 * imageWorker once super.onCreate has returned.
 */
package me.brinetra.camera;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;

import com.bitmap.display.image.util.BitmapCache;

public class CachedImageActivity extends FragmentActivity {

    public OrientedImageWorker imageWorker;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Use half of the longer screen side as the image size
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        final int height = displayMetrics.heightPixels;
        final int width = displayMetrics.widthPixels;
        // Example: a 1080×1920 display gives 1920 / 2 = 960 pixels, which becomes the worker's
        // image size.
        final int longest = (height > width ? height : width) / 2;

        // setup cache params
        BitmapCache.CacheParams cacheParams = new BitmapCache.CacheParams(this, "images");

        cacheParams.initDiskCacheOnCreate = false;
        cacheParams.memoryCacheEnabled = true;
        cacheParams.setMemCacheSizePercent(0.25f);
        imageWorker = new OrientedImageWorker(this, longest);
        imageWorker.addImageCache(getSupportFragmentManager(), cacheParams);
        imageWorker.setImageFadeIn(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared on resume so that loads stopped during a pause can run again.
        imageWorker.setExitTasksEarly(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        imageWorker.setExitTasksEarly(true);
        imageWorker.flushCache();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
		imageWorker.closeCache();
	}
}
