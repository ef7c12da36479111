/*
 * Turns a file path or an input stream into a square thumbnail with rounded corners, for the
 * image-loading worker it extends. processBitmap(Object) picks the path or stream variant by the
 * data's type. Both variants decode the image, center-crop it to the configured size, save a PNG
 * copy to a fixed file on external storage, and then mask the corners. The path variant also
 * rotates the image by its EXIF orientation. Any exception is printed and the result is null.
 */
package me.fenvoza.library.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.InputStream;

import com.images.loader.cache.util.BitmapDecoder;
import com.images.loader.cache.util.ImageWorker;
import me.fenvoza.simplephone.R;

public class ImageFetc extends ImageWorker {

	private static final String TAG = "ImageFetc";

	/**
	 * Computed once at class load; each processed image overwrites this one file.
	 */
	public static final String TEMP_FILE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/test.jpg";

	/**
	 * Set through setOrientation and only written to the log in processBitmap.
	 */
	private int orientation = -1;

	private int THUMB_WIDTH = 210;
	private int THUMB_HEIGHT = 210;
	
	private Context context;

	/**
	 * imageSize replaces the 210 px defaults for both sides, so thumbnails are always square.
	 */
	public ImageFetc(Context context, int imageSize) {
		super(context, imageSize);
		this.context = context;
		THUMB_HEIGHT = imageSize;
		THUMB_WIDTH = imageSize;
	}

	public void setOrientation(final int orientation) {
		this.orientation = orientation;
	}

	/**
	 * Loads a thumbnail from the given file, rotates it by its EXIF orientation and rounds its corners.
	 * 
	 * @return Bitmap containing the processed image
	 */
	private Bitmap processBitmap(final String filename) {
		
		Bitmap out = null;
		try {
			final ExifInterface exif = new ExifInterface(filename);
			// This local shadows the field; the field's value appears only in the log line below.
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			
			Log.i("orientacija in main", orientation + " " + this.orientation);
			
			// Decodes at a reduced sample size near the target, then extractThumbnail scales and
			// center-crops to exactly THUMB_WIDTH by THUMB_HEIGHT.
			Bitmap bitmap = BitmapDecoder.decodeSampledBitmapFromFilename(filename, THUMB_WIDTH, THUMB_HEIGHT);
			bitmap = ThumbnailUtils.extractThumbnail(bitmap, THUMB_WIDTH, THUMB_HEIGHT);

			FileOutputStream fos = new FileOutputStream(ImageFetc.TEMP_FILE_PATH);
			// PNG is lossless, so the quality value 50 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 50, fos);

			Matrix matrix = new Matrix();
			
			// Maps the EXIF tag to degrees; NORMAL and any other value, such as the flip tags,
			// leave the matrix as identity.
			if(orientation == ExifInterface.ORIENTATION_ROTATE_270)
				matrix.postRotate(270);
			else if(orientation == ExifInterface.ORIENTATION_NORMAL)
				matrix.postRotate(0);
			else if(orientation == ExifInterface.ORIENTATION_ROTATE_90)
				matrix.postRotate(90);
			else if(orientation == ExifInterface.ORIENTATION_ROTATE_180)
				matrix.postRotate(180);
				
			
			// Because the thumbnail is square, a 90 or 270 degree turn keeps the same width and
			// height, so the fixed size still covers the whole image.
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, THUMB_WIDTH, THUMB_HEIGHT, matrix, true);

			// Create a new bitmap to fill in.
			Bitmap roundBitmap = Bitmap.createBitmap(THUMB_WIDTH, THUMB_HEIGHT, Bitmap.Config.ARGB_8888);

			// Draws an opaque anti-aliased round rectangle into a blank bitmap, making a mask
			// whose corners stay transparent; the radius comes from the round_corners dimension.
			Canvas canvas = new Canvas(roundBitmap);

			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

			canvas.drawRoundRect(new RectF(0, 0, THUMB_WIDTH, THUMB_HEIGHT), context.getResources().getDimension(R.dimen.round_corners), context.getResources().getDimension(R.dimen.round_corners), paint);

			// DST_IN keeps destination pixels only where the mask is opaque, so drawing the mask
			// over the image clears the corners.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

			out = Bitmap.createBitmap(THUMB_WIDTH, THUMB_HEIGHT, Bitmap.Config.ARGB_8888);
			Canvas cnvs = new Canvas(out);
			// The image must be drawn first and the mask second; in the other order, DST_IN would
			// act on an empty bitmap.
			cnvs.drawBitmap(bitmap, 0, 0, null);
			cnvs.drawBitmap(roundBitmap, 0, 0, paint);

		} catch (Exception e) {
			
			// On any failure, such as a missing file or an unreadable image, out stays null.
			e.printStackTrace();
			
		}

		return out;
	}

	/**
	 * Decodes a thumbnail from the given stream and rounds its corners.
	 * 
	 * @return Bitmap containing the processed image
	 */
	private Bitmap processBitmap(final InputStream imageStream) {
		
		Bitmap out = null;
		try {
			
			// The stream variant skips EXIF rotation and decodes at full size before cropping.
			Bitmap bitmap = BitmapFactory.decodeStream(imageStream);
			bitmap = ThumbnailUtils.extractThumbnail(bitmap, THUMB_WIDTH, THUMB_HEIGHT);

			FileOutputStream fos = new FileOutputStream(ImageFetc.TEMP_FILE_PATH);
			bitmap.compress(Bitmap.CompressFormat.PNG, 50, fos);

			// Create a new bitmap to fill in.
			Bitmap roundBitmap = Bitmap.createBitmap(THUMB_WIDTH, THUMB_HEIGHT, Bitmap.Config.ARGB_8888);

			Canvas canvas = new Canvas(roundBitmap);

			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

			canvas.drawRoundRect(new RectF(0, 0, THUMB_WIDTH, THUMB_HEIGHT), context.getResources().getDimension(R.dimen.round_corners), context.getResources().getDimension(R.dimen.round_corners), paint);

			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

			out = Bitmap.createBitmap(THUMB_WIDTH, THUMB_HEIGHT, Bitmap.Config.ARGB_8888);
			Canvas cnvs = new Canvas(out);
			cnvs.drawBitmap(bitmap, 0, 0, null);
			cnvs.drawBitmap(roundBitmap, 0, 0, paint);

		} catch (Exception e) {
			
			e.printStackTrace();
			
		}

		return out;
	}

	/**
	 * Processes a file path or an input stream; any other data gives null.
	 * 
	 * @return Bitmap containing the processed image
	 */
	@Override
	public Bitmap processBitmap(final Object data) {
		Bitmap out = null;

		// Data that is neither a String nor an InputStream, including null, yields null.
		if (data instanceof String) {
			final String filename = String.valueOf(data);
			out = processBitmap(filename);
		} else if (data instanceof InputStream) {
			final InputStream imageStream = (InputStream) data;
			out = processBitmap(imageStream);
		}

		return out;
	}
}
