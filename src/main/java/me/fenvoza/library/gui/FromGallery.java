/*
 * Opens the system image picker as soon as it is created. If an image is picked, it reads the file
 * path from the MediaStore DATA column and stores it under the key pic in the default preferences.
 * It finishes after any result, so it never shows a screen of its own.
 */
package me.fenvoza.library.gui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

public class FromGallery extends Activity {
	static final int ACTIVITY_SELECT_IMAGE = 5001;
	private String filePath;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startGalleryActivity();
	}

	private void startGalleryActivity() {
		final Intent pickPhoto = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(pickPhoto, ACTIVITY_SELECT_IMAGE);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

		switch (requestCode) {
		case ACTIVITY_SELECT_IMAGE:
			if (resultCode == RESULT_OK) {
				final Uri selectedImage = imageReturnedIntent.getData();
				// Queries only the DATA column, which holds the image's file path on the device.
				final String[] filePathColumn = { MediaStore.Images.Media.DATA };

				final Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
				cursor.moveToFirst();

				final int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				filePath = cursor.getString(columnIndex);
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
				editor.putString("pic", filePath);
				editor.commit();
				cursor.close();
			}
		}
		// Runs for every result, including a cancel and unknown request codes.
		finish();
	}
}
