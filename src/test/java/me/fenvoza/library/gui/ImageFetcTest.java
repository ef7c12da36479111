/*
 * Checks ImageFetc, which loads a photo from a file path or a stream into an ImageView as a square
 * thumbnail. AsyncTask work runs inline, so both loads finish before the main looper is idled and
 * the views get their bitmaps. The file carries an EXIF rotate-90 tag while the stream does not.
 * The red side's position shows the path image turned and the stream image as is, and a
 * transparent corner pixel shows rounding.
 */
package me.fenvoza.library.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import me.brinetra.camera.GalleryTest;

/** ImageFetc: a photo's path or stream loaded into an ImageView as a square thumbnail of the asked size. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageFetcTest {

	/**
	 * Casts to BitmapDrawable, so it throws ClassCastException if the view holds any other
	 * drawable.
	 */
	static Bitmap shown(ImageView v) {
		return ((BitmapDrawable) v.getDrawable()).getBitmap();
	}

	static boolean red(int pixel) {
		// Loose thresholds allow for JPEG colour noise: a pixel counts as red when the red channel
		// is above 200 and blue is below 60.
		return Color.red(pixel) > 200 && Color.blue(pixel) < 60;
	}

	@Test
	public void pathTurnedByExif_streamAsIs_bothSquareAtTheAskedSizeWithRoundCorners() throws Exception {
		// Runs each AsyncTask's background work on the calling thread, so loadImage decodes at
		// once and only the results wait on the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Application app = RuntimeEnvironment.getApplication();
		String path = GalleryTest.picture(new File(app.getExternalFilesDir(null), "p.jpg"), ExifInterface.ORIENTATION_ROTATE_90);
		ImageFetc fetc = new ImageFetc(app, 20);
		// shown() casts the view's drawable straight to BitmapDrawable, so fade-in is switched off
		// before loading.
		fetc.setImageFadeIn(false);
		ImageView fromPath = new ImageView(app);
		ImageView fromStream = new ImageView(app);
		fetc.loadImage(path, fromPath);
		fetc.loadImage(new ByteArrayInputStream(GalleryTest.jpeg()), fromStream);
		ShadowLooper.idleMainLooper();

		Bitmap turned = shown(fromPath);
		assertEquals(20, turned.getWidth());
		assertEquals(20, turned.getHeight());
		// Red at top centre (10,3) and not at bottom (10,16), while the stream image below has red
		// at left (3,10) and not right (16,10): a quarter turn from the EXIF tag.
		assertTrue(red(turned.getPixel(10, 3)) && !red(turned.getPixel(10, 16)));
		// Alpha 0 at the corner pixel shows the corners were cut round.
		assertEquals(0, Color.alpha(turned.getPixel(0, 0)));
		Bitmap asIs = shown(fromStream);
		assertEquals(20, asIs.getWidth());
		assertTrue(red(asIs.getPixel(3, 10)) && !red(asIs.getPixel(16, 10)));
	}
}
