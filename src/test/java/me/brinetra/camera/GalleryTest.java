/*
 * Writes picture files and MediaStore rows, then drives GalleryActivity through Robolectric to
 * check which pictures it shows, in what order, how EXIF turns them, and what each button returns.
 * Media is an in-memory SQLite provider that a test registers under the "media" authority, because
 * Robolectric ships no MediaStore; some tests unregister that authority instead. host() runs
 * AsyncTask work inline, and start() and click() idle the main looper, so loading finishes before
 * each assertion. One test swaps in a queue to hold loading back. jpeg() and picture() are also
 * used by CameraTest.
 */
package me.brinetra.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import me.fenvoza.simplephone.R;
import me.fenvoza.simplephone.library.SelectIconActivity;

/** GalleryActivity on CachedImageActivity and OrientedImageWorker, over the phone's MediaStore images and SimpleCam. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {

	/**
	 * Controllers started through start(), which close() tears down after each test.
	 */
	final List<ActivityController<?>> started = new ArrayList<>();

	/** The host's MediaStore images (Robolectric has none): one table, rows by _id when the uri ends in one. */
	public static class Media extends ContentProvider {
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			// A null path creates an in-memory database, so each provider instance begins with an
			// empty images table.
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, _size INTEGER, _display_name TEXT, date_added INTEGER)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			// A uri ending in digits is treated as a single row. For example, .../media/7 becomes
			// "_id=?" with "7", and the caller's where and args are ignored. EXTERNAL_CONTENT_URI
			// itself ends in "media", so a query on it passes where and args through unchanged.
			boolean row = uri.getLastPathSegment().matches("\\d+");
			// The sort order is passed on to SQLite, so a caller sorting by date_added gets that
			// order.
			return db.query("images", columns, row ? "_id=?" : where, row ? new String[] {uri.getLastPathSegment()} : args, null, null, order);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The new row id is appended to the uri it was inserted under, the same shape of uri
			// that query treats as a single row.
			return ContentUris.withAppendedId(uri, db.insert("images", null, values));
		}

		@Override
		public int delete(Uri uri, String where, String[] args) {
			return db.delete("images", where, args);
		}

		@Override
		public int update(Uri uri, ContentValues values, String where, String[] args) {
			// Updates change nothing and report zero rows.
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

	/** A camera frame: a 40x20 JPEG, red left half, blue right half. */
	public static byte[] jpeg() {
		// A 40×20 bitmap with columns 20 to 39 painted blue. A 90° turn makes it 20 wide and 40
		// tall with red on top, and a 180° turn puts blue on the left; the first test checks both.
		Bitmap b = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.RED);
		for (int x = 20; x < 40; x++) for (int y = 0; y < 20; y++) b.setPixel(x, y, Color.BLUE);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Quality 100 keeps the colours close to pure, so the channel checks above 200 still hold
		// after JPEG compression.
		b.compress(Bitmap.CompressFormat.JPEG, 100, out);
		return out.toByteArray();
	}

	/** A photo on the phone: the frame written to file with the EXIF orientation given (0: none). */
	public static String picture(File file, int orientation) throws Exception {
		// Creates the SimpleCam subfolder when it does not exist yet.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(jpeg());
		}
		// Orientation 0 writes no tag, so readers fall back to their default.
		if (orientation != 0) {
			ExifInterface exif = new ExifInterface(file.getPath());
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
			exif.saveAttributes();
		}
		return file.getPath();
	}

	/** A MediaStore row for a photo, added at the given time. */
	public static Uri mediaRow(String path, long added) {
		ContentValues v = new ContentValues();
		v.put("_data", path);
		v.put("_display_name", new File(path).getName());
		// The size is read from disk, so call this after picture() has written the file. For a
		// file that does not exist, File.length gives 0, as with deleted.jpg below.
		v.put("_size", new File(path).length());
		v.put("date_added", added);
		// Inserts through the application's resolver, so the row reaches whichever provider is
		// registered for the "media" authority.
		return RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
	}

	@Before
	public void host() {
		// Runs each AsyncTask body on the calling thread, so background loading finishes within
		// start() and click().
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void close() {
		for (ActivityController<?> c : started) c.pause().stop().destroy();
	}

	<T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		started.add(c);
		// Idling lets the results that the loading posts to the main thread be applied before the
		// test looks at the views.
		ShadowLooper.idleMainLooper();
		return c.get();
	}

	static Bitmap shown(Activity a) {
		// Fails with a cast error when the ImageView holds no BitmapDrawable; the
		// unreadable-picture test checks for a null drawable directly instead.
		return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.imageView)).getDrawable()).getBitmap();
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void pictureFromGalleryForSelectIcon_MediaStoreOldestFirstThenSimpleCam_turnedByExif() throws Exception {
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		// b.jpg has no tag and gets date_added 200. a.jpg is tagged ROTATE_90 and gets 100. The
		// SimpleCam picture is tagged ROTATE_180 and has no MediaStore row.
		String newer = picture(new File(pictures, "b.jpg"), 0);
		String older = picture(new File(pictures, "a.jpg"), ExifInterface.ORIENTATION_ROTATE_90);
		String taken = picture(new File(pictures, "SimpleCam/sync_IMG_1.jpg"), ExifInterface.ORIENTATION_ROTATE_180);
		Robolectric.setupContentProvider(Media.class, "media");
		mediaRow(newer, 200);
		mediaRow(older, 100);
		SelectIconActivity icons = start(SelectIconActivity.class, null);
		// The first settings item leads MainActivity to open the gallery with request code 6123.
		click(icons, R.id.layout_four_button_settings_0);
		MainActivity main = start(MainActivity.class, shadowOf(icons).getNextStartedActivity());
		ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(6123, opened.requestCode);
		GalleryActivity g = start(GalleryActivity.class, opened.intent);

		// The older MediaStore picture, a.jpg, comes first. Turned 90°, it is 20×40 with red at
		// (10, 5).
		Bitmap first = shown(g);
		assertEquals(20, first.getWidth());
		assertEquals(40, first.getHeight());
		assertTrue(Color.red(first.getPixel(10, 5)) > 200);
		// Next comes b.jpg, which is not rotated and is 40 wide.
		click(g, R.id.nextButton);
		assertEquals(40, shown(g).getWidth());
		// Then the SimpleCam picture, turned 180°, so blue is now on the left at (5, 10).
		click(g, R.id.nextButton);
		assertTrue(Color.blue(shown(g).getPixel(5, 10)) > 200);
		// Next wraps around to a.jpg, which is 20 wide again.
		click(g, R.id.nextButton);
		assertEquals(20, shown(g).getWidth());
		// Prev goes back from a.jpg to the SimpleCam picture, which the photo button then returns.
		click(g, R.id.prevButton);

		click(g, R.id.photoButton);
		// Result code 9696 carries the shown path. MainActivity saves it under "pic", and the
		// whole chain of activities finishes.
		assertEquals(9696, shadowOf(g).getResultCode());
		shadowOf(main).receiveResult(opened.intent, 9696, shadowOf(g).getResultIntent());
		ShadowLooper.idleMainLooper();
		assertEquals(taken, PreferenceManager.getDefaultSharedPreferences(g).getString("pic", null));
		assertTrue(g.isFinishing() && main.isFinishing() && icons.isFinishing());
	}

	@Test
	public void outsideSimplePhone_opensAtTheGivenFile_deletesItsMediaStoreRow_commentReturnsTheShownOne() throws Exception {
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		String a = picture(new File(pictures, "a.jpg"), 0);
		String b = picture(new File(pictures, "b.jpg"), 0);
		Robolectric.setupContentProvider(Media.class, "media");
		mediaRow(a, 1);
		mediaRow(b, 2);
		// Without From_Simple_Phone, the FILE_NAME extra picks the picture to start on, here
		// b.jpg.
		GalleryActivity g = start(GalleryActivity.class, new Intent().putExtra("FILE_NAME", b));
		// Deleting b.jpg removes its MediaStore row, leaving only a.jpg's row.
		click(g, R.id.deleteButton);
		Cursor left = g.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {"_data"}, null, null, null);
		assertEquals(1, left.getCount());
		left.moveToFirst();
		assertEquals(a, left.getString(0));
		left.close();
		// After the delete the gallery shows a.jpg. Comment returns it with result code 10123.
		click(g, R.id.commentButton);
		assertEquals(10123, shadowOf(g).getResultCode());
		assertEquals(a, shadowOf(g).getResultIntent().getStringExtra("FILE_NAME"));
	}

	@Test
	public void withoutAMediaStoreOrPicturesItSaysSoAndReturns52746() {
		// With no provider for the "media" authority and no files in Pictures, the gallery has
		// nothing to show. It answers 52746 and shows the toast from its custom layout.
		ShadowContentResolver.registerProviderInternal("media", null);
		GalleryActivity g = start(GalleryActivity.class, new Intent().putExtra("From_Simple_Phone", true).putExtra("FILE_NAME", ""));
		assertEquals(52746, shadowOf(g).getResultCode());
		TextView text = ShadowToast.getLatestToast().getView().findViewById(R.id.simple_phone_toast_text);
		assertEquals(g.getString(R.string.you_have_no_pictures), text.getText().toString());
	}

	@Test
	public void tapsBeforeThePicturesAreLoadedDoNothing() throws Exception {
		List<Runnable> background = new ArrayList<>();
		// AsyncTask bodies are queued instead of run, so the pictures are not loaded yet when the
		// buttons are clicked.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		String only = picture(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "SimpleCam/sync_IMG_1.jpg"), 0);
		ShadowContentResolver.registerProviderInternal("media", null);
		GalleryActivity g = start(GalleryActivity.class, new Intent().putExtra("From_Simple_Phone", true).putExtra("FILE_NAME", ""));
		click(g, R.id.nextButton);
		click(g, R.id.prevButton);
		click(g, R.id.photoButton);
		// None of the three taps produced a result or finished the activity.
		assertFalse(g.isFinishing());
		// Runs the queued tasks one at a time and idles the looper after each, so anything a task
		// posts or queues runs before the next check.
		while (!background.isEmpty()) {
			background.remove(0).run();
			ShadowLooper.idleMainLooper();
		}
		// Once loading is done, the same button returns the single picture with result code 9696.
		click(g, R.id.photoButton);
		assertEquals(9696, shadowOf(g).getResultCode());
		assertEquals(only, shadowOf(g).getResultIntent().getStringExtra("FILE_NAME"));
	}

	@Test
	public void afterARotationEachPictureIsThereOnce() throws Exception {
		String only = picture(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "SimpleCam/sync_IMG_1.jpg"), 0);
		ShadowContentResolver.registerProviderInternal("media", null);
		GalleryActivity g = start(GalleryActivity.class, new Intent().putExtra("FILE_NAME", ""));
		// Switches the resource qualifiers to landscape and applies the change through the
		// controller. After that, the one picture must still be listed only once.
		RuntimeEnvironment.setQualifiers("+land");
		started.get(0).configurationChange();
		ShadowLooper.idleMainLooper();
		// Next is hidden when there is only one picture. Deleting that picture removes the file
		// and, with nothing left, finishes the gallery.
		assertEquals(View.INVISIBLE, g.findViewById(R.id.nextButton).getVisibility());
		click(g, R.id.deleteButton);
		assertFalse(new File(only).exists());
		assertTrue(g.isFinishing());
	}

	@Test
	public void aPictureThatCannotBeReadShowsNothing_theNextOneShows() throws Exception {
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		String good = picture(new File(pictures, "b.jpg"), 0);
		Robolectric.setupContentProvider(Media.class, "media");
		// A row for a file that was never written, with size 0 and the earlier date, so it comes
		// first.
		mediaRow(new File(pictures, "deleted.jpg").getPath(), 1);
		mediaRow(good, 2);
		GalleryActivity g = start(GalleryActivity.class, new Intent().putExtra("FILE_NAME", ""));
		// The unreadable picture leaves the ImageView with no drawable, and Next still moves on to
		// b.jpg, which is 40 wide.
		assertNull(((ImageView) g.findViewById(R.id.imageView)).getDrawable());
		click(g, R.id.nextButton);
		assertEquals(40, shown(g).getWidth());
	}
}
