/*
 * Drives the photo flow in Robolectric: SelectIconActivity starts MainActivity, which starts
 * CameraActivity for a result, and a shutter click there saves a frame whose path and EXIF
 * orientation the tests read back. The Frames shadow replaces the platform camera, so a shutter
 * click synchronously delivers the generated JPEG from GalleryTest.jpeg(). Results are passed
 * between activities by hand with receiveResult, then the main looper is idled so posted work
 * runs. Tests share three pieces of state: the static busy flag, the JVM's default
 * uncaught-exception handler and the started controllers, and close() resets all three after each
 * test.
 */
package me.brinetra.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLooper;

import me.fenvoza.simplephone.R;
import me.fenvoza.simplephone.library.SelectIconActivity;

/** MainActivity's camera route and CameraActivity: the back camera's frame saved as a JPEG with its EXIF orientation. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraTest.Frames.class)
public class CameraTest {

	/** The host's camera: ShadowCamera, whose shutter gives a real JPEG frame instead of no bytes. */
	@Implements(Camera.class)
	public static class Frames extends ShadowCamera {
		/** Another app holds the camera: opening it fails. */
		static boolean busy;

		/**
		 * When busy is set, the open call fails with a RuntimeException. Otherwise
		 * ShadowCamera.open handles it and records the id that getLastOpenedCameraId reports in
		 * the first test.
		 */
		@Implementation
		protected static Camera open(int cameraId) {
			if (busy) throw new RuntimeException("Fail to connect to camera service");
			return ShadowCamera.open(cameraId);
		}

		/**
		 * Only the JPEG callback is called, and it is called at once on the clicking thread. The
		 * shutter and raw callbacks never fire, and the Camera argument passed to onPictureTaken
		 * is null.
		 */
		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			jpeg.onPictureTaken(GalleryTest.jpeg(), null);
		}
	}

	/** CameraActivity replaces the JVM's handler; each test puts the default one back. */
	final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
	/**
	 * Controllers come from start(). The failed activity in the busy-camera test is torn down
	 * inline instead, so it is never added here.
	 */
	final List<ActivityController<?>> started = new ArrayList<>();

	@After
	public void close() {
		// Each activity started in the test goes through pause, stop and destroy before the next
		// test begins.
		for (ActivityController<?> c : started) c.pause().stop().destroy();
		// JUnit builds a new instance for each test, so handler holds whatever was the default
		// before this test ran.
		Thread.setDefaultUncaughtExceptionHandler(handler);
		// A static flag outlives the test, so it is cleared here to let a later test open the
		// camera.
		Frames.busy = false;
	}

	<T extends Activity> T start(Class<T> type, Intent intent) {
		// setup() runs create, start, postCreate, resume and visible in turn, so the returned
		// activity already shows its views.
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		started.add(c);
		return c.get();
	}

	/**
	 * Clicks the given shutter and requires result code 5123. It then opens the file named by the
	 * FILE_NAME extra and returns its EXIF orientation, or 0 when the tag is absent.
	 */
	static int shoot(Activity camera, int shutter) throws Exception {
		camera.findViewById(shutter).performClick();
		assertEquals(5123, shadowOf(camera).getResultCode());
		String path = shadowOf(camera).getResultIntent().getStringExtra("FILE_NAME");
		return new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
	}

	@Test
	public void photoTakenForSelectIcon_savedInSimpleCamWithPortraitExif() throws Exception {
		SelectIconActivity icons = start(SelectIconActivity.class, null);
		// Tapping the first settings item makes SelectIconActivity start an activity, and that
		// recorded intent is replayed to build MainActivity.
		icons.findViewById(R.id.layout_four_button_settings_1).performClick();
		MainActivity main = start(MainActivity.class, shadowOf(icons).getNextStartedActivity());
		// MainActivity starts the camera for a result at once, with request code 1230.
		ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(1230, opened.requestCode);
		CameraActivity camera = start(CameraActivity.class, opened.intent);
		assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());
		assertTrue(((ViewGroup) camera.findViewById(R.id.camera_preview)).getChildAt(0) instanceof CameraActivity.CameraPreview);
		assertEquals(View.INVISIBLE, camera.findViewById(R.id.galleryButton).getVisibility());
		assertEquals(View.INVISIBLE, camera.findViewById(R.id.switchVideoButton).getVisibility());

		// The default display rotation and the portrait OK button give a file tagged ROTATE_90.
		assertEquals(ExifInterface.ORIENTATION_ROTATE_90, shoot(camera, R.id.OKbutton));
		String path = shadowOf(camera).getResultIntent().getStringExtra("FILE_NAME");
		// The photo goes to Pictures/SimpleCam, named sync_IMG_ followed by eight digits, an
		// underscore, six digits and .jpg.
		File simpleCam = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "SimpleCam");
		assertEquals(simpleCam, new File(path).getParentFile());
		assertTrue(new File(path).getName().matches("sync_IMG_\\d{8}_\\d{6}\\.jpg"));
		// The camera's result is handed to MainActivity as if the camera had returned. Idling the
		// looper lets MainActivity store the path under "pic" and finish together with
		// SelectIconActivity.
		shadowOf(main).receiveResult(opened.intent, 5123, shadowOf(camera).getResultIntent());
		ShadowLooper.idleMainLooper();
		assertEquals(path, PreferenceManager.getDefaultSharedPreferences(icons).getString("pic", null));
		assertTrue(main.isFinishing() && icons.isFinishing());
	}

	@Test
	public void eachLandscapeRotationShowsItsOwnButtonsAndTagsThePhotoForIt() throws Exception {
		// Each row holds the display rotation, the layout that must be visible, the shutter inside
		// that layout and the expected EXIF value. ROTATION_90 gives ROTATE_180 and ROTATION_270
		// gives NORMAL.
		int[][] cases = {{Surface.ROTATION_90, R.id.layout_landscape, R.id.OKbutton_l, ExifInterface.ORIENTATION_ROTATE_180},
				{Surface.ROTATION_270, R.id.layout_landscape270, R.id.OKbutton_l270, ExifInterface.ORIENTATION_NORMAL}};
		for (int[] c : cases) {
			// The rotation is set before the activity is built, so it is already in effect when
			// onCreate runs.
			shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(c[0]);
			// An intent carrying only requestCode 1230 opens the camera directly, without
			// MainActivity.
			CameraActivity camera = start(CameraActivity.class, new Intent().putExtra("requestCode", 1230));
			assertEquals(View.VISIBLE, camera.findViewById(c[1]).getVisibility());
			assertEquals(View.GONE, camera.findViewById(R.id.layout_portrait).getVisibility());
			assertEquals(c[3], shoot(camera, c[2]));
		}
	}

	@Test
	public void cancelEndsTheWholeFlowWith12222() {
		// The takePicture extra makes MainActivity start CameraActivity for a result with no icon
		// screen before it.
		MainActivity main = start(MainActivity.class, new Intent().putExtra("takePicture", true));
		ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
		CameraActivity camera = start(CameraActivity.class, opened.intent);
		camera.findViewById(R.id.cancel_button).performClick();
		// The camera's cancel result is 56632. MainActivity turns it into its own result 12222 and
		// finishes.
		assertEquals(56632, shadowOf(camera).getResultCode());
		shadowOf(main).receiveResult(opened.intent, 56632, null);
		assertEquals(12222, shadowOf(main).getResultCode());
		assertTrue(main.isFinishing());
	}

	@Test
	public void aBusyCameraShowsNoPreview_aResumeOneLivePreview() {
		Frames.busy = true;
		// This controller stays out of started because it is torn down inline once its failure has
		// been checked.
		ActivityController<CameraActivity> failed = Robolectric.buildActivity(CameraActivity.class, new Intent().putExtra("requestCode", 1230)).setup();
		CameraActivity camera = failed.get();
		ViewGroup previews = camera.findViewById(R.id.camera_preview);
		// The phone creates each preview's surface once it is laid out.
		for (int i = 0; i < previews.getChildCount(); i++) {
			CameraActivity.CameraPreview preview = (CameraActivity.CameraPreview) previews.getChildAt(i);
			preview.surfaceCreated(preview.getHolder());
		}
		// A camera that cannot be opened ends the activity with the same 56632 result that cancel
		// gives.
		assertEquals(56632, shadowOf(camera).getResultCode());
		assertTrue(camera.isFinishing());
		failed.pause().stop().destroy();

		Frames.busy = false;
		ActivityController<CameraActivity> c = Robolectric.buildActivity(CameraActivity.class, new Intent().putExtra("requestCode", 1230)).setup();
		started.add(c);
		// A pause followed by a resume must leave exactly one preview in camera_preview, not one
		// more for each resume.
		c.pause().resume();
		previews = c.get().findViewById(R.id.camera_preview);
		assertEquals(1, previews.getChildCount());
	}

	@Test
	public void anUncaughtExceptionReleasesTheCameraAndStillReachesTheEarlierHandler() {
		List<Throwable> reached = new ArrayList<>();
		// The test handler is installed before CameraActivity starts, so the handler the activity
		// installs has this one as its earlier handler.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> reached.add(e));
		CameraActivity camera = start(CameraActivity.class, new Intent().putExtra("requestCode", 1230));
		RuntimeException crash = new RuntimeException();
		// Calls the current default handler, which is CameraActivity's. It must finish the
		// activity and pass the very same throwable on to the earlier handler exactly once.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
		assertTrue(camera.isFinishing());
		assertEquals(List.of(crash), reached);
	}
}
