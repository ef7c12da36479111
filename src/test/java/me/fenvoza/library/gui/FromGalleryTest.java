/*
 * One test of FromGallery. It seeds a media row with a file path, checks that the activity has a
 * manifest entry, and opens it. It then checks that it asks the gallery to pick an image, hands
 * back the row's URI, and expects the path to be stored under "pic" with the screen finishing.
 */
package me.fenvoza.library.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import me.brinetra.camera.GalleryTest;

/** FromGallery, started through its manifest entry: the picture picked in the phone's gallery is stored under "pic". */
@RunWith(RobolectricTestRunner.class)
public class FromGalleryTest {

	@Test
	public void storesThePickedPicturesPathUnderPic() throws Exception {
		// Registers the test provider under the "media" authority that MediaStore URIs use, so the
		// returned row URI resolves to it.
		Robolectric.setupContentProvider(GalleryTest.Media.class, "media");
		Uri row = GalleryTest.mediaRow("/sdcard/DCIM/p.jpg", 1);
		// Its start is its manifest entry: this throws when there is none.
		RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(new ComponentName(RuntimeEnvironment.getApplication(), FromGallery.class), 0);
		FromGallery screen = Robolectric.buildActivity(FromGallery.class).setup().get();
		ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());

		// RESULT_OK with the row URI as data is what FromGallery reads; it must turn the URI into
		// the stored path before finishing.
		shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(row));
		assertEquals("/sdcard/DCIM/p.jpg", PreferenceManager.getDefaultSharedPreferences(screen).getString("pic", null));
		assertTrue(screen.isFinishing());
	}
}
