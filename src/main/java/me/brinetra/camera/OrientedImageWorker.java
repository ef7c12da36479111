package me.brinetra.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import com.bitmap.display.image.util.BitmapWorker;

/**
 * ImageWorker - automatic orientation of bitmaps
 */
public class OrientedImageWorker extends BitmapWorker {
    /**
     * Stays -1 until setOrientation is called.
     */
    private int orientation = -1; //-1 == default

    public OrientedImageWorker(Context context, int imageSize) {
        super(context, imageSize);
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    private Bitmap decodeOriented(String fileName) {
        // Decoded at the worker's size, then rotated below.
        Bitmap b = decodeSampledBitmapFromFile(fileName, mImageWidth, mImageHeight, getImageCache());
        int w = 0, h = 0;
        if (b != null) {
            w = b.getWidth();
            h = b.getHeight();
        }

        Matrix mtx = new Matrix();
        try {
            ExifInterface exif = new ExifInterface(fileName);
            // A value not checked below, including ORIENTATION_UNDEFINED for a missing tag,
            // leaves the identity matrix.
            int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

            Log.i("orientacija in main", exifOrientation + " " + orientation);

            if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
                mtx.postRotate(270);
            } else if (exifOrientation == ExifInterface.ORIENTATION_NORMAL) {
                mtx.postRotate(0);
            } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
                mtx.postRotate(90);
            } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
                mtx.postRotate(180);
            }
        } catch (Exception e) {
            Log.i("orientacija", "exception");
        }

        // Covers the whole bitmap, with filtering to smooth the rotated pixels. A file that can't
        // be decoded stays null, which leaves the view as it is.
        if (b != null) {
            b = Bitmap.createBitmap(b, 0, 0, w, h, mtx, true);
        }
        return b;
    }

    @Override
    protected Bitmap processBitmap(Object data) {
        Log.e("pic value", String.valueOf(data));
        // The data object is turned into a file path with String.valueOf.
        return decodeOriented(String.valueOf(data));
    }

}
