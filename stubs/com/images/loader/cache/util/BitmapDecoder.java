// Stand-in for an outside image-loading library's bitmap decoder (no served package): decodes with BitmapFactory.
package com.images.loader.cache.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapDecoder {

	/**
	 * Decodes the file scaled down by a power of two, as far as it stays at least reqWidth x reqHeight; null if it
	 * cannot be decoded.
	 */
	public static Bitmap decodeSampledBitmapFromFilename(String filename, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filename, options);

		int sampleSize = 1;
		while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
			sampleSize *= 2;
		}
		options.inSampleSize = sampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filename, options);
	}
}
